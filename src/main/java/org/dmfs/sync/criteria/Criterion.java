/*
 * Declares the contract for criteria, which can be nested via addChild, compared with each other
 * through intersects and includes, and rendered as a selection string.
 */
package org.dmfs.sync.criteria;

public abstract interface Criterion
{
	public abstract int getStatus();

	public abstract String getKey();

	public abstract String lookup(String paramString);

	public abstract boolean isEmpty();

	public abstract boolean hasFlag(int paramInt);

	public abstract String toSelection()
		throws Exception;

	public abstract void addChild(Criterion paramCriterion)
		throws Exception;

	public abstract boolean intersects(Criterion paramCriterion)
		throws Exception;

	public abstract boolean includes(Criterion paramCriterion)
		throws Exception;
}
