/*
 * Criterion that exposes its items as a raw, untyped List.
 */
package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

import java.util.List;

public abstract interface ListCriterion extends Criterion
{
	public abstract List getItems();
}
