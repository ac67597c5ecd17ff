/*
 * Node for one operation. Only for mule:raise-error does the constructor work out a surely raised
 * error. It reads the raw type parameter, turns it into a namespace and name, and looks that up in
 * the error type repository, so a type the repository does not know leaves the node raising
 * nothing. Walking the node reports the operation, then, when it raises, each on-error of its
 * copied context that could be invoked.
 */
package org.mule.runtime.cfg.internal.node;

import java.util.Optional;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.exception.ErrorTypeRepository;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;
import org.mule.runtime.cfg.internal.node.errorhandling.ErrorHandlingContext;

/**
 * An operation. Only a raise-error surely raises: the error type that its {@code type} names.
 */
public class SimpleOperationNode extends ExecutionPathNode {

  private static final ComponentIdentifier RAISE_ERROR = ComponentIdentifier.builder().namespace("mule").name("raise-error").build();
  private static final String DEFAULT_ERROR_NAMESPACE = "MULE";

  private final ErrorHandlingContext errorHandlingContext;
  private final Optional<ErrorType> raisedError;

  /**
   * @param errorHandlingContext the handlers around the operation now; a copy is kept, as the factory changes it later
   */
  public SimpleOperationNode(ComponentAst componentAst, ErrorHandlingContext errorHandlingContext,
                             ErrorTypeRepository errorTypeRepository) {
    super(componentAst);
    this.errorHandlingContext = new ErrorHandlingContext(errorHandlingContext);
    String errorType = RAISE_ERROR.equals(componentAst.getIdentifier())
        ? componentAst.getParameter("General", "type").getRawValue()
        : null;
    this.raisedError = Optional.ofNullable(errorType).map(SimpleOperationNode::errorIdentifier)
        .flatMap(errorTypeRepository::lookupErrorType);
  }

  private static ComponentIdentifier errorIdentifier(String errorType) {
    // Splits only at the first colon, and both parts are trimmed. For example, " APP : BAD " gives
    // namespace APP and name BAD, while "CONNECTIVITY", with no colon, gets namespace MULE.
    String[] parts = errorType.split(":", 2);
    return parts.length == 2
        ? ComponentIdentifier.builder().namespace(parts[0].trim()).name(parts[1].trim()).build()
        : ComponentIdentifier.builder().namespace(DEFAULT_ERROR_NAMESPACE).name(errorType.trim()).build();
  }

  @Override
  public void accept(ChainExecutionPathTreeVisitor visitor) {
    visitor.visitSimpleOperation(this);
    // Handlers come innermost first, and the list stops after the first matching continue, so
    // propagates that match are each reported before it.
    raisedError.ifPresent(errorType -> errorHandlingContext.handlersThatCouldBeInvoked(errorType)
        .forEach(handler -> visitor.errorHandlerCouldBeInvoked(handler, errorType)));
  }

  @Override
  public Optional<ErrorType> surelyRaisedError() {
    return raisedError;
  }
}
