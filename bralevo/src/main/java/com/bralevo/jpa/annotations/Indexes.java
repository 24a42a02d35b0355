/*
 * Container annotation that lets one entity class carry several Index annotations, readable at
 * runtime.
 */
package com.bralevo.jpa.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several indexes of an entity class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Indexes {

    /**
     * Each element is one Index with its own name and attributes.
     */
    Index[] value();
}
