/*
 * No-op visitor. Each notification method does nothing, and each method answering a boolean
 * returns true, so the walk enters every scope, router, route and on-error. A subclass overrides
 * only the calls it needs, as the example's error printer does.
 */
package org.mule.runtime.cfg.api;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.api.message.ErrorType;

/**
 * A visitor to extend: it enters every nested path and does nothing else.
 */
@Experimental
public class BaseChainExecutionPathTreeVisitor implements ChainExecutionPathTreeVisitor {

  @Override
  public void visitSource(ChainExecutionPathTree source) {}

  @Override
  public void visitSimpleOperation(ChainExecutionPathTree operation) {}

  @Override
  public void visitReferencedOperation(ChainExecutionPathTree operation) {}

  @Override
  public void finishReferencedOperation(ChainExecutionPathTree operation) {}

  @Override
  public boolean visitScope(ChainExecutionPathTree scope) {
    return true;
  }

  @Override
  public void scopeFinished(ChainExecutionPathTree scope) {}

  @Override
  public boolean visitRouter(ChainExecutionPathTree router) {
    return true;
  }

  /**
   * Answering true lets each route be walked, and innerRouteFinished is called only for routes
   * that were entered.
   */
  @Override
  public boolean innerRouteStarted(ChainExecutionPathTree innerChain) {
    return true;
  }

  @Override
  public void innerRouteFinished(ChainExecutionPathTree innerChain) {}

  @Override
  public void routerFinished(ChainExecutionPathTree router) {}

  @Override
  public void chainInterruptedWithError(ChainExecutionPathTree chain) {}

  @Override
  public void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType) {}

  /**
   * True means every on-error's chain is walked, even where no operation raises an error that
   * reaches it.
   */
  @Override
  public boolean errorHandlerStarted(ChainExecutionPathTree handler) {
    return true;
  }

  @Override
  public void errorHandlerPropagationComplete(ChainExecutionPathTree handler) {}

  @Override
  public void errorHandlerFinished(ChainExecutionPathTree handler) {}
}
