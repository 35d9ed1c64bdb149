package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

/**
 * Interface for criterions with a minimum and maximum value.
 */
public interface IntCriterion extends Criterion
{
	/**
	 * Lower bound of the range; getMaxValue gives the upper bound.
	 */
	public int getMinValue();


	public int getMaxValue();
}
