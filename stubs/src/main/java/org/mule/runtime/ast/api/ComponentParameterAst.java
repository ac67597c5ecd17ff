/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.ast.api;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;

/**
 * A parameter of a component, as written in the application.
 */
public final class ComponentParameterAst {

  private final String rawValue;
  private final ParameterModel model;

  public ComponentParameterAst(String rawValue, ParameterModel model) {
    this.rawValue = rawValue;
    this.model = model;
  }

  /**
   * @return the value on the right; expressions are not evaluated here
   */
  public Either<String, Object> getValue() {
    return Either.right(rawValue);
  }

  public String getRawValue() {
    return rawValue;
  }

  public ParameterModel getModel() {
    return model;
  }
}
