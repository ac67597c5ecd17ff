/*
 * Collects a chain's children in the order addChild is called, which is the order the built node
 * walks them in, and at most one owned error handler. A second addOwnedErrorHandler call replaces
 * the first, and none leaves the chain without a handler.
 */
package org.mule.runtime.cfg.internal.node;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlerWrapperNode;

public class ChainedExecutionPathNodeBuilder {

  private final ComponentAst componentAst;
  private final List<ChainExecutionPathTree> children = new ArrayList<>();
  private ErrorHandlerWrapperNode ownedErrorHandler;

  public ChainedExecutionPathNodeBuilder(ComponentAst componentAst) {
    this.componentAst = componentAst;
  }

  public ChainedExecutionPathNodeBuilder addChild(ChainExecutionPathTree child) {
    children.add(child);
    return this;
  }

  public ChainedExecutionPathNodeBuilder addOwnedErrorHandler(ErrorHandlerWrapperNode errorHandler) {
    this.ownedErrorHandler = errorHandler;
    return this;
  }

  /**
   * @return the chain; one without children too, such as an empty route
   */
  public ChainExecutionPathTree build() {
    // The node wraps this list as unmodifiable rather than copying it, so a child added after
    // build would show up in the node.
    return new ChainedExecutionPathNode(componentAst, children, ownedErrorHandler);
  }
}
