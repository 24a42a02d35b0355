package com.bralevo.jpa.metadata;

/**
 * Creates a new instance.
 */
public interface ObjectFactory {
  Object _vjpaCreate();
}
