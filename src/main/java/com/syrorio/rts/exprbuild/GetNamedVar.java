package com.syrorio.rts.exprbuild;

/**
 * A source of the named variables an expression may use, e.g. the columns of
 * a table (TableVar).
 */
public interface GetNamedVar
{
    /** Returns the variable of the given name, or null when there is none. */
    NamedVariable getNamedVar(String name, Object extra);

    /** Returns the position of the variable in its source, or -1. */
    int getOrdinal(NamedVariable nv);

    /** True when the name is that of a full-text search table. */
    boolean isFullTextSearchTable(String indexName);
}
