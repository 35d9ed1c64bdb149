package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

/**
 * Interface for criterions with a string property.
 */
public interface StringCriterion extends Criterion
{
	/**
	 * String value held by this criterion.
	 */
	public String getTag();
}
