/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.component;

import java.util.Objects;

/**
 * The namespace and name of a component, such as {@code db:select}.
 */
public final class ComponentIdentifier {

  /**
   * The namespace of the core components, left out of {@link #toString()}.
   */
  public static final String CORE_NAMESPACE = "mule";

  private final String namespace;
  private final String name;

  private ComponentIdentifier(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ComponentIdentifier)) {
      return false;
    }
    ComponentIdentifier other = (ComponentIdentifier) o;
    return namespace.equals(other.namespace) && name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, name);
  }

  /**
   * @return the bare name for a core component, else {@code namespace:name}.
   */
  @Override
  public String toString() {
    return CORE_NAMESPACE.equals(namespace) ? name : namespace + ":" + name;
  }

  public static final class Builder {

    private String namespace;
    private String name;

    public Builder namespace(String namespace) {
      this.namespace = namespace;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public ComponentIdentifier build() {
      return new ComponentIdentifier(Objects.requireNonNull(namespace), Objects.requireNonNull(name));
    }
  }
}
