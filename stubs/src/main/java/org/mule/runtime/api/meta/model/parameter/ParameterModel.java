/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;

import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public final class ParameterModel {

  private final List<StereotypeModel> allowedStereotypes;

  public ParameterModel(List<StereotypeModel> allowedStereotypes) {
    this.allowedStereotypes = allowedStereotypes;
  }

  /**
   * @return the kinds of component that the parameter's value may name
   */
  public List<StereotypeModel> getAllowedStereotypes() {
    return allowedStereotypes;
  }
}
