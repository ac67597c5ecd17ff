/*
 * Stand-in for the host runtime's type of the same name: only the right side, which this library reads.
 */
package org.mule.runtime.api.functional;

public final class Either<L, R> {

  private final R right;

  private Either(R right) {
    this.right = right;
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(value);
  }

  public R getRight() {
    return right;
  }
}
