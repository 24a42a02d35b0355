package com.bralevo.odbms;

import java.util.EventListener;

/**
 * Receives the events of a DatastoreManager.
 */
public interface DatastoreListener extends EventListener {

    void actionPerformed(DatastoreEvent event);
}
