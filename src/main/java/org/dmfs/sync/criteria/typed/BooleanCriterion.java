package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

/**
 * Interface for boolean criterions.
 */
public interface BooleanCriterion extends Criterion
{
	/**
	 * Whether this boolean criterion is switched on.
	 */
	public boolean isEnabled();
}
