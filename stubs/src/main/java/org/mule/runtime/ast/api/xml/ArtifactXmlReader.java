/*
 * Stand-in for the host runtime's application parser: turns an application XML file into the ArtifactAst that the
 * host hands to this library. Written from this library's callers; the host's own models are not here.
 */
package org.mule.runtime.ast.api.xml;

import static java.util.Collections.emptyList;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ERROR_HANDLER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.FLOW;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ON_ERROR;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.OPERATION;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SCOPE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SOURCE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SUB_FLOW;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.UNKNOWN;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.ErrorTypeRepository;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.sdk.api.stereotype.MuleStereotypes;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads an application: the root element's element children are its top-level components. An element {@code ns:name}
 * is the component {@code name} of namespace {@code ns} ({@code mule} without a prefix), and each attribute one of its
 * parameters.
 */
public final class ArtifactXmlReader {

  private static final ParameterModel NO_STEREOTYPES = new ParameterModel(emptyList());
  private static final ParameterModel FLOW_STEREOTYPES =
      new ParameterModel(Arrays.asList(MuleStereotypes.FLOW, MuleStereotypes.SUB_FLOW));

  private final ErrorTypeRepository errorTypeRepository = new ErrorTypeRepository();

  private ArtifactXmlReader() {}

  public static ArtifactAst read(InputStream application) throws IOException {
    Element root;
    try {
      // The factory keeps its defaults, which are not namespace aware, so the namespace is the
      // tag's prefix text and is not resolved to a namespace URI.
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(application).getDocumentElement();
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Not a readable application: " + e.getMessage(), e);
    }
    ArtifactXmlReader reader = new ArtifactXmlReader();
    List<ComponentAst> topLevel = new ArrayList<>();
    for (Element element : childElements(root)) {
      String name = element.hasAttribute("name") ? element.getAttribute("name") : element.getTagName();
      topLevel.add(reader.component(element, name, name));
    }
    return new ArtifactAst(topLevel, reader.errorTypeRepository);
  }

  private ComponentAst component(Element element, String location, String rootContainerName) {
    String[] tag = element.getTagName().split(":", 2);
    ComponentIdentifier identifier = tag.length == 2
        ? ComponentIdentifier.builder().namespace(tag[0]).name(tag[1]).build()
        : ComponentIdentifier.builder().namespace(ComponentIdentifier.CORE_NAMESPACE).name(tag[0]).build();

    Map<String, ComponentParameterAst> parameters = new LinkedHashMap<>();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attribute = (Attr) attributes.item(i);
      // Only the name attribute of a flow-ref gets the flow and sub-flow stereotypes; every other
      // parameter gets none.
      boolean namesFlow = "flow-ref".equals(identifier.getName()) && "name".equals(attribute.getName());
      parameters.put(attribute.getName(), new ComponentParameterAst(attribute.getValue(),
                                                                    namesFlow ? FLOW_STEREOTYPES : NO_STEREOTYPES));
    }

    ComponentType type = typeOf(identifier);
    String errorTypes = element.getAttribute("type");
    if (!errorTypes.isEmpty() && (type == ON_ERROR || "raise-error".equals(identifier.getName()))) {
      Arrays.stream(errorTypes.split(","))
          .forEach(errorType -> errorTypeRepository.addErrorType(ErrorTypeRepository.identifierOf(errorType)));
    }

    List<ComponentAst> children = new ArrayList<>();
    for (Element child : childElements(element)) {
      children.add(component(child, location + "/" + children.size(), rootContainerName));
    }
    return new ComponentAst(identifier, type, new ComponentLocation(location, rootContainerName), parameters, children);
  }

  /**
   * In this stub the type comes from the element name alone, and batch and munit elements are
   * UNKNOWN; the host parser takes each type from the component's extension model.
   */
  private static ComponentType typeOf(ComponentIdentifier identifier) {
    String namespace = identifier.getNamespace();
    if ("batch".equals(namespace) || "munit".equals(namespace)) {
      // no model for these here
      return UNKNOWN;
    }
    switch (identifier.getName()) {
      case "flow":
        return FLOW;
      case "sub-flow":
        return SUB_FLOW;
      case "route":
      case "when":
      case "otherwise":
        return ROUTE;
      case "choice":
      case "scatter-gather":
      case "first-successful":
      case "round-robin":
        return ROUTER;
      case "foreach":
      case "try":
      case "until-successful":
      case "parallel-foreach":
      case "async":
        return SCOPE;
      case "error-handler":
        return ERROR_HANDLER;
      case "on-error-continue":
      case "on-error-propagate":
        return ON_ERROR;
      case "scheduler":
        return SOURCE;
      case "listener":
        return ComponentIdentifier.CORE_NAMESPACE.equals(namespace) ? OPERATION : SOURCE;
      default:
        return OPERATION;
    }
  }

  private static List<Element> childElements(Element parent) {
    List<Element> elements = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        elements.add((Element) node);
      }
    }
    return elements;
  }
}
