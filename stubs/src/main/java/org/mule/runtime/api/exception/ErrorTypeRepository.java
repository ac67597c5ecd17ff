/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.exception;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.message.ErrorType;

/**
 * The error types of an application. Every type descends from {@code MULE:ANY}.
 */
public final class ErrorTypeRepository {

  private final Map<ComponentIdentifier, ErrorType> errorTypes = new HashMap<>();
  private final ErrorType anyErrorType = new ErrorType("MULE", "ANY", null);

  public ErrorTypeRepository() {
    errorTypes.put(identifierOf(anyErrorType.toString()), anyErrorType);
  }

  /**
   * @param representation {@code NAMESPACE:NAME}, or {@code NAME} for a type in the {@code MULE} namespace
   */
  public static ComponentIdentifier identifierOf(String representation) {
    String[] parts = representation.trim().split(":", 2);
    return parts.length == 2
        ? ComponentIdentifier.builder().namespace(parts[0].trim()).name(parts[1].trim()).build()
        : ComponentIdentifier.builder().namespace("MULE").name(parts[0]).build();
  }

  /**
   * Adds the type, as a child of {@code MULE:ANY}, unless it is known already.
   */
  public void addErrorType(ComponentIdentifier identifier) {
    errorTypes.computeIfAbsent(identifier, id -> new ErrorType(id.getNamespace(), id.getName(), anyErrorType));
  }

  public Optional<ErrorType> lookupErrorType(ComponentIdentifier identifier) {
    return Optional.ofNullable(errorTypes.get(identifier));
  }
}
