package org.mule.runtime.cfg.internal.node;

import java.util.function.Predicate;

import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;

/**
 * Stands where nothing is executed, such as the source of a flow reached through a flow-ref.
 */
public final class NullNode extends ExecutionPathNode {

  private static final NullNode INSTANCE = new NullNode();

  private NullNode() {
    super(null);
  }

  public static NullNode getInstance() {
    return INSTANCE;
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {}

  @Override
  public boolean anyExecutionPathContains(Predicate<ChainExecutionPathTree> pathPredicate) {
    return false;
  }

  @Override
  public boolean allExecutionPathsContain(Predicate<ChainExecutionPathTree> pathPredicate) {
    return false;
  }
}
