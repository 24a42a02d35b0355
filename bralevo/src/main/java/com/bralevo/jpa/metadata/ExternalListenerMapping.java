/*
 * Records, for one entity class given by qualified name, the listener classes attached to it from
 * outside, plus flags saying whether superclass and default listeners are skipped. The list starts
 * empty and the getter hands it out as is, so callers can add to it directly.
 */
package com.bralevo.jpa.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExternalListenerMapping implements Serializable {
  private static final long serialVersionUID = -3839596819879289554L;
  private String entityClassName;

  @SuppressWarnings({"UnusedDeclaration", "PMD.UnnecessaryConstructor"})
  private ExternalListenerMapping(){};

  public ExternalListenerMapping(String entityClassName) {
    this.entityClassName = entityClassName;
  }

  /**
   * Java runs this initializer before either constructor body, despite its position; the setter
   * keeps the caller's list rather than a copy, and passing null makes the getter return null.
   */
  private List<EntityListener> externalListeners = new ArrayList<EntityListener>();
  private boolean excludeSuperclassListeners;
  private boolean excludeDefaultListeners;

  public String getEntityClassName() {
    return entityClassName;
  }

  public void setEntityClassName(String entityClassName) {
    this.entityClassName = entityClassName;
  }

  public void setExternalListeners(List<EntityListener> externalListeners) {
    this.externalListeners = externalListeners;
  }

  public List<EntityListener> getExternalListeners() {
    return externalListeners;
  }

  public boolean isExcludeSuperclassListeners() {
    return excludeSuperclassListeners;
  }

  public void setExcludeSuperclassListeners(boolean excludeSuperclassListeners) {
    this.excludeSuperclassListeners = excludeSuperclassListeners;
  }

  public boolean isExcludeDefaultListeners() {
    return excludeDefaultListeners;
  }

  public void setExcludeDefaultListeners(boolean excludeDefaultListeners) {
    this.excludeDefaultListeners = excludeDefaultListeners;
  }
}
