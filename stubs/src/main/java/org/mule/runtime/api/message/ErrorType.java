/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.message;

/**
 * An error type such as {@code APP:CUSTOM}, with its parent type ({@code null} only for the root).
 */
public final class ErrorType {

  private final String namespace;
  private final String identifier;
  private final ErrorType parentErrorType;

  public ErrorType(String namespace, String identifier, ErrorType parentErrorType) {
    this.namespace = namespace;
    this.identifier = identifier;
    this.parentErrorType = parentErrorType;
  }

  public ErrorType getParentErrorType() {
    return parentErrorType;
  }

  @Override
  public String toString() {
    return namespace + ":" + identifier;
  }
}
