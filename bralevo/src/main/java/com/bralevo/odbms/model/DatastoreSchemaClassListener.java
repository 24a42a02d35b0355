package com.bralevo.odbms.model;

import java.util.EventListener;

/**
 * Receives the changes of a DatastoreSchemaClass.
 *
 * @see DatastoreSchemaClassImpl#addListener(DatastoreSchemaClassListener)
 */
public interface DatastoreSchemaClassListener extends EventListener {

    void actionPerformed(DatastoreSchemaClassEvent event);
}
