/*
 * Criterion whose value set may fail to load; getKey is only redeclared.
 */
package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

import java.util.Set;

public abstract interface SetCriterion extends Criterion
{
	public abstract Set getValues()
		throws Exception;

	@Override
	public abstract String getKey();
}
