/*
 * Node for a flow's source. Accepting it only calls visitSource, with no nested walk, and it
 * surely raises nothing.
 */
package org.mule.runtime.cfg.internal.node;

import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;

/**
 * The source that starts the requested flow.
 */
public class SourceNode extends ExecutionPathNode {

  public SourceNode(ComponentAst componentAst) {
    super(componentAst);
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    visitor.visitSource(this);
  }
}
