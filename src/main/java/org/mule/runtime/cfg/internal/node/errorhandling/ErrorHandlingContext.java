package org.mule.runtime.cfg.internal.node.errorhandling;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;

/**
 * The on-errors around a component, as a stack: the last added are the innermost.
 */
public class ErrorHandlingContext {

  private final List<ChainExecutionPathTree> handlers;

  public ErrorHandlingContext() {
    this.handlers = new ArrayList<>();
  }

  /**
   * A copy of {@code other} as it is now.
   */
  public ErrorHandlingContext(ErrorHandlingContext other) {
    this.handlers = new ArrayList<>(other.handlers);
  }

  public void addHandlers(List<ChainExecutionPathTree> added) {
    handlers.addAll(added);
  }

  public void removeLastHandlers(int count) {
    handlers.subList(handlers.size() - count, handlers.size()).clear();
  }

  /**
   * @return the on-errors matching {@code errorType}, from the innermost outwards: a propagate hands the error on, the
   *         first matching continue ends the list
   */
  public List<ErrorHandlerNode> handlersThatCouldBeInvoked(ErrorType errorType) {
    List<ErrorHandlerNode> invoked = new ArrayList<>();
    for (int i = handlers.size() - 1; i >= 0; i--) {
      if (handlers.get(i) instanceof ErrorHandlerNode) {
        ErrorHandlerNode handler = (ErrorHandlerNode) handlers.get(i);
        if (handler.matches(errorType)) {
          invoked.add(handler);
          if (!handler.isPropagating()) {
            break;
          }
        }
      }
    }
    return invoked;
  }
}
