package org.mule.runtime.cfg.visitors;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.hamcrest.collection.IsMapWithSize.anEmptyMap;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.hamcrest.core.IsNot.not;
import static org.hamcrest.core.IsNull.nullValue;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Ignore;
import org.junit.Test;
import org.mule.runtime.cfg.api.BaseChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.internal.node.NullNode;
import org.mule.runtime.cfg.utils.CfgTestUtils;
import org.mule.runtime.cfg.utils.TestCfg;

/**
 * Tests for the basic traversal of a {@link ChainExecutionPathTree}, counting the visited nodes of each kind.
 */
@Feature("Control Flow Graph")
@Story("Traversal of CFG Tree using visitor")
public class SimpleVisitingTestCase {

  @Test
  public void countOnSimpleApplication() {
    final ChainExecutionPathTree tree = CfgTestUtils.testTree();
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    // No tree in this class is expected to report a source.
    assertThat(visitor.sourceCount, is(0));
    // includes the global error handlers
    assertThat(visitor.operationCount, is(9));
    assertThat(visitor.scopeCount, is(2));
    assertThat(visitor.routerCount, is(2));
    assertThat(visitor.errorHandlerCount, is(0));
  }

  @Test
  public void countOnApplicationWithErrorHandling() {
    final ChainExecutionPathTree tree = CfgTestUtils.testTreeWithErrorHandling(true);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    // includes the global error handlers
    assertThat(visitor.operationCount, is(11));
    assertThat(visitor.scopeCount, is(1));
    assertThat(visitor.routerCount, is(1));
    assertThat(visitor.errorHandlerCount, is(4));

    // hasItems only checks that these keys are present, so extra keys in the map would not fail
    // the test; each listed path is expected to be counted exactly once.
    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems("name/1/3/0", "name/1/3/1", "name/2/1"));
    assertThat(visitor.potentialErrorInvocations.get("name/1/3/0"), is(1));
    assertThat(visitor.potentialErrorInvocations.get("name/1/3/1"), is(1));
    assertThat(visitor.potentialErrorInvocations.get("name/2/1"), is(1));
  }

  @Test
  public void countOnApplicationWithErrorHandlingWithNoMatchingTypes() {
    // Same tree builder with the flag set to false, and every expected value matches the previous
    // test, so neither the counts nor the potential error invocations may depend on that flag.
    final ChainExecutionPathTree tree = CfgTestUtils.testTreeWithErrorHandling(false);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    // includes the global error handlers
    assertThat(visitor.operationCount, is(11));
    assertThat(visitor.scopeCount, is(1));
    assertThat(visitor.routerCount, is(1));
    assertThat(visitor.errorHandlerCount, is(4));

    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems("name/1/3/0", "name/1/3/1", "name/2/1"));
    assertThat(visitor.potentialErrorInvocations.get("name/1/3/0"), is(1));
    assertThat(visitor.potentialErrorInvocations.get("name/1/3/1"), is(1));
    assertThat(visitor.potentialErrorInvocations.get("name/2/1"), is(1));
  }

  @Test
  public void countOnApplicationWithRaiseErrorAtFlowLevelNoErrorHandler() {
    final String flowName = "raiseErrorAtFlowLevelNoErrorHandler";
    // TEST_TREE_WITH_RAISE_ERROR holds several flows; each test takes the tree of one flow by
    // name, so the counts cover only the tree returned for that flow.
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(2));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(0));

    // Without an error handler no potential error invocation is recorded and the flow itself is
    // the interrupted chain.
    assertThat(visitor.potentialErrorInvocations, is(anEmptyMap()));

    // contains requires exactly these elements in this order, so both the number of interrupted
    // chains and their inner-to-outer order are checked.
    assertThat(visitor.interruptedChains, contains(flowName));
  }

  /**
   * The raise-error is at a place where the error being raised is matched by the only error handler of the flow.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtFlowLevelWithErrorHandler() {
    final String flowName = "raiseErrorAtFlowLevelWithErrorHandler";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(3));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(1));

    // The key is the flow name followed by slash-separated indexes into the tree, the same shape
    // as "name/1/3/0" above.
    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems(flowName + "/3/0"));
    assertThat(visitor.potentialErrorInvocations.get(flowName + "/3/0"), is(1));

    assertThat(visitor.interruptedChains, contains(flowName));
  }

  /**
   * The raise-error is at a place where the error being raised is matched by a CONTINUE that will cause execution to further
   * continue with the next operation at the flow.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtTryWithMatchingAllOnErrorContinue() {
    final String flowName = "raiseErrorAtTryWithMatchingAllOnErrorContinue";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(4));
    assertThat(visitor.scopeCount, is(1));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(1));

    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems(flowName + "/1/2/0"));
    assertThat(visitor.potentialErrorInvocations.get(flowName + "/1/2/0"), is(1));

    // Only the try chain is interrupted; the flow is absent because the CONTINUE lets execution
    // resume after the try.
    assertThat(visitor.interruptedChains, contains(flowName + "/1"));
  }

  /**
   * The raise-error is at a place where the error being raised is matched by a CONTINUE that will cause execution to further
   * continue with the next operation at the flow.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtTryWithMatchingOnErrorContinue() {
    final String flowName = "raiseErrorAtTryWithMatchingOnErrorContinue";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(4));
    assertThat(visitor.scopeCount, is(1));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(1));

    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems(flowName + "/1/2/0"));
    assertThat(visitor.potentialErrorInvocations.get(flowName + "/1/2/0"), is(1));

    assertThat(visitor.interruptedChains, contains(flowName + "/1"));
  }

  /**
   * The raise-error is at a place where the error being raised is matched by a CONTINUE that will cause execution to further
   * continue with the next operation at the flow but will add a <raise-error/> at the handler.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtTryWithMatchingOnErrorContinueWithRaiseError() {
    final String flowName = "raiseErrorAtTryWithMatchingOnErrorContinueWithRaiseError";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(4));
    assertThat(visitor.scopeCount, is(1));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(1));

    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems(flowName + "/1/2/0"));
    assertThat(visitor.potentialErrorInvocations.get(flowName + "/1/2/0"), is(1));

    // Here we'll see the interrupted chains go till "the end of the error handling branch" and then leave the flow
    assertThat(visitor.interruptedChains, contains(flowName + "/1", flowName + "/1/2/0", flowName));
  }

  /**
   * The raise-error is at a place where the error being raised is matched by a CONTINUE. In turn, the CONTINUE will add a
   * <raise-error/> so is something had been thrown inside a onErrorPropagate handler instead of a onErrorContinue. This will
   * cause the error to be handled by a matching onError in the next TryScope in the flow.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtTryWithMatchingOnErrorContinueWithRaiseErrorThenAnotherContinue() {
    final String flowName = "raiseErrorAtTryWithMatchingOnErrorContinueWithRaiseErrorThenAnotherContinue";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(6));
    assertThat(visitor.scopeCount, is(2));
    assertThat(visitor.routerCount, is(0));
    // There are two error handlers, one of them has an operation in it (raise-error). But two potential error invocations can
    // be expected.
    assertThat(visitor.errorHandlerCount, is(2));

    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems(flowName + "/1/0/2/0", flowName + "/1/1/0"));
    assertThat(visitor.potentialErrorInvocations.get(flowName + "/1/0/2/0"), is(1));
    assertThat(visitor.potentialErrorInvocations.get(flowName + "/1/1/0"), is(1));

    // The last interrupted chain is flowName + "/1", not the flow, in line with the second try's
    // handler taking the re-raised error.
    assertThat(visitor.interruptedChains, contains(flowName + "/1/0", flowName + "/1/0/2/0", flowName + "/1"));
  }

  /**
   * The raise-error is at a place where the error being raised is NOT matched by a CONTINUE but matched by the onError
   * <raise-error/> in the flow.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtTryWithNotMatchingOnErrorContinue() {
    final String flowName = "raiseErrorAtTryWithNotMatchingOnErrorContinue";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(3));
    assertThat(visitor.scopeCount, is(1));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(1));

    // No potential error invocation is recorded since the try's handler does not match, and the
    // interruption runs from the try chain "/1" out to the flow.
    assertThat(visitor.potentialErrorInvocations, is(anEmptyMap()));

    assertThat(visitor.interruptedChains, contains(flowName + "/1", flowName));
  }

  /**
   * The raise-error is at a place where the error being raised is matched by a ONPROPAGATE that will cause execution to follow a
   * different error handling in the flow
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtTryWithMatchingOnErrorPropagate() {
    final String flowName = "raiseErrorAtTryWithMatchingOnErrorPropagate";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(3));
    assertThat(visitor.scopeCount, is(1));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(1));

    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems(flowName + "/1/2/0"));
    assertThat(visitor.potentialErrorInvocations.get(flowName + "/1/2/0"), is(1));

    assertThat(visitor.interruptedChains, contains(flowName + "/1", flowName));
  }

  /**
   * The raise-error is inside a router where all the routes must be executed.
   */
  @Test
  @Ignore("W-17130449: Choice is a special case because all routes are ONCE_OR_NONE but in the presence of otherwise, one will execute")
  public void countOnApplicationWithRaiseErrorAtChoiceAllRoutes() {
    final String flowName = "raiseErrorAtChoiceAllRoutes";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(3));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(1));
    assertThat(visitor.errorHandlerCount, is(0));

    assertThat(visitor.potentialErrorInvocations, is(anEmptyMap()));

    assertThat(visitor.interruptedChains, contains(flowName + "/1/0", flowName + "/1/1"));
  }

  /**
   * The raise-error is inside a router where only some routes might be executed.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtChoiceSomeRoutes() {
    final String flowName = "raiseErrorAtChoiceSomeRoutes";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(3));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(1));
    assertThat(visitor.errorHandlerCount, is(0));

    assertThat(visitor.potentialErrorInvocations, is(anEmptyMap()));

    // Only the first route is listed and the flow is not, since other routes might run instead;
    // compare the scatter-gather case below, where the flow is interrupted too.
    assertThat(visitor.interruptedChains, contains(flowName + "/1/0"));
  }

  /**
   * The raise-error is inside a scatter-gather which will execute all routes.
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtScatterGatherAllRoutes() {
    final String flowName = "raiseErrorAtScatterGatherAllRoutes";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(3));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(1));
    assertThat(visitor.errorHandlerCount, is(0));

    assertThat(visitor.potentialErrorInvocations, is(anEmptyMap()));

    // All routes run, so each route chain is interrupted and then the flow itself, in that order.
    assertThat(visitor.interruptedChains, contains(flowName + "/1/0", flowName + "/1/1", flowName));
  }

  @Test
  public void countOnApplicationWithRaiseErrorAtReferencedFlowWithNoErrorHandling() {
    final String flowName = "raiseErrorAtReferencedFlowWithNoErrorHandling";
    final String referencedFlowName = "raiseErrorAtFlowLevelNoErrorHandler";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    // Same counts as the referenced flow tested on its own in
    // countOnApplicationWithRaiseErrorAtFlowLevelNoErrorHandler.
    assertThat(visitor.operationCount, is(2));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(0));

    assertThat(visitor.potentialErrorInvocations, is(anEmptyMap()));

    // The referenced flow interrupts with the error and then flowRef uses an onErrorPropagate => interrupts with error too
    assertThat(visitor.interruptedChains, contains(referencedFlowName, flowName));
  }

  /**
   * The raise-error is at a place where the error being raised is matched by a UNKNOWN that will cause execution to leave the
   * flow (from the perspective of the referenced flow).
   */
  @Test
  public void countOnApplicationWithRaiseErrorAtReferencedFlowWithErrorHandling() {
    final String flowName = "raiseErrorAtReferencedFlowWithErrorHandling";
    final String referencedFlowName = "raiseErrorAtFlowLevelWithErrorHandler";
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow(flowName);
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(4));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(1));

    // The key uses the referenced flow's name, so the potential error invocation is reported at
    // the flow where the handler lives, not at the calling flow.
    assertThat(visitor.potentialErrorInvocations.keySet(), hasItems(referencedFlowName + "/3/0"));
    assertThat(visitor.potentialErrorInvocations.get(referencedFlowName + "/3/0"), is(1));

    // Here we'll see that the error handling ends up at the referenced flow.
    assertThat(visitor.interruptedChains, contains(referencedFlowName));
  }

  @Test
  public void countOnApplicationWithRaiseErrorAtRecursiveFlow() {
    // The assertions are only reached if accept returns despite the flow referencing itself; the
    // fixed counts pin how far the recursion is expanded.
    final ChainExecutionPathTree tree = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR.getCfgForFlow("raiseErrorAtRecursiveFlow");
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(6));
    assertThat(visitor.scopeCount, is(2));
    assertThat(visitor.routerCount, is(0));
    assertThat(visitor.errorHandlerCount, is(0));

    assertThat(visitor.potentialErrorInvocations, is(anEmptyMap()));
  }

  /**
   * None of the options in the router will execute (due to conditions). The parent router route is not null, and so it's the
   * associated ComponentAst to the node.
   */
  @Test
  @Description("Checks that empty routes are not null when visited and have an associated ComponentAst")
  public void emptyRoutes() {
    final TestCfg cfg = CfgTestUtils.testTreeWithEmptyRoutes();
    final ChainExecutionPathTree flowTree = cfg.getCfgForFlow("flowWithEmptyRoutes");
    // The counters are AtomicInteger because the anonymous visitor can only capture effectively
    // final locals, and the atomic holder still lets it increment them.
    final AtomicInteger routeStarts = new AtomicInteger();
    final AtomicInteger routeFinishes = new AtomicInteger();

    flowTree.accept(new BaseChainExecutionPathTreeVisitor() {

      @Override
      public boolean innerRouteStarted(ChainExecutionPathTree innerChain) {
        // An empty route must reach the visitor as a real node rather than a NullNode, with no
        // children but still carrying its ComponentAst.
        assertThat(innerChain, not(instanceOf(NullNode.class)));
        assertThat(innerChain.children(), is(empty()));
        assertThat(innerChain.getComponentAst(), is(not(nullValue())));
        routeStarts.incrementAndGet();
        // Returning the base visitor's answer keeps the traversal deciding exactly as it would
        // without this override, so the counts reflect the real walk.
        return super.innerRouteStarted(innerChain);
      }

      @Override
      public void innerRouteFinished(ChainExecutionPathTree innerChain) {
        assertThat(innerChain, not(instanceOf(NullNode.class)));
        assertThat(innerChain.children(), is(empty()));
        assertThat(innerChain.getComponentAst(), is(not(nullValue())));
        routeFinishes.incrementAndGet();
        super.innerRouteFinished(innerChain);
      }
    });

    // Two empty routes, each started and finished once; equal counts show every start is paired
    // with a finish.
    assertThat(routeStarts.get(), is(2));
    assertThat(routeFinishes.get(), is(2));
  }

  @Test
  public void listOfRoutesRouter() {
    final TestCfg cfg = CfgTestUtils.testTreeWithListOfRoutesRouter();
    final ChainExecutionPathTree tree = cfg.getCfgForFlow("flowWithListOfRoutesRouter");
    final CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);

    assertThat(visitor.sourceCount, is(0));
    assertThat(visitor.operationCount, is(3));
    assertThat(visitor.scopeCount, is(0));
    assertThat(visitor.routerCount, is(1));
    assertThat(visitor.errorHandlerCount, is(0));
  }
}
