/*
 * Receives a pair's id, its two criteria and the action that resolves it.
 */
package org.dmfs.sync;

import org.dmfs.sync.criteria.Criterion;

public interface NodeVisitor {

    void visit(int id, Criterion first, Criterion second, PairAction action) throws Exception;
}
