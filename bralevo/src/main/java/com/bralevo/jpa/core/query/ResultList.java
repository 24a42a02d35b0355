package com.bralevo.jpa.core.query;

import com.bralevo.query.ast.types.SelectResultType;

import javax.persistence.LockModeType;

/**
 * The result list of a query: the rows returned by the datastore, turned into entities and values
 * one batch at a time as they are accessed.
 */
public class ResultList extends BatchFetchingList<Object> {

    public ResultList(BralevoQueryContext context, SelectResultType type, LockModeType lockMode, Object[] rows) {
        super(context.getQueryBatchSize(), new ResultFetchSource(context, type, lockMode, rows));
    }
}
