/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.ast.api;

import java.util.List;
import java.util.stream.Stream;

import org.mule.runtime.api.exception.ErrorTypeRepository;

/**
 * A parsed application: its top-level components and its error types.
 */
public final class ArtifactAst {

  private final List<ComponentAst> topLevelComponents;
  private final ErrorTypeRepository errorTypeRepository;

  public ArtifactAst(List<ComponentAst> topLevelComponents, ErrorTypeRepository errorTypeRepository) {
    this.topLevelComponents = topLevelComponents;
    this.errorTypeRepository = errorTypeRepository;
  }

  public Stream<ComponentAst> topLevelComponentsStream() {
    return topLevelComponents.stream();
  }

  public ErrorTypeRepository getErrorTypeRepository() {
    return errorTypeRepository;
  }
}
