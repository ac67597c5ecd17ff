/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.ast.api;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;

/**
 * One component of a parsed application, with its parameters and its nested components.
 */
public final class ComponentAst {

  /**
   * The group of every parameter here.
   */
  public static final String GENERAL_GROUP = "General";

  private final ComponentIdentifier identifier;
  private final ComponentType componentType;
  private final ComponentLocation location;
  private final Map<String, ComponentParameterAst> parameters;
  private final List<ComponentAst> children;

  public ComponentAst(ComponentIdentifier identifier, ComponentType componentType, ComponentLocation location,
                      Map<String, ComponentParameterAst> parameters, List<ComponentAst> children) {
    this.identifier = identifier;
    this.componentType = componentType;
    this.location = location;
    this.parameters = parameters;
    this.children = Collections.unmodifiableList(children);
  }

  public ComponentIdentifier getIdentifier() {
    return identifier;
  }

  public ComponentType getComponentType() {
    return componentType;
  }

  public ComponentLocation getLocation() {
    return location;
  }

  public List<ComponentAst> directChildren() {
    return children;
  }

  public Stream<ComponentAst> directChildrenStream() {
    return children.stream();
  }

  /**
   * @return the parameter; one with a null value when the component does not set it, null for another group
   */
  public ComponentParameterAst getParameter(String groupName, String parameterName) {
    if (!GENERAL_GROUP.equals(groupName)) {
      return null;
    }
    return parameters.getOrDefault(parameterName,
                                   new ComponentParameterAst(null, new ParameterModel(Collections.emptyList())));
  }

  public Collection<ComponentParameterAst> getParameters() {
    return parameters.values();
  }

  /**
   * @return the component's {@code name}, if it has one
   */
  public Optional<String> getComponentId() {
    return Optional.ofNullable(getParameter(GENERAL_GROUP, "name").getRawValue());
  }
}
