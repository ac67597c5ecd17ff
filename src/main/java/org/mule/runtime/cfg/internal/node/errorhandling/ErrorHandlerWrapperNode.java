package org.mule.runtime.cfg.internal.node.errorhandling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.internal.node.ExecutionPathNode;

/**
 * The error handler that a chain owns, holding its on-errors.
 */
public class ErrorHandlerWrapperNode extends ExecutionPathNode {

  private final List<ChainExecutionPathTree> onErrors;

  /**
   * @param handlers the on-errors in reverse declaration order, as the factory builds them
   */
  public ErrorHandlerWrapperNode(ComponentAst componentAst, List<ChainExecutionPathTree> handlers) {
    super(componentAst);
    List<ChainExecutionPathTree> inDeclarationOrder = new ArrayList<>(handlers);
    Collections.reverse(inDeclarationOrder);
    this.onErrors = Collections.unmodifiableList(inDeclarationOrder);
  }

  /**
   * @return what the chain surely raises once its {@code errorType} reaches this handler: the first on-error in declaration
   *         order that matches it decides, and with none the error goes on
   */
  public Optional<ErrorType> errorAfterHandling(ErrorType errorType) {
    for (ChainExecutionPathTree onError : onErrors) {
      if (onError instanceof ErrorHandlerNode && ((ErrorHandlerNode) onError).matches(errorType)) {
        return ((ErrorHandlerNode) onError).errorAfterHandling(errorType);
      }
    }
    return Optional.of(errorType);
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    onErrors.forEach(onError -> onError.accept(visitor));
  }

  /**
   * Handlers are no part of the paths that every execution takes.
   */
  @Override
  public boolean allExecutionPathsContain(Predicate<ChainExecutionPathTree> pathPredicate) {
    return pathPredicate.test(this);
  }

  @Override
  public List<ChainExecutionPathTree> children() {
    return onErrors;
  }
}
