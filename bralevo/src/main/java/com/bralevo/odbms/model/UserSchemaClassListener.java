package com.bralevo.odbms.model;

import java.util.EventListener;

/**
 * Receives the changes of the synchronization state of a UserSchemaClass.
 *
 * @see UserSchemaClass#addListener(UserSchemaClassListener)
 */
public interface UserSchemaClassListener extends EventListener {

    void actionPerformed(UserSchemaClassEvent event);
}
