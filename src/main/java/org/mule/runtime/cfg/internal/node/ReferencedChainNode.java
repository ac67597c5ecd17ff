/*
 * Stands for a flow-ref whose referenced tree comes from a LazyValue, so the tree is computed on
 * the first get. Walking, the surely raised error and both path queries all go through expand. It
 * sets a flag while the tree is in use, so a return to this same node inside that use gets the
 * fallback value instead of recursing again.
 */
package org.mule.runtime.cfg.internal.node;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;

/**
 * A flow-ref: the tree of the flow it references is built on first use. While that tree is walked or evaluated, this node
 * met again (a flow reaching itself) is not expanded.
 */
public class ReferencedChainNode extends ExecutionPathNode {

  private final LazyValue<ChainExecutionPathTree> referencedTree;
  /**
   * True only while the referenced tree is in use. It is reset in finally, so an exception from
   * the use does not leave the node answering fallbacks for good.
   */
  private boolean expanding;

  public ReferencedChainNode(ComponentAst componentAst, LazyValue<ChainExecutionPathTree> referencedTree) {
    super(componentAst);
    this.referencedTree = referencedTree;
  }

  private <T> T expand(Function<ChainExecutionPathTree, T> use, T whenMetAgain) {
    if (expanding) {
      return whenMetAgain;
    }
    expanding = true;
    try {
      return use.apply(referencedTree.get());
    } finally {
      expanding = false;
    }
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    // The begin and finish calls happen even when the node is met again and its referenced tree is
    // skipped.
    visitor.visitReferencedOperation(this);
    expand(tree -> {
      tree.accept(visitor);
      return null;
    }, null);
    visitor.finishReferencedOperation(this);
  }

  @Override
  public Optional<ErrorType> surelyRaisedError() {
    // A flow-ref met again counts as raising nothing, so a recursive flow-ref cannot by itself
    // make a chain surely raise.
    return expand(ExecutionPathNode::raisedBy, Optional.empty());
  }

  @Override
  public boolean anyExecutionPathContains(Predicate<ChainExecutionPathTree> pathPredicate) {
    // The flow-ref itself is tested first, so a predicate matching it never expands the referenced
    // tree.
    return pathPredicate.test(this) || expand(tree -> tree.anyExecutionPathContains(pathPredicate), false);
  }

  @Override
  public boolean allExecutionPathsContain(Predicate<ChainExecutionPathTree> pathPredicate) {
    return pathPredicate.test(this) || expand(tree -> tree.allExecutionPathsContain(pathPredicate), false);
  }

  @Override
  public List<ChainExecutionPathTree> children() {
    return Collections.singletonList(referencedTree.get());
  }
}
