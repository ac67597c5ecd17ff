/*
 * Stand-in for the host runtime's type of the same name: only the component types this library reads.
 */
package org.mule.runtime.api.component;

public interface TypedComponentIdentifier {

  /**
   * What role a component plays in an application.
   */
  enum ComponentType {
    OPERATION, SOURCE, FLOW, SUB_FLOW, CHAIN, ROUTE, ROUTER, SCOPE, ERROR_HANDLER, ON_ERROR, UNKNOWN
  }
}
