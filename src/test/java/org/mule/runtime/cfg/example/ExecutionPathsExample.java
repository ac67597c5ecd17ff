/*
 * Command-line tour of the tree API. It reads the application XML, finds the first top-level
 * component whose id equals the flow argument, builds its tree with the factory, then uses the
 * tree three ways in turn. An AllExecutionPathsVisitor collects the paths, printed as identifiers
 * joined by arrows. An anonymous visitor on the base class prints interrupted chains and on-errors
 * that could be invoked. With a third argument, the three path queries are answered for the
 * component whose identifier prints as that argument.
 */
package org.mule.runtime.cfg.example;

import static java.util.stream.Collectors.joining;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Predicate;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.xml.ArtifactXmlReader;
import org.mule.runtime.cfg.api.BaseChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeFactory;
import org.mule.runtime.cfg.visitors.AllExecutionPathsVisitor;

/**
 * Prints the execution paths of one flow of an application file, the chains an error interrupts, the on-errors that could
 * be invoked and, given a component such as {@code db:select}, whether the paths contain it.
 * <p>
 * Arguments: {@code APP.xml FLOW [COMPONENT]}.
 */
public final class ExecutionPathsExample {

  public static void main(String[] args) throws IOException {
    // Exits with status 2 when arguments are missing, and with status 1 when the flow is not
    // found.
    if (args.length < 2) {
      System.err.println("Usage: ExecutionPathsExample APP.xml FLOW [COMPONENT]");
      System.exit(2);
    }
    ArtifactAst application;
    // The host's part: it parses the application and hands it over.
    try (InputStream in = new FileInputStream(args[0])) {
      application = ArtifactXmlReader.read(in);
    }
    // Components without an id never match.
    Optional<ComponentAst> flow = application.topLevelComponentsStream()
        .filter(component -> component.getComponentId().map(args[1]::equals).orElse(false))
        .findFirst();
    if (!flow.isPresent()) {
      System.err.println("No flow named '" + args[1] + "' in " + args[0]);
      System.exit(1);
    }
    ChainExecutionPathTree tree = new ChainExecutionPathTreeFactory(application).generateFor(flow.get());

    AllExecutionPathsVisitor paths = new AllExecutionPathsVisitor();
    tree.accept(paths);
    System.out.println("Paths:");
    paths.getAllPossibleExecutions().forEach(path -> System.out.println("  " + path.stream()
        .map(component -> component.getIdentifier().toString())
        .collect(joining(" -> "))));

    System.out.println("Errors:");
    // The base class answers true everywhere, so this walk enters every scope, route and on-error,
    // and reports errors from all of them.
    tree.accept(new BaseChainExecutionPathTreeVisitor() {

      @Override
      public void chainInterruptedWithError(ChainExecutionPathTree chain) {
        System.out.println("  chain interrupted with an error: " + chain.getComponentAst().getLocation().getLocation());
      }

      @Override
      public void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType) {
        System.out.println("  could be invoked: " + errorHandler.getComponentAst().getLocation().getLocation() + " for "
            + errorType);
      }
    });

    if (args.length > 2) {
      // Compares against the identifier's toString, so the argument must be written in that form,
      // such as db:select.
      Predicate<ChainExecutionPathTree> isComponent =
          node -> args[2].equals(node.getComponentAst().getIdentifier().toString());
      System.out.println("Any path contains " + args[2] + ": " + tree.anyExecutionPathContains(isComponent));
      // Uses each node's own rules: a router needs every route to contain the component, and an
      // owned error handler is never counted as part of every path.
      System.out.println("All paths contain " + args[2] + ": " + tree.allExecutionPathsContain(isComponent));
      System.out.println("No path contains " + args[2] + ": " + tree.noneExecutionPathsContains(isComponent));
    }
  }
}
