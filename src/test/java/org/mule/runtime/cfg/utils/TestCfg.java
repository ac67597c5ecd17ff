/*
 * Loads a test application from the classpath root and keeps one tree factory for it, so every
 * tree requested from one TestCfg comes from the same factory. getCfgForFlow picks the first
 * top-level component whose id equals the given name.
 */
package org.mule.runtime.cfg.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.xml.ArtifactXmlReader;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeFactory;

/**
 * A test application read from the classpath, and one factory for the trees of its flows.
 */
public class TestCfg {

  private final ArtifactAst application;
  private final ChainExecutionPathTreeFactory factory;

  public TestCfg(String resource) {
    // The leading slash makes getResourceAsStream resolve the name from the classpath root rather
    // than from this class's package.
    try (InputStream in = TestCfg.class.getResourceAsStream("/" + resource)) {
      this.application = ArtifactXmlReader.read(in);
    } catch (IOException e) {
      // Wrapped as unchecked so the constructor needs no throws clause.
      throw new UncheckedIOException(e);
    }
    this.factory = new ChainExecutionPathTreeFactory(application);
  }

  public ChainExecutionPathTree getCfgForFlow(String flowName) {
    return factory.generateFor(application.topLevelComponentsStream()
        .filter(component -> component.getComponentId().map(flowName::equals).orElse(false))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No flow " + flowName)));
  }
}
