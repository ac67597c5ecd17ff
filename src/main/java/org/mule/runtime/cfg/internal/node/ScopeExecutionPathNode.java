/*
 * Node for a scope around one inner chain. The walk asks visitScope whether to enter, then walks
 * the chain and reports scopeFinished. The surely raised error is the chain's own, unchanged by
 * the scope. The error-handling context is copied at construction, so later changes by the caller
 * do not reach it.
 */
package org.mule.runtime.cfg.internal.node;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlingContext;

/**
 * A scope, such as try or foreach, and the chain inside it.
 */
class ScopeExecutionPathNode extends ExecutionPathNode {

  private final ChainExecutionPathTree chain;
  private final ErrorHandlingContext outerErrorHandlingContext;

  ScopeExecutionPathNode(ComponentAst componentAst, ChainExecutionPathTree chain,
                         ErrorHandlingContext outerErrorHandlingContext) {
    super(componentAst);
    this.chain = chain;
    this.outerErrorHandlingContext = new ErrorHandlingContext(outerErrorHandlingContext);
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    // When visitScope answers false, neither the chain nor scopeFinished is visited.
    if (visitor.visitScope(this)) {
      chain.accept(visitor);
      visitor.scopeFinished(this);
    }
  }

  @Override
  public Optional<ErrorType> surelyRaisedError() {
    return raisedBy(chain);
  }

  @Override
  public List<ChainExecutionPathTree> children() {
    return Collections.singletonList(chain);
  }
}
