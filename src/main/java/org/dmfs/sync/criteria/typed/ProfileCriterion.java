/*
 * Criterion exposing minimum, maximum and default as Integer, so implementations can return null,
 * plus text and description.
 */
package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

public abstract interface ProfileCriterion extends Criterion
{
	public abstract Integer getMinimum();

	public abstract Integer getMaximum();

	public abstract String getText();

	public abstract String getDescription();

	public abstract Integer getDefault();
}
