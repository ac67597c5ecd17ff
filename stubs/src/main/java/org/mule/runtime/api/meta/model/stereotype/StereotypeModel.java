/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.meta.model.stereotype;

/**
 * A kind of component that a parameter may point to, such as a flow.
 */
public final class StereotypeModel {

  private final String type;

  public StereotypeModel(String type) {
    this.type = type;
  }

  public boolean isAssignableTo(StereotypeModel other) {
    return type.equals(other.type);
  }
}
