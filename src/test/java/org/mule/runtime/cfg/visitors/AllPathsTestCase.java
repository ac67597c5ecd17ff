/*
 * Runs the visitor over the tree built by CfgTestUtils.testTree() and checks that it yields
 * exactly four paths. Each path is turned into the identifier strings of its components, and a
 * custom matcher asserts that each expected sequence is one of them. The four paths come from two
 * alternatives after scatter-gather (select or set-payload) times two choice routes (set-variable
 * with logger, or set-payload).
 */
package org.mule.runtime.cfg.visitors;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.junit.Test;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.utils.CfgTestUtils;

@Feature("Control Flow Graph")
@Story("Traversal of CFG Tree using visitor")
public class AllPathsTestCase {

  /**
   * Expected values, compared against getIdentifier().toString() of each visited component.
   */
  private static final String LOGGER_CMP = "logger";
  private static final String FOREACH_CMP = "foreach";
  private static final String SCATTER_GATHER_CMP = "scatter-gather";
  private static final String SELECT_CMP = "db:select";
  private static final String CHOICE_CMP = "choice";
  private static final String SET_VARIABLE_CMP = "set-variable";
  private static final String SET_PAYLOAD_CMP = "set-payload";
  private static final String TRY_CMP = "try";
  private static final String NOOP_CMP = "noop";

  @Test
  public void visitOnSimpleApplication() {
    final ChainExecutionPathTree tree = CfgTestUtils.testTree();
    final AllExecutionPathsVisitor visitor = new AllExecutionPathsVisitor();
    tree.accept(visitor);

    final List<List<ComponentAst>> possibleExecutions = visitor.getAllPossibleExecutions();
    // Four is 2 × 2: the scatter-gather routes are counted as alternatives, multiplied by the two
    // choice routes.
    assertThat(possibleExecutions, hasSize(4));
    // Reduces components to strings so that whole paths can be compared with List.equals.
    final List<List<String>> identifiers = possibleExecutions.stream()
        .map(l -> l.stream().map(comp -> comp.getIdentifier().toString()).collect(Collectors.toList()))
        .collect(Collectors.toList());

    // The case where the select returns the real value - two scatter gather branches
    assertThat(identifiers, new AnySubCollectionIs(LOGGER_CMP, FOREACH_CMP, LOGGER_CMP, SCATTER_GATHER_CMP, SELECT_CMP, LOGGER_CMP,
                                                   CHOICE_CMP, SET_VARIABLE_CMP, LOGGER_CMP, TRY_CMP, NOOP_CMP));
    assertThat(identifiers, new AnySubCollectionIs(LOGGER_CMP, FOREACH_CMP, LOGGER_CMP, SCATTER_GATHER_CMP, SELECT_CMP, LOGGER_CMP,
                                                   CHOICE_CMP, SET_PAYLOAD_CMP, TRY_CMP, NOOP_CMP));
    // The case where the select returns an error - two scatter gather branches
    assertThat(identifiers, new AnySubCollectionIs(LOGGER_CMP, FOREACH_CMP, LOGGER_CMP, SCATTER_GATHER_CMP, SET_PAYLOAD_CMP,
                                                   LOGGER_CMP, CHOICE_CMP, SET_VARIABLE_CMP, LOGGER_CMP, TRY_CMP, NOOP_CMP));
    assertThat(identifiers, new AnySubCollectionIs(LOGGER_CMP, FOREACH_CMP, LOGGER_CMP, SCATTER_GATHER_CMP, SET_PAYLOAD_CMP,
                                                   LOGGER_CMP, CHOICE_CMP, SET_PAYLOAD_CMP, TRY_CMP, NOOP_CMP));
  }


  private static final class AnySubCollectionIs extends BaseMatcher<List<List<String>>> {

    private final List<String> expected;

    public AnySubCollectionIs(String... expected) {
      this.expected = Arrays.asList(expected);
    }

    @Override
    public boolean matches(Object o) {
      // Unchecked cast: the matcher is only applied to the list-of-lists built above, and any
      // other argument would throw ClassCastException.
      List<List<String>> actual = (List<List<String>>) o;
      // A path matches only when it has the same length and the same order as the expected
      // sequence. A prefix or a reordering does not count.
      return actual.stream().anyMatch(sublist -> sublist.equals(expected));
    }

    @Override
    public void describeTo(Description description) {
      description.appendText("None of the sub collections matches the list " + expected.toString());
    }
  }
}
