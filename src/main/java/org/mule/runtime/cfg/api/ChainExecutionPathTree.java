package org.mule.runtime.cfg.api;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.ast.api.ComponentAst;

/**
 * A {@link ChainExecutionPathTree} is a "tree" structured representation to make a visit of all the possible execution paths of a
 * Mule application flow.
 * <p>
 * An {@link ChainExecutionPathTree} can be seen as a tree structure where the leaves are the execution line of a flow, and each
 * {@link ChainExecutionPathTree}'s nodes are possible branching to these execution lines, and more importantly, to some paths.
 *
 */
@Experimental
public interface ChainExecutionPathTree {

  void accept(ChainExecutionPathTreeVisitor visitor);

  ComponentAst getComponentAst();

  /**
   * @return true if any execution path contains an {@link ChainExecutionPathTree} that fulfils the given predicate.
   */
  boolean anyExecutionPathContains(Predicate<ChainExecutionPathTree> pathPredicate);

  /**
   * @return true if all execution paths contains an {@link ChainExecutionPathTree} that fulfils the given predicate.
   */
  boolean allExecutionPathsContain(Predicate<ChainExecutionPathTree> pathPredicate);

  /**
   * @return true if no execution path contains an {@link ChainExecutionPathTree} that fulfils the given predicate.
   */
  default boolean noneExecutionPathsContains(Predicate<ChainExecutionPathTree> pathPredicate) {
    // Defined as the negation of anyExecutionPathContains, so it holds exactly when that method
    // returns false.
    return !anyExecutionPathContains(pathPredicate);
  }

  /**
   * @return the children of this
   */
  default List<ChainExecutionPathTree> children() {
    // A node without nested paths has no children, so the default is an immutable empty list.
    return Collections.emptyList();
  }

}
