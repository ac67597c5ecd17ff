/*
 * Holds an on-error's component, chain and error matcher until build; each setter replaces its
 * earlier value.
 */
package org.mule.runtime.cfg.internal.node.errorhandling;

import org.mule.runtime.api.message.error.matcher.ErrorTypeMatcher;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;

public class ErrorHandlingExecutionPathNodeBuilder {

  private final ComponentAst componentAst;
  private ChainExecutionPathTree chain;
  /**
   * Null until setErrorMatcher is called. The built node calls match on it, so it must be set
   * before matches is used.
   */
  private ErrorTypeMatcher errorMatcher;

  public ErrorHandlingExecutionPathNodeBuilder(ComponentAst componentAst) {
    this.componentAst = componentAst;
  }

  public ErrorHandlingExecutionPathNodeBuilder setChild(ChainExecutionPathTree chain) {
    this.chain = chain;
    return this;
  }

  public ErrorHandlingExecutionPathNodeBuilder setErrorMatcher(ErrorTypeMatcher errorMatcher) {
    this.errorMatcher = errorMatcher;
    return this;
  }

  public ErrorHandlerNode build() {
    return new ErrorHandlerNode(componentAst, chain, errorMatcher);
  }
}
