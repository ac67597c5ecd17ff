package org.mule.runtime.cfg.api;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.api.message.ErrorType;

/**
 * Called by {@link ChainExecutionPathTree#accept(ChainExecutionPathTreeVisitor)} for each node that the walk reaches. A method
 * answering a boolean decides whether the walk enters the node's nested paths; the matching finishing method is called only
 * when it does.
 */
@Experimental
public interface ChainExecutionPathTreeVisitor {

  void visitSource(ChainExecutionPathTree source);

  void visitSimpleOperation(ChainExecutionPathTree operation);

  /**
   * A flow-ref, before the walk of the flow it references.
   */
  void visitReferencedOperation(ChainExecutionPathTree operation);

  void finishReferencedOperation(ChainExecutionPathTree operation);

  boolean visitScope(ChainExecutionPathTree scope);

  void scopeFinished(ChainExecutionPathTree scope);

  boolean visitRouter(ChainExecutionPathTree router);

  boolean innerRouteStarted(ChainExecutionPathTree innerChain);

  void innerRouteFinished(ChainExecutionPathTree innerChain);

  void routerFinished(ChainExecutionPathTree router);

  /**
   * A child of the chain surely raises an error, so the chain's later children are not walked.
   */
  void chainInterruptedWithError(ChainExecutionPathTree chain);

  /**
   * An operation raises {@code errorType}, which the on-error {@code errorHandler} matches.
   */
  void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType);

  /**
   * An on-error of a chain's error handler; every one is offered, whether an error happened or not.
   */
  boolean errorHandlerStarted(ChainExecutionPathTree handler);

  /**
   * An on-error-propagate's chain was walked.
   */
  void errorHandlerPropagationComplete(ChainExecutionPathTree handler);

  void errorHandlerFinished(ChainExecutionPathTree handler);
}
