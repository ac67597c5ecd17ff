/*
 * Stand-in for the host runtime's type of the same name, written from this library's callers.
 */
package org.mule.runtime.api.util;

import java.util.function.Supplier;

/**
 * A value computed by its supplier on the first {@link #get()}, and kept.
 */
public final class LazyValue<T> {

  private Supplier<T> supplier;
  private T value;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  public synchronized T get() {
    if (supplier != null) {
      value = supplier.get();
      supplier = null;
    }
    return value;
  }
}
