/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.message.error.matcher;

import org.mule.runtime.api.message.ErrorType;

/**
 * Decides whether an on-error handles an error type.
 */
public interface ErrorTypeMatcher {

  boolean match(ErrorType errorType);
}
