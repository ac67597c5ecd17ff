/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.message.error.matcher;

import static java.util.stream.Collectors.toList;

import java.util.Arrays;
import java.util.List;

import org.mule.runtime.api.exception.ErrorTypeRepository;
import org.mule.runtime.api.message.ErrorType;

public final class ErrorTypeMatcherUtils {

  private ErrorTypeMatcherUtils() {}

  /**
   * @param errorTypeNames comma separated, such as {@code "APP:CUSTOM, CONNECTIVITY"}
   * @return a matcher that accepts an error type when it, or one of its parents, is among the named ones
   * @throws IllegalArgumentException when a named type is not in the repository
   */
  public static ErrorTypeMatcher createErrorTypeMatcher(ErrorTypeRepository repository, String errorTypeNames) {
    List<ErrorType> named = Arrays.stream(errorTypeNames.split(","))
        .map(name -> repository.lookupErrorType(ErrorTypeRepository.identifierOf(name))
            .orElseThrow(() -> new IllegalArgumentException("Could not find error type '" + name.trim() + "'")))
        .collect(toList());
    return errorType -> {
      for (ErrorType type = errorType; type != null; type = type.getParentErrorType()) {
        if (named.contains(type)) {
          return true;
        }
      }
      return false;
    };
  }
}
