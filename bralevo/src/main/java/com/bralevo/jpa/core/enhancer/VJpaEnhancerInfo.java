package com.bralevo.jpa.core.enhancer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to hold info about what version of enhancer
 * was used when enhancing each class.
 */
@Retention(RetentionPolicy.RUNTIME)
 @Target(ElementType.TYPE)
public @interface VJpaEnhancerInfo {
  /**
   * RUNTIME retention keeps this enhancer version readable by reflection on each enhanced class.
   */
  int version();
}
