/*
 * Builds an execution-path tree from a Mule component AST by recursing on each component's type,
 * choosing a node builder for operations, sources, chains, routers, scopes and error handlers. An
 * ErrorHandlingContext is passed down the recursion and used like a stack: a chain's own error
 * handler is pushed before the chain's children are built and popped after them, so nodes inside
 * the chain see the handlers that wrap it. Flow references are looked up among the artifact's
 * top-level components by id and built lazily, without their sources. Trees from the public entry
 * point and from lazily built referenced flows share one cache keyed by component location.
 */
package org.mule.runtime.cfg.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.message.error.matcher.ErrorTypeMatcherUtils;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.cfg.internal.node.ChainedExecutionPathNodeBuilder;
import org.mule.runtime.cfg.internal.node.NullNode;
import org.mule.runtime.cfg.internal.node.ReferencedChainNode;
import org.mule.runtime.cfg.internal.node.RouterExecutionPathNodeBuilder;
import org.mule.runtime.cfg.internal.node.ScopeExecutionPathNodeBuilder;
import org.mule.runtime.cfg.internal.node.SimpleOperationNode;
import org.mule.runtime.cfg.internal.node.SourceNode;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlerNode;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlerWrapperNode;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlingContext;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlingExecutionPathNodeBuilder;
import org.mule.sdk.api.stereotype.MuleStereotypes;

/**
 * Responsible of generating a {@link ChainExecutionPathTree} (or subcasses) for a given {@link ComponentAst}. In order to do so,
 * it may require additional information available at an {@link ArtifactAst} level (the entire Mule application).
 *
 */
public class ChainExecutionPathTreeFactory {

  /**
   * Compared against the identifier name only, so any operation named flow-ref is treated as a
   * flow reference whatever its namespace.
   */
  private static final String FLOW_REF = "flow-ref";
  private static final String BATCH_NAMESPACE = "batch";
  /**
   * Checked before the general batch-namespace rule, because that rule would otherwise also match
   * on-complete and build it as a plain chain instead of a scope.
   */
  private static final ComponentIdentifier BATCH_ON_COMPLETE =
      ComponentIdentifier.builder().namespace(BATCH_NAMESPACE).name("on-complete").build();
  private static final String MUNIT_NAMESPACE = "munit";
  private static final ComponentIdentifier MUNIT_TEST_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("test").build();

  private static final ComponentIdentifier MUNIT_BEHAVIOR_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("behavior").build();

  private static final ComponentIdentifier MUNIT_EXECUTION_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("execution").build();

  private static final ComponentIdentifier MUNIT_VALIDATION_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("validation").build();

  private static final ComponentIdentifier MUNIT_BEFORE_SUITE_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("before-suite").build();

  private static final ComponentIdentifier MUNIT_BEFORE_TEST_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("before-test").build();

  private static final ComponentIdentifier MUNIT_AFTER_SUITE_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("after-suite").build();

  private static final ComponentIdentifier MUNIT_AFTER_TEST_IDENTIFIER =
      ComponentIdentifier.builder().namespace(MUNIT_NAMESPACE).name("after-test").build();

  /**
   * Holds the eight MUnit identifiers whose components are flattened into plain chains; membership
   * relies on ComponentIdentifier equality of namespace and name.
   */
  private static final Set<ComponentIdentifier> MUNIT_CHAINS = new HashSet<>();
  static {
    MUNIT_CHAINS.add(MUNIT_TEST_IDENTIFIER);
    MUNIT_CHAINS.add(MUNIT_BEHAVIOR_IDENTIFIER);
    MUNIT_CHAINS.add(MUNIT_EXECUTION_IDENTIFIER);
    MUNIT_CHAINS.add(MUNIT_VALIDATION_IDENTIFIER);
    MUNIT_CHAINS.add(MUNIT_BEFORE_SUITE_IDENTIFIER);
    MUNIT_CHAINS.add(MUNIT_BEFORE_TEST_IDENTIFIER);
    MUNIT_CHAINS.add(MUNIT_AFTER_SUITE_IDENTIFIER);
    MUNIT_CHAINS.add(MUNIT_AFTER_TEST_IDENTIFIER);
  }

  /**
   * Represents all possible errors from an operation
   */
  private static final String ANY_POSSIBLE_ERROR = "MULE:ANY";

  /**
   * Used to resolve flow-ref and error-handler ref targets among top-level components and to
   * supply the error type repository for matchers and operation nodes.
   */
  private final ArtifactAst application;

  /**
   * Keyed only by the location string, so whichever entry point builds a location first decides
   * the tree that both entry points return for it later, whatever the error context or source
   * setting used then.
   */
  private final Map<String, ChainExecutionPathTree> cachedTrees = new HashMap<>();

  public ChainExecutionPathTreeFactory(ArtifactAst application) {
    this.application = application;
  }

  /**
   * Starts each tree with a new, empty ErrorHandlingContext and includes sources; a second call
   * for the same location returns the cached tree without rebuilding it.
   */
  public ChainExecutionPathTree generateFor(ComponentAst chainComponentAst) {
    return cachedTrees.computeIfAbsent(chainComponentAst.getLocation().getLocation(),
                                       (loc) -> recursiveGenerateFor(chainComponentAst, new ErrorHandlingContext()));
  }

  /**
   * Used for flow-ref targets, so the referenced flow's source is left out of the path and the
   * caller's error handlers stay in scope.
   */
  private ChainExecutionPathTree generateForWithoutFlows(ComponentAst chainComponentAst,
                                                         ErrorHandlingContext errorHandlers) {
    return cachedTrees.computeIfAbsent(chainComponentAst.getLocation().getLocation(),
                                       (loc) -> recursiveGenerateFor(chainComponentAst, errorHandlers, false));
  }

  private ChainExecutionPathTree recursiveGenerateFor(ComponentAst chainComponentAst,
                                                      ErrorHandlingContext errorHandlers) {
    return recursiveGenerateFor(chainComponentAst, errorHandlers, true);
  }

  /**
   * Dispatches on the component type; any type, or UNKNOWN identifier, that matches none of the
   * branches below falls out of the switch and throws IllegalStateException.
   */
  private ChainExecutionPathTree recursiveGenerateFor(ComponentAst chainComponentAst,
                                                      ErrorHandlingContext errorHandlers,
                                                      boolean includeSources) {
    ComponentIdentifier identifier = chainComponentAst.getIdentifier();
    switch (chainComponentAst.getComponentType()) {
      case OPERATION:
        return getOperationNode(chainComponentAst, errorHandlers);
      case SOURCE:
        return includeSources ? new SourceNode(chainComponentAst) : NullNode.getInstance();
      case FLOW:
      case SUB_FLOW:
      case CHAIN:
      case ROUTE:
        return getNestedChainFrom(chainComponentAst, errorHandlers, includeSources);
      case ROUTER:
        return createRouter(chainComponentAst, errorHandlers);
      // MUnit scopes such as munit:behavior are built as plain nested chains, while every other
      // scope gets a scope node wrapping its chain.
      case SCOPE:
        return isMunitChain(identifier)
            ? getNestedChainFrom(chainComponentAst, errorHandlers, includeSources)
            : createScope(chainComponentAst, errorHandlers);
      case ERROR_HANDLER:
        return createCompleteErrorHandler(chainComponentAst, errorHandlers);
      case ON_ERROR:
        return processErrorHandler(chainComponentAst, errorHandlers);
      case UNKNOWN:
        if (identifier.equals(BATCH_ON_COMPLETE)) {
          // Special case for batch scopes
          return createScope(chainComponentAst, errorHandlers);
        }
        if (identifier.getNamespace().equals(BATCH_NAMESPACE)) {
          // Most of other batch components are implemented as parametrized scopes themselves
          return getNestedChainFrom(chainComponentAst, errorHandlers, includeSources);
        }
        // The test identifier is also in MUNIT_CHAINS, so it must be tested first to reach
        // munitTestChain instead of the generic nested chain.
        if (identifier.equals(MUNIT_TEST_IDENTIFIER)) {
          return munitTestChain(chainComponentAst, errorHandlers);
        }
        if (isMunitChain(identifier)) {
          return getNestedChainFrom(chainComponentAst, errorHandlers, includeSources);
        }
    }
    throw new IllegalStateException(String.format(
                                                  "ComponentType of ComponentAST is not currently handled by the factory. Component: %s. Location: %s",
                                                  chainComponentAst.getIdentifier().getName(),
                                                  chainComponentAst.getLocation().getLocation()));
  }

  /**
   * If the handler has a ref to a top-level element with that id, that element's children are
   * used; otherwise its own. Example: children [propagate A, continue B] become [B, A] before each
   * is built and pushed onto the context.
   */
  private ErrorHandlerWrapperNode createCompleteErrorHandler(ComponentAst chainComponentAst,
                                                             ErrorHandlingContext errorHandlers) {

    List<ChainExecutionPathTree> handlers = getReferencedErrorHandler(chainComponentAst)
        .orElse(chainComponentAst)
        .directChildren().stream()
        .collect(Collectors.collectingAndThen(Collectors.toList(), l -> {
          // handlers are processed in reverse declaration order
          Collections.reverse(l);
          return l;
        }))
        .stream()
        .map(child -> recursiveGenerateFor(child, errorHandlers))
        .collect(Collectors.toList());

    // Pushing here is what lets operations in the owning chain see these handlers;
    // getNestedChainFrom pops them once its children are built.
    errorHandlers.addHandlers(handlers);
    return new ErrorHandlerWrapperNode(chainComponentAst, handlers);
  }

  /**
   * Returns empty when the ref parameter is absent or its value is not a String, or when no
   * top-level component has that id.
   */
  private Optional<ComponentAst> getReferencedErrorHandler(ComponentAst referentErrorHandler) {
    ComponentParameterAst errorHandlerRef = referentErrorHandler.getParameter("General", "ref");
    if (errorHandlerRef != null && errorHandlerRef.getValue().getRight() instanceof String) {
      String errorHandlerName = (String) errorHandlerRef.getValue().getRight();
      return getTopLevelElementWithName(errorHandlerName);
    } else {
      return Optional.empty();
    }
  }

  private ErrorHandlerNode processErrorHandler(ComponentAst chainComponentAst, ErrorHandlingContext errorHandlers) {
    // A missing type expression falls back to MULE:ANY, so the matcher accepts every error.
    String errorExpression = chainComponentAst.getParameter("General", "type").getRawValue();

    if (errorExpression == null) {
      errorExpression = ANY_POSSIBLE_ERROR;
    }

    // The handler's own chain is built without sources and with the current context, so any inner
    // error handler it owns is pushed and popped around it.
    final ErrorHandlerNode errHandler =
        new ErrorHandlingExecutionPathNodeBuilder(chainComponentAst)
            .setChild(getNestedChainFrom(chainComponentAst, errorHandlers, false))
            .setErrorMatcher(ErrorTypeMatcherUtils.createErrorTypeMatcher(application.getErrorTypeRepository(),
                                                                          errorExpression))
            .build();

    // Only on-error-propagate and on-error-continue are accepted; any other name throws, after the
    // node has already been built.
    if (!"on-error-propagate".equals(chainComponentAst.getIdentifier().getName())
        && !"on-error-continue".equals(chainComponentAst.getIdentifier().getName())) {
      throw new IllegalStateException("Identifier type not supported: " + chainComponentAst.getIdentifier().getName());
    }

    return errHandler;
  }

  private ChainExecutionPathTree getNestedChainFrom(ComponentAst chainComponentAst,
                                                    ErrorHandlingContext errorHandlers,
                                                    boolean includeSources) {
    // Copied into a mutable list because getErrorHandler removes a trailing error handler, which
    // must not then be built again as an ordinary child.
    List<ComponentAst> children = new ArrayList<>(chainComponentAst.directChildren());
    ChainedExecutionPathNodeBuilder builder = new ChainedExecutionPathNodeBuilder(chainComponentAst);
    // The error handler is built before the children so its handlers are already on the context
    // while the children are generated.
    Optional<ComponentAst> ownedErrorHandler = getErrorHandler(children);
    ownedErrorHandler
        .map(err -> recursiveGenerateFor(err, errorHandlers))
        .ifPresent(errHandler -> builder.addOwnedErrorHandler((ErrorHandlerWrapperNode) errHandler));

    children
        .forEach(child -> builder.addChild(recursiveGenerateFor(child, errorHandlers, includeSources)));

    // Remove error handlers after their usage.
    // After processing all children, derive their on-error-x elements and pop them
    // Error handler scope is only to its nested parts not after. Example
    // <flow name="good1">
    // <source/>
    // <logger message="Hola"/>
    // <scatter-gather>
    // <error-handler>
    // <on-error-propagate type=">>CUSTOM_ERROR<<">
    // <logger message="oh!"/>
    // </on-error-propagate>
    // </error-handler>
    // <route>
    // <raise-error type="CUSTOM_ERROR"/>
    // </route>
    // <route>
    // <raise-error type="CUSTOM_ERROR"/>
    // </route>
    // </scatter-gather>
    // <error-handler>
    // <on-error-propagate type=">>ANOTHER_ERROR<<">
    // <logger message="oh!"/>
    // </on-error-propagate>
    // </error-handler>
    // <logger message="Not Hola"/>
    // </flow>

    ownedErrorHandler
        .ifPresent(err -> errorHandlers.removeLastHandlers(err.directChildren().size()));

    // A null from the builder is reported as an empty route, scope or flow.
    ChainExecutionPathTree node = builder.build();
    if (node == null) {
      throw new RuntimeException("empty route/scope/flow");
    }

    return node;
  }

  /**
   * Only the last child is checked; if it is an error handler it is removed from the list and
   * returned, so an error handler elsewhere stays an ordinary child.
   */
  private Optional<ComponentAst> getErrorHandler(List<ComponentAst> children) {
    if (children.isEmpty()) {
      return Optional.empty();
    }
    return children
        .get(children.size() - 1)
        .getComponentType()
        .equals(TypedComponentIdentifier.ComponentType.ERROR_HANDLER)
            ? Optional.of(children.remove(children.size() - 1))
            : Optional.empty();
  }

  /**
   * Components without an id are skipped; if several share the name, the first in stream order is
   * returned.
   */
  private Optional<ComponentAst> getTopLevelElementWithName(String name) {
    return application.topLevelComponentsStream()
        .filter(ast -> ast.getComponentId()
            .map(id -> id.equals(name))
            .orElse(false))
        .findFirst();
  }

  /**
   * A flow-ref whose target cannot be resolved, and any other non-batch operation, becomes a
   * SimpleOperationNode that holds the current context.
   */
  private ChainExecutionPathTree getOperationNode(ComponentAst chainComponentAst, ErrorHandlingContext errorHandlers) {
    if (chainComponentAst.getIdentifier().getName().equals(FLOW_REF)) {
      // first parameter of `flow-ref` must be the stereotype model `FLOW` or 'SUB_FLOW'
      Optional<ComponentParameterAst> parameter = chainComponentAst.getParameters()
          .stream()
          .filter(param -> param.getModel().getAllowedStereotypes()
              .stream()
              .anyMatch(stereotypeModel -> stereotypeModel.isAssignableTo(MuleStereotypes.FLOW)
                  || stereotypeModel.isAssignableTo(MuleStereotypes.SUB_FLOW)))
          .findFirst();
      // The target flow's name is the raw value of the first parameter whose allowed stereotypes
      // are assignable to FLOW or SUB_FLOW; if there is no such parameter, the result is empty.
      Optional<ComponentAst> flowComponent = parameter.flatMap(param -> getTopLevelElementWithName(param.getRawValue()));
      if (flowComponent.isPresent()) {
        // A new context derived from the current one is captured here, because the referenced flow
        // is built later, when the LazyValue is first read, not at this point.
        ErrorHandlingContext errorHandlingContext = new ErrorHandlingContext(errorHandlers);
        return new ReferencedChainNode(chainComponentAst, new LazyValue<>(() -> generateForWithoutFlows(flowComponent.get(),
                                                                                                        errorHandlingContext)));
      }
    } else if (chainComponentAst.getIdentifier().getNamespace().equals(BATCH_NAMESPACE)) {
      // Most of other batch components are implemented as parametrized scopes themselves
      return createScope(chainComponentAst, errorHandlers);
    }
    return new SimpleOperationNode(chainComponentAst, errorHandlers, application.getErrorTypeRepository());
  }

  /**
   * The inner chain gets a new context derived from the outer one, while the scope node itself
   * keeps the outer context.
   */
  private ChainExecutionPathTree createScope(ComponentAst chainComponentAst, ErrorHandlingContext errorHandlers) {
    return new ScopeExecutionPathNodeBuilder(chainComponentAst)
        .withChild(getNestedChainFrom(chainComponentAst, new ErrorHandlingContext(errorHandlers), false))
        .withErrorHandlerContext(errorHandlers)
        .build();
  }

  /**
   * Each direct child becomes one route, in declaration order, and each route is generated with
   * its own new context derived from the enclosing one rather than the shared instance.
   */
  private ChainExecutionPathTree createRouter(ComponentAst chainComponentAst, ErrorHandlingContext errorHandlers) {
    RouterExecutionPathNodeBuilder router = new RouterExecutionPathNodeBuilder(chainComponentAst);

    chainComponentAst.directChildren()
        .forEach(routeChild -> router
            .withRoute(recursiveGenerateFor(routeChild, new ErrorHandlingContext(errorHandlers))));

    return router
        .withErrorHandlerContext(errorHandlers)
        .build();
  }

  /**
   * Unlike getNestedChainFrom, no trailing error handler is split off and no null check is made;
   * every child, sources included, is added in order.
   */
  private ChainExecutionPathTree munitTestChain(ComponentAst chainComponentAst, ErrorHandlingContext errorHandlers) {
    ChainedExecutionPathNodeBuilder builder = new ChainedExecutionPathNodeBuilder(chainComponentAst);
    chainComponentAst.directChildrenStream()
        .map(child -> recursiveGenerateFor(child, errorHandlers))
        .forEach(builder::addChild);
    return builder.build();
  }

  /**
   * True for the eight MUnit identifiers in MUNIT_CHAINS, including munit:test itself.
   */
  private static boolean isMunitChain(ComponentIdentifier identifier) {
    return MUNIT_CHAINS.contains(identifier);
  }
}
