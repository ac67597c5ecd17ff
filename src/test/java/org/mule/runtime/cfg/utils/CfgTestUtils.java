package org.mule.runtime.cfg.utils;

import org.mule.runtime.cfg.api.ChainExecutionPathTree;

/**
 * The test applications, under src/test/resources.
 */
public final class CfgTestUtils {

  public static final TestCfg TEST_TREE_WITH_RAISE_ERROR = new TestCfg("raise-error.xml");

  private CfgTestUtils() {}

  public static ChainExecutionPathTree testTree() {
    return new TestCfg("simple.xml").getCfgForFlow("testTree");
  }

  /**
   * @param withTypes whether the on-errors name the error types they handle, or handle any
   */
  public static ChainExecutionPathTree testTreeWithErrorHandling(boolean withTypes) {
    return new TestCfg(withTypes ? "error-handling.xml" : "error-handling-untyped.xml").getCfgForFlow("name");
  }

  public static TestCfg testTreeWithEmptyRoutes() {
    return new TestCfg("simple.xml");
  }

  public static TestCfg testTreeWithListOfRoutesRouter() {
    return new TestCfg("simple.xml");
  }
}
