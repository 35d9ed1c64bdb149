package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

/**
 * Interface for criterions with a count property.
 */
public interface NumberCriterion extends Criterion
{
	/**
	 * Count value held by this criterion.
	 */
	public int getCount();
}
