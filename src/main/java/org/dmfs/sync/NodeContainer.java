package org.dmfs.sync;

import java.util.List;

import org.dmfs.sync.criteria.Criterion;

public interface NodeContainer {

    /**
     * These methods may throw any Exception, so callers must handle generic failures.
     */
    Criterion[] getChildren() throws Exception;


    Criterion prepend(Criterion criterion) throws Exception;


    /**
     * Returns the child that pairs with the given criterion of the other side, or null.
     */
    Criterion insert(Criterion criterion) throws Exception;


    /**
     * The list is a raw List, so element types are not checked at compile time.
     */
    void addAll(List criteria) throws Exception;


    /**
     * Removes the given child, at the latest when commit writes.
     */
    void removeChild(Criterion criterion) throws Exception;


    /**
     * Tells whether the container has all the given feature bits.
     */
    boolean hasFeatures(int flag);


    /**
     * Writes the pending changes and tells whether there were any.
     */
    boolean commit() throws Exception;

    String getLabel();

    String getKey();

    /**
     * Stores a string value under key in this container.
     */
    void put(String key, String value) throws Exception;
}
