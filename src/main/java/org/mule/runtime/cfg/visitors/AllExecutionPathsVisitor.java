/*
 * Enumerates the execution paths through a control-flow tree as lists of components, filled in as
 * a traversal calls the visitor's callbacks. The state is a stack of frames, and each frame is a
 * list of partial paths. Plain components are appended to every path in the top frame. A scope,
 * and each route of a router, pushes a fresh frame holding one empty path. When the scope or
 * router finishes, its frames are popped and combined with the frame beneath, one new path per
 * pairing. A full forward traversal must leave exactly one frame, which is then the result.
 */
package org.mule.runtime.cfg.visitors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;

/**
 * Stores all the possible execution paths on a CFG.
 *
 * Should be only used forward since it doesn't implement some required methods for going backwards. It can be used for test
 * purposes mainly.
 */
public class AllExecutionPathsVisitor implements ChainExecutionPathTreeVisitor {

  /**
   * Stack of frames. The bottom frame holds the paths of the outer chain, and each frame above
   * holds the paths of an open scope body or router route.
   */
  private final Deque<List<List<ComponentAst>>> executions = new ArrayDeque<>();

  public AllExecutionPathsVisitor() {
    // Seeds the bottom frame with one empty path, so the first source or operation has a path to
    // append to.
    addEmptyExecution();
  }

  /**
   * Appends the component to every path in the top frame, except paths that end in an error
   * handler whose scope the component belongs to.
   */
  private void add(ComponentAst ast) {
    for (List<ComponentAst> possibleExecutions : executions.peek()) {
      if (shouldMerge(possibleExecutions, ast)) {
        possibleExecutions.add(ast);
      }
    }
  }

  /**
   * @return All the possible execution paths, explored.
   */
  public List<List<ComponentAst>> getAllPossibleExecutions() {
    // Any other frame count means a scope or router was started without being finished, or the
    // reverse.
    if (executions.size() != 1) {
      throw new IllegalStateException(
                                      "Executions should have finished with just one flattened list with all the possibilities");
    }
    return executions.peek();
  }

  @Override
  public boolean errorHandlerStarted(ChainExecutionPathTree handler) {
    return false;
  }

  @Override
  public void errorHandlerPropagationComplete(ChainExecutionPathTree handler) {

  }

  @Override
  public void visitSource(ChainExecutionPathTree source) {
    add(source.getComponentAst());
  }

  @Override
  public void visitSimpleOperation(ChainExecutionPathTree operation) {
    add(operation.getComponentAst());
  }

  /**
   * Referenced operations add no component to any path.
   */
  @Override
  public void visitReferencedOperation(ChainExecutionPathTree operation) {

  }

  @Override
  public void finishReferencedOperation(ChainExecutionPathTree operation) {

  }

  @Override
  public boolean visitScope(ChainExecutionPathTree scope) {
    add(scope.getComponentAst());
    // The scope component itself goes onto the outer paths, while its body collects in a new frame
    // until scopeFinished merges it back.
    addEmptyExecution();
    return true;
  }

  @Override
  public boolean visitRouter(ChainExecutionPathTree router) {
    add(router.getComponentAst());
    return true;
  }

  @Override
  public boolean innerRouteStarted(ChainExecutionPathTree innerChain) {
    // Each route starts from one empty path, so the routes of one router stay apart and become
    // alternatives.
    addEmptyExecution();
    return true;
  }

  @Override
  public void innerRouteFinished(ChainExecutionPathTree innerChain) {
    // Nothing to do here
  }

  @Override
  public void scopeFinished(ChainExecutionPathTree scope) {
    finishedContainer(1);
  }

  @Override
  public void routerFinished(ChainExecutionPathTree router) {
    // Pops one frame per direct child, so the traversal must have called innerRouteStarted once
    // for each child; otherwise frames belonging to outer containers get popped.
    finishedContainer(router.getComponentAst().directChildren().size());
  }

  @Override
  public void chainInterruptedWithError(ChainExecutionPathTree chain) {
    // Nothing to do here
  }

  @Override
  public void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType) {
    // Nothing to do here
  }

  @Override
  public void errorHandlerFinished(ChainExecutionPathTree handler) {
    // Nothing to do here
  }

  /**
   * Decides whether nextFirst may follow the path. It is refused only when the path ends in an
   * ON_ERROR component of the same root container and nextFirst's location contains the handler's
   * location prefix.
   */
  private boolean shouldMerge(List<ComponentAst> previous, ComponentAst nextFirst) {
    if (previous.isEmpty()) {
      return true;
    }
    ComponentAst previousLast = previous.get(previous.size() - 1);
    // not an error handler -> merge
    if (previousLast.getComponentType() != TypedComponentIdentifier.ComponentType.ON_ERROR) {
      return true;
    }
    // Different composite flows -> merge
    if (!previousLast.getLocation().getRootContainerName().equals(nextFirst.getLocation().getRootContainerName())) {
      return true;
    }
    // Same compose flow but different errorHandler -> merge
    // It would not merge if error scope is the same
    return !nextFirst.getLocation().getLocation().contains(previousLast.getLocation().getLocation().split("errorHandler")[0]);
  }

  /**
   * An empty side always merges. Otherwise the decision rests on the first component of the branch
   * path.
   */
  private boolean shouldMerge(List<ComponentAst> previous, List<ComponentAst> next) {
    if (previous.isEmpty() || next.isEmpty()) {
      return true;
    }
    return shouldMerge(previous, next.get(0));
  }

  /**
   * Pops the branch frames and then the parent frame, and builds the cross product. For example,
   * parent [[logger, choice]] with route frames [[set-variable, logger]] and [[set-payload]]
   * yields [[logger, choice, set-payload], [logger, choice, set-variable, logger]]. Branches come
   * out last-pushed first.
   */
  private void finishedContainer(int branches) {
    List<List<List<ComponentAst>>> branchedExecutions = new ArrayList<>();
    for (int i = 0; i < branches; i++) {
      branchedExecutions.add(executions.pop());
    }

    Set<Integer> addedIndexesAlone = new HashSet<>();
    List<List<ComponentAst>> mergedExecutions = new ArrayList<>();
    List<List<ComponentAst>> possibleExecutions = executions.pop();
    for (int i = 0; i < possibleExecutions.size(); i++) {
      for (List<List<ComponentAst>> sub : branchedExecutions) {
        for (List<ComponentAst> newPossible : sub) {
          List<ComponentAst> newRoute = new ArrayList<>();
          newRoute.addAll(possibleExecutions.get(i));
          if (shouldMerge(possibleExecutions.get(i), newPossible)) {
            newRoute.addAll(newPossible);
            mergedExecutions.add(newRoute);
          } else {
            // When the path cannot be extended, it is kept unchanged, but only once per parent
            // path, however many branch paths were refused.
            if (!addedIndexesAlone.contains(i)) {
              addedIndexesAlone.add(i);
              mergedExecutions.add(newRoute);
            }
          }
        }
      }
    }

    executions.push(mergedExecutions);
  }

  /**
   * Package-private, so code in the same package can open a frame directly.
   */
  void addEmptyExecution() {
    List<List<ComponentAst>> init = new ArrayList<>();
    init.add(new ArrayList<>());
    executions.push(init);
  }
}
