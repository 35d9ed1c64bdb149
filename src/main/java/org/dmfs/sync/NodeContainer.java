package org.dmfs.sync;

import java.util.List;

import org.dmfs.sync.criteria.Criterion;

public interface NodeContainer {

    /**
     * These methods may throw any Exception, so callers must handle generic failures.
     */
    Criterion[] getChildren() throws Exception;


    Criterion prepend(Criterion criterion) throws Exception;


    Criterion insert(Criterion criterion) throws Exception;


    /**
     * The list is a raw List, so element types are not checked at compile time.
     */
    void addAll(List criteria) throws Exception;


    void addChild2(Criterion criterion) throws Exception;


    boolean hasFlag2(int flag);


    boolean isEmpty2() throws Exception;

    String getLabel();

    String getKey();

    /**
     * Stores a string value under key in this container.
     */
    void put(String key, String value) throws Exception;
}
