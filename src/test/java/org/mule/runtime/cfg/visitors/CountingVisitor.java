/*
 * Tallies what one walk of a ChainExecutionPathTree reports, so a test can call accept once and
 * then read the totals. Each kind of node has its own counter, raised once per callback. The
 * scope, router and error-handler callbacks return true every time. Error-handler invocations are
 * counted per handler location, and interrupted chains are kept as locations in the order they are
 * reported.
 */
package org.mule.runtime.cfg.visitors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.cfg.api.BaseChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;

/**
 * Counts the nodes of each kind that a walk visits, the on-errors that could be invoked (by location) and the chains
 * interrupted by an error (locations, in order).
 */
class CountingVisitor extends BaseChainExecutionPathTreeVisitor {

  int sourceCount;
  int operationCount;
  int scopeCount;
  int routerCount;
  int errorHandlerCount;
  /**
   * Counts by location string only, since the error type is ignored: merge with Integer::sum sets
   * a new key to 1 and adds 1 on each later call, so two reports for globalErrorHandler/0 give 2.
   */
  final Map<String, Integer> potentialErrorInvocations = new HashMap<>();
  /**
   * A list rather than a set, so it keeps the report order and also any repeated location.
   */
  final List<String> interruptedChains = new ArrayList<>();

  @Override
  public void visitSource(ChainExecutionPathTree source) {
    sourceCount++;
  }

  @Override
  public void visitSimpleOperation(ChainExecutionPathTree operation) {
    operationCount++;
  }

  @Override
  public boolean visitScope(ChainExecutionPathTree scope) {
    scopeCount++;
    return true;
  }

  @Override
  public boolean visitRouter(ChainExecutionPathTree router) {
    routerCount++;
    return true;
  }

  @Override
  public boolean errorHandlerStarted(ChainExecutionPathTree handler) {
    errorHandlerCount++;
    return true;
  }

  @Override
  public void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType) {
    potentialErrorInvocations.merge(errorHandler.getComponentAst().getLocation().getLocation(), 1, Integer::sum);
  }

  @Override
  public void chainInterruptedWithError(ChainExecutionPathTree chain) {
    interruptedChains.add(chain.getComponentAst().getLocation().getLocation());
  }
}
