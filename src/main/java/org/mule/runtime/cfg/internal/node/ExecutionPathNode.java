package org.mule.runtime.cfg.internal.node;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;

/**
 * What every node of the tree shares: its component, the nodes under it that the walk reaches, and the error it surely
 * raises.
 */
public abstract class ExecutionPathNode implements ChainExecutionPathTree {

  private final ComponentAst componentAst;

  protected ExecutionPathNode(ComponentAst componentAst) {
    this.componentAst = componentAst;
  }

  @Override
  public ComponentAst getComponentAst() {
    return componentAst;
  }

  /**
   * @return the error that the walk of this node surely ends with, if any
   */
  public Optional<ErrorType> surelyRaisedError() {
    return Optional.empty();
  }

  public static Optional<ErrorType> raisedBy(ChainExecutionPathTree node) {
    return node instanceof ExecutionPathNode ? ((ExecutionPathNode) node).surelyRaisedError() : Optional.empty();
  }

  /**
   * @return the error surely raised by the first of {@code nodes} that surely raises one
   */
  static Optional<ErrorType> firstRaisedBy(List<ChainExecutionPathTree> nodes) {
    return nodes.stream().map(ExecutionPathNode::raisedBy).filter(Optional::isPresent).findFirst()
        .orElse(Optional.empty());
  }

  /**
   * @return the nodes under this one that the walk reaches
   */
  protected Stream<ChainExecutionPathTree> reached() {
    return children().stream();
  }

  @Override
  public boolean anyExecutionPathContains(Predicate<ChainExecutionPathTree> pathPredicate) {
    return pathPredicate.test(this) || reached().anyMatch(node -> node.anyExecutionPathContains(pathPredicate));
  }

  /**
   * The reached nodes follow one another on a path, so one of them containing the predicate's node is enough.
   */
  @Override
  public boolean allExecutionPathsContain(Predicate<ChainExecutionPathTree> pathPredicate) {
    return pathPredicate.test(this) || reached().anyMatch(node -> node.allExecutionPathsContain(pathPredicate));
  }
}
