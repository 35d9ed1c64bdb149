package org.dmfs.sync.criteria.typed;

import org.dmfs.sync.criteria.Criterion;

/**
 * Interface for text criterions.
 */
public interface TextCriterion extends Criterion
{
	@Override
	public String getKey();


	/**
	 * Checks if this criterion is matched.
	 * 
	 * @return <code>true</code> if the criterion is matched, <code>false</code> otherwise.
	 * @throws Exception
	 *             Any appropriate exception the implementation may throw.
	 */
	public boolean isMatched()
		throws Exception;


	/**
	 * Short text describing this criterion, separate from the match test in isMatched.
	 */
	public String getSummary();
}
