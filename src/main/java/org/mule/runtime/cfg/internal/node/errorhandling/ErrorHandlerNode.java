/*
 * Node for one on-error. It tests an error type against its matcher, tells from its component name
 * whether it propagates, and works out what its chain leaves raised. The wrapper and the
 * error-handling context use matches and isPropagating to pick handlers, and accept walks the
 * chain only when the visitor agrees.
 */
package org.mule.runtime.cfg.internal.node.errorhandling;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.message.error.matcher.ErrorTypeMatcher;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.internal.node.ExecutionPathNode;

/**
 * An on-error-continue or on-error-propagate: the errors it matches and its chain.
 */
public class ErrorHandlerNode extends ExecutionPathNode {

  private static final String ON_ERROR_PROPAGATE = "on-error-propagate";

  private final ChainExecutionPathTree chain;
  private final ErrorTypeMatcher errorMatcher;

  ErrorHandlerNode(ComponentAst componentAst, ChainExecutionPathTree chain, ErrorTypeMatcher errorMatcher) {
    super(componentAst);
    this.chain = chain;
    this.errorMatcher = errorMatcher;
  }

  public boolean matches(ErrorType errorType) {
    return errorMatcher.match(errorType);
  }

  public boolean isPropagating() {
    // Any component name other than on-error-propagate counts as continuing.
    return ON_ERROR_PROPAGATE.equals(getComponentAst().getIdentifier().getName());
  }

  /**
   * @return for a matched {@code errorType}, what its chain surely raises; else a propagate raises the handled error and a
   *         continue nothing
   */
  Optional<ErrorType> errorAfterHandling(ErrorType errorType) {
    Optional<ErrorType> raised = raisedBy(chain);
    // For example, a propagate whose chain raises nothing yields the handled error itself, and a
    // continue yields empty. A chain that surely raises decides the result for either kind.
    return raised.isPresent() || !isPropagating() ? raised : Optional.of(errorType);
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    if (visitor.errorHandlerStarted(this)) {
      chain.accept(visitor);
      // Comes after the chain and before errorHandlerFinished, and only for propagates.
      if (isPropagating()) {
        visitor.errorHandlerPropagationComplete(this);
      }
      visitor.errorHandlerFinished(this);
    }
  }

  @Override
  public List<ChainExecutionPathTree> children() {
    return Collections.singletonList(chain);
  }
}
