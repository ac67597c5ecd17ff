package org.mule.runtime.cfg.internal.node;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlingContext;

/**
 * A router and its routes, each one a possible path.
 */
class RouterExecutionPathNode extends ExecutionPathNode {

  /**
   * The router that runs every route rather than one of them.
   */
  private static final String SCATTER_GATHER = "scatter-gather";

  private final List<ChainExecutionPathTree> routes;
  private final ErrorHandlingContext outerErrorHandlingContext;

  RouterExecutionPathNode(ComponentAst componentAst, List<ChainExecutionPathTree> routes,
                          ErrorHandlingContext outerErrorHandlingContext) {
    super(componentAst);
    this.routes = Collections.unmodifiableList(routes);
    this.outerErrorHandlingContext = new ErrorHandlingContext(outerErrorHandlingContext);
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    if (visitor.visitRouter(this)) {
      for (ChainExecutionPathTree route : routes) {
        if (visitor.innerRouteStarted(route)) {
          route.accept(visitor);
          visitor.innerRouteFinished(route);
        }
      }
      visitor.routerFinished(this);
    }
  }

  /**
   * A router that runs every route surely raises when one route does; one that picks a route never surely does.
   */
  @Override
  public Optional<ErrorType> surelyRaisedError() {
    if (!SCATTER_GATHER.equals(getComponentAst().getIdentifier().getName())) {
      return Optional.empty();
    }
    return firstRaisedBy(routes);
  }

  /**
   * Routes are alternatives: every one of them must contain the predicate's node.
   */
  @Override
  public boolean allExecutionPathsContain(Predicate<ChainExecutionPathTree> pathPredicate) {
    return pathPredicate.test(this) || routes.stream().allMatch(route -> route.allExecutionPathsContain(pathPredicate));
  }

  @Override
  public List<ChainExecutionPathTree> children() {
    return routes;
  }
}
