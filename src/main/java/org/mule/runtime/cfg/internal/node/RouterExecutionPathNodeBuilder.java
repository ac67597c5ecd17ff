/*
 * Collects a router's routes in the order withRoute is called, together with the error-handling
 * context for the node, which copies that context when built. Without withErrorHandlerContext, an
 * empty context is used.
 */
package org.mule.runtime.cfg.internal.node;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlingContext;

public class RouterExecutionPathNodeBuilder {

  private final ComponentAst componentAst;
  private final List<ChainExecutionPathTree> routes = new ArrayList<>();
  private ErrorHandlingContext errorHandlingContext = new ErrorHandlingContext();

  public RouterExecutionPathNodeBuilder(ComponentAst componentAst) {
    this.componentAst = componentAst;
  }

  public RouterExecutionPathNodeBuilder withRoute(ChainExecutionPathTree route) {
    routes.add(route);
    return this;
  }

  public RouterExecutionPathNodeBuilder withErrorHandlerContext(ErrorHandlingContext errorHandlingContext) {
    this.errorHandlingContext = errorHandlingContext;
    return this;
  }

  public ChainExecutionPathTree build() {
    // The node wraps this route list rather than copying it, so a route added after build appears
    // in the node.
    return new RouterExecutionPathNode(componentAst, routes, errorHandlingContext);
  }
}
