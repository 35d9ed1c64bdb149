/*
 * Criterion holding a point in time as an android.text.format.Time.
 */
package org.dmfs.sync.criteria.typed;

import android.text.format.Time;

import org.dmfs.sync.criteria.Criterion;

public abstract interface TimeCriterion extends Criterion
{
	public abstract Time getTime();
}
