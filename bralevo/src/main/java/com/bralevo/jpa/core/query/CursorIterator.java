/*
 * Iterates over query results, starting from the rows already executed and then pulling more
 * batches from the context's cursor by offset. Each batch is converted through ResultFetchSource.
 * Slots the source marks invalid are skipped. pos points at the last returned slot of
 * currentBatch, and an empty currentBatch means iteration has ended.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.query.ast.types.SelectResultType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.persistence.LockModeType;

public class CursorIterator<T> implements Iterator<T> {
  private final BralevoQueryContext context;
  private final SelectResultType type;
  private final DatastoreQuery query;
  private final LockModeType lockMode;
  private T[] currentBatch;
  private ArrayList<Integer> invalidIndexes;
  /**
   * Starts at -1 so the first next() moves to slot 0.
   */
  private int pos = -1;
  private int nextBatchOffset;

  public CursorIterator(BralevoQueryContext context, SelectResultType type, DatastoreQuery query, LockModeType lockMode, Object[] result) {
    this.context = context;
    this.type = type;
    this.query = query;
    this.lockMode = lockMode;

    // use resultset from the query
    ArrayList batch = new ArrayList();
    invalidIndexes = new ArrayList<Integer>();
    ResultFetchSource rfs = new ResultFetchSource(context, type, lockMode, result);
    // The first batch is the whole initial result array; invalid slots stay in the batch and are
    // only noted in invalidIndexes.
    rfs.fetch(0, result.length, batch, invalidIndexes);
    currentBatch = (T[]) batch.toArray();

    // The next cursor request starts right after the rows already converted.
    nextBatchOffset = currentBatch.length;
  }

  public boolean hasNext() {    
    if(currentBatch.length == 0){
      return false;
    }
    
    // first check whether next index is not marked as invalid - if so move pos
    while(pos+1 < currentBatch.length  && invalidIndexes.contains(pos+1))
      pos++; 
    
    // if more items in currentBatch => true
    if(pos+1 < currentBatch.length)
      return true;
    // Reached only when the current batch is used up; pos resets to -1 so the following next()
    // lands on slot 0 of the new batch.
    getNextBatch();
    pos = -1;    
    return currentBatch.length != 0;
  }

  public T next() {
    if(currentBatch.length == 0){
      throw new NoSuchElementException();
    }
        
    pos++;
    // skip invalid indexes if found
    while(pos < currentBatch.length && invalidIndexes.contains(pos)){
      pos++;
    }
    
    // check if end of batch reached - get next batch
    if(pos == currentBatch.length){
      // Handles next() called without a preceding hasNext() at the end of a batch.
      getNextBatch();
      pos = 0;

      // check if next batch has any results
      if(currentBatch.length == 0){
        throw new NoSuchElementException();
      }
    }
    
    // skip invalid indexes if found
    while(pos < currentBatch.length && invalidIndexes.contains(pos)){
      // Invalid slots at the start of a freshly fetched batch are skipped as well.
      pos++;
    }
    
    return currentBatch[pos];
  }

  private void getNextBatch() {    
    // A batch shorter than the query's batch size means the cursor is exhausted, so no request is
    // made and the empty batch ends iteration.
    if(currentBatch.length < query.getBatchSize()){
      currentBatch = (T[]) new Object[0];
      return;
    }
    
    currentBatch = null;    
    ArrayList batch;
    // The request is repeated while every fetched slot is marked invalid.
    do{
      // fetch new batch (via cursor)      
      Object[] result = context.nextCursorQueryBatch(query, nextBatchOffset);            
      batch = new ArrayList();
      invalidIndexes.clear();
      ResultFetchSource rfs = new ResultFetchSource(context, type, lockMode, result);      
      rfs.fetch(0, result.length, batch, invalidIndexes);
    }while(invalidIndexes.size() > 0 && invalidIndexes.size() == batch.size());
    
    currentBatch = (T[]) batch.toArray();
    // The offset advances by the slot count, invalid slots included; two full batches of 100 take
    // it from 100 to 200.
    nextBatchOffset += currentBatch.length;
  }
  

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
