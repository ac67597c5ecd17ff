/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.component.location;

/**
 * Where a component stands in the application: {@code flowName/1/3/0}, and the top-level component holding it.
 */
public final class ComponentLocation {

  private final String location;
  private final String rootContainerName;

  public ComponentLocation(String location, String rootContainerName) {
    this.location = location;
    this.rootContainerName = rootContainerName;
  }

  public String getLocation() {
    return location;
  }

  public String getRootContainerName() {
    return rootContainerName;
  }
}
