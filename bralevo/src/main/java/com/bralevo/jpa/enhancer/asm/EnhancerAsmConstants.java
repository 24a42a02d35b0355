/*
 * Shared ASM Type constants for the enhancer, built once from the runtime SPI interfaces and a few
 * JDK classes so visitors can emit descriptors and casts without recomputing them.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.spi.EntityReflector;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import java.io.Serializable;

import org.objectweb.asm.Type;

public class EnhancerAsmConstants {
    /**
     * A reusable zero-length array for method descriptors that take no arguments.
     */
    public static final Type[] EMPTY_TYPE_ARRAY = new Type[0];
    
    public static final Type STATE_MANAGER_TYPE = Type.getType(StateManager.class);
    
    public static final Type PERSISTENCE_CAPABLE_TYPE = Type.getType(PersistenceCapable.class);
    
    public static final Type ENTITY_REFLECTOR_TYPE = Type.getType(EntityReflector.class);
    
    public static final Type OBJECT_TYPE = Type.getType(Object.class);
    
    public static final Type LONG_WRAPPER_TYPE = Type.getType(Long.class);
    
    public static final Type SERIALIZABLE_TYPE = Type.getType(Serializable.class);
    
    
}
