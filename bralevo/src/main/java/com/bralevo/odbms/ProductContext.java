/*
 * Compile-time flags marking this build as the JPA flavor rather than JDO.
 */
package com.bralevo.odbms;

public class ProductContext {
    public static final boolean IS_JDO = false;
    public static final boolean IS_JPA = true;
}
