/*
 * Resolves every visited pair with one fixed choice: the constructor's index goes to the pair's
 * action with its id.
 */
package org.dmfs.sync;

import org.dmfs.sync.criteria.Criterion;

public class IndexForwarder implements NodeVisitor {

	private final int index;


	public IndexForwarder(int index) {
		this.index = index;
	}


	@Override
	public void visit(int id, Criterion first, Criterion second, PairAction action) throws Exception {
		action.apply(id, this.index);
	}

}
