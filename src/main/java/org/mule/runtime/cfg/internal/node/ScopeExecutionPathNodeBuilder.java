/*
 * Holds a scope's component, its single inner chain and the surrounding error-handling context
 * until build. Calling withChild twice keeps the last chain, and without withErrorHandlerContext
 * an empty context is used.
 */
package org.mule.runtime.cfg.internal.node;

import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlingContext;

public class ScopeExecutionPathNodeBuilder {

  private final ComponentAst componentAst;
  /**
   * Null until withChild is called; build does not check it.
   */
  private ChainExecutionPathTree chain;
  private ErrorHandlingContext errorHandlingContext = new ErrorHandlingContext();

  public ScopeExecutionPathNodeBuilder(ComponentAst componentAst) {
    this.componentAst = componentAst;
  }

  public ScopeExecutionPathNodeBuilder withChild(ChainExecutionPathTree chain) {
    this.chain = chain;
    return this;
  }

  public ScopeExecutionPathNodeBuilder withErrorHandlerContext(ErrorHandlingContext errorHandlingContext) {
    this.errorHandlingContext = errorHandlingContext;
    return this;
  }

  public ChainExecutionPathTree build() {
    return new ScopeExecutionPathNode(componentAst, chain, errorHandlingContext);
  }
}
