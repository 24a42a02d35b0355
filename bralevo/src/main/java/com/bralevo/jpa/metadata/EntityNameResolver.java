/*
 * Maps a reflective Type to the entity name used for it.
 */
package com.bralevo.jpa.metadata;

import java.lang.reflect.Type;

public  interface EntityNameResolver {
    String getEntityName(Type type);
}
