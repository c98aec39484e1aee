package app.random;

import java.util.Random;

/**
 * Holds one Random per thread for RandomSource.
 */
final class Storage extends ThreadLocal<Random> {
  @Override
  protected Random initialValue() {
    return new Random();
  }
}
