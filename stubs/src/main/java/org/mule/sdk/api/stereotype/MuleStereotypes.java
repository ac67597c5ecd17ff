/*
 * Stand-in for the host SDK's type of the same name: only the stereotypes this library reads.
 */
package org.mule.sdk.api.stereotype;

import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

public final class MuleStereotypes {

  public static final StereotypeModel FLOW = new StereotypeModel("FLOW");
  public static final StereotypeModel SUB_FLOW = new StereotypeModel("SUB_FLOW");

  private MuleStereotypes() {}
}
