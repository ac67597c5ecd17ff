package org.mule.runtime.cfg.internal.node;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlerWrapperNode;

/**
 * Components executed one after the other (a flow, a route, the body of a scope or of an on-error), and the error handler
 * the chain owns.
 */
class ChainedExecutionPathNode extends ExecutionPathNode {

  private final List<ChainExecutionPathTree> children;
  private final ErrorHandlerWrapperNode ownedErrorHandler;

  ChainedExecutionPathNode(ComponentAst componentAst, List<ChainExecutionPathTree> children,
                           ErrorHandlerWrapperNode ownedErrorHandler) {
    super(componentAst);
    this.children = Collections.unmodifiableList(children);
    this.ownedErrorHandler = ownedErrorHandler;
  }

  /**
   * @return the index of the first child that surely raises an error, which ends the chain; -1 when none does
   */
  private int firstRaisingChild() {
    for (int i = 0; i < children.size(); i++) {
      if (raisedBy(children.get(i)).isPresent()) {
        return i;
      }
    }
    return -1;
  }

  private List<ChainExecutionPathTree> reachedChildren(int firstRaisingChild) {
    return firstRaisingChild < 0 ? children : children.subList(0, firstRaisingChild + 1);
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    int firstRaisingChild = firstRaisingChild();
    reachedChildren(firstRaisingChild).forEach(child -> child.accept(visitor));
    if (firstRaisingChild >= 0) {
      visitor.chainInterruptedWithError(this);
    }
    // Every owned handler is walked, whether an error happened or not.
    if (ownedErrorHandler != null) {
      ownedErrorHandler.accept(visitor);
    }
  }

  @Override
  public Optional<ErrorType> surelyRaisedError() {
    Optional<ErrorType> raised = firstRaisedBy(children);
    return ownedErrorHandler == null ? raised : raised.flatMap(ownedErrorHandler::errorAfterHandling);
  }

  @Override
  protected Stream<ChainExecutionPathTree> reached() {
    Stream<ChainExecutionPathTree> reachedChildren = reachedChildren(firstRaisingChild()).stream();
    return ownedErrorHandler == null ? reachedChildren : Stream.concat(reachedChildren, Stream.of(ownedErrorHandler));
  }

  @Override
  public List<ChainExecutionPathTree> children() {
    return children;
  }
}
