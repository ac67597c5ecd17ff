/*
 * Builds execution path trees from the jobs.xml application and the CfgTestUtils fixtures, then
 * checks counts taken by CountingVisitor and the answers of the tree's path queries. Each call to
 * walk creates a new visitor, so counts from one flow never reach another. Nodes are matched by
 * the string form of their identifier.
 */
package org.mule.runtime.cfg.visitors;

import static java.util.Collections.singletonMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.util.function.Predicate;

import org.junit.Test;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.utils.CfgTestUtils;
import org.mule.runtime.cfg.utils.TestCfg;

@Feature("Control Flow Graph")
@Story("Building and querying the CFG Tree")
public class ExecutionPathTreeJobsTestCase {

  private static CountingVisitor walk(ChainExecutionPathTree tree) {
    CountingVisitor visitor = new CountingVisitor();
    tree.accept(visitor);
    return visitor;
  }

  private static Predicate<ChainExecutionPathTree> component(String name) {
    // With the stub identifier, a core component shows as its bare name, such as "logger", and any
    // other component as namespace:name, such as "db:select".
    return node -> name.equals(node.getComponentAst().getIdentifier().toString());
  }

  @Test
  public void requestedFlowKeepsItsSourceAndReferencedFlowDoesNot() {
    CountingVisitor visitor = walk(new TestCfg("jobs.xml").getCfgForFlow("orders"));

    // the listener of orders; the scheduler of audit, reached by flow-ref, is not
    assertThat(visitor.sourceCount, is(1));
    // logger, db:select, raise-error, the handler's logger, then audit's db:insert
    assertThat(visitor.operationCount, is(5));
  }

  @Test
  public void errorHandlerReferenceUsesTheGlobalErrorHandler() {
    CountingVisitor visitor = walk(new TestCfg("jobs.xml").getCfgForFlow("orders"));

    assertThat(visitor.errorHandlerCount, is(1));
    // Equality with a singleton map means that exactly one handler location was reported, and only
    // once. Its location is built as the element's name plus a child index, so
    // globalErrorHandler/0 is the first child of globalErrorHandler.
    assertThat(visitor.potentialErrorInvocations, is(singletonMap("globalErrorHandler/0", 1)));
    // contains requires exactly this one element in this order; orders/2 is the third child of
    // orders, because indexes start at 0.
    assertThat(visitor.interruptedChains, contains("orders/2"));
  }

  @Test
  public void batchJobAndMunitTest() {
    TestCfg cfg = new TestCfg("jobs.xml");

    CountingVisitor batch = walk(cfg.getCfgForFlow("batchJob"));
    assertThat(batch.operationCount, is(2));
    // on-complete
    assertThat(batch.scopeCount, is(1));

    CountingVisitor munit = walk(cfg.getCfgForFlow("munitTest"));
    // set-payload, audit's db:insert, logger
    assertThat(munit.operationCount, is(3));
    // As in orders, audit's db:insert is reached through the flow-ref and counted as an operation
    // of the munitTest walk.
    assertThat(munit.scopeCount, is(0));
  }

  @Test
  public void pathQueries() {
    ChainExecutionPathTree tree = CfgTestUtils.testTree();
    assertThat(tree.children(), hasSize(6));
    assertThat(tree.anyExecutionPathContains(component("db:select")), is(true));
    // db:select lies on at least one path, so noneExecutionPathsContains must answer false, the
    // opposite of anyExecutionPathContains at the line above.
    assertThat(tree.noneExecutionPathsContains(component("db:select")), is(false));
    assertThat(tree.noneExecutionPathsContains(component("db:insert")), is(true));
    // a route of the scatter-gather is one path, the other route another
    assertThat(tree.allExecutionPathsContain(component("db:select")), is(false));
    // noop lies on every path, on both sides of the scatter-gather, so allExecutionPathsContain is
    // true here but false for db:select.
    assertThat(tree.allExecutionPathsContain(component("noop")), is(true));

    TestCfg raiseError = CfgTestUtils.TEST_TREE_WITH_RAISE_ERROR;
    // after the raise-error, only the on-error is reached
    ChainExecutionPathTree interrupted = raiseError.getCfgForFlow("raiseErrorAtFlowLevelWithErrorHandler");
    assertThat(interrupted.anyExecutionPathContains(component("set-payload")), is(false));
    assertThat(interrupted.anyExecutionPathContains(component("on-error-continue")), is(true));
    // through the flow-ref
    ChainExecutionPathTree referencing = raiseError.getCfgForFlow("raiseErrorAtReferencedFlowWithNoErrorHandling");
    assertThat(referencing.allExecutionPathsContain(component("raise-error")), is(true));
    // the flow reaching itself is expanded once
    assertThat(raiseError.getCfgForFlow("raiseErrorAtRecursiveFlow").anyExecutionPathContains(component("db:select")), is(false));
  }

  @Test(expected = IllegalStateException.class)
  public void componentTheFactoryDoesNotHandle() {
    // No assertion follows because the thrown IllegalStateException is the expected result; the
    // test fails if this call returns normally.
    new TestCfg("jobs.xml").getCfgForFlow("munitConfig");
  }
}
