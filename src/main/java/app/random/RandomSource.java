/*
 * Gives the Kotlin AbstractPlatformRandom base its java.util.Random by reading it from a Storage
 * field; getImpl throws Kotlin's null-check exception if the storage yields null.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;

public final class RandomSource extends AbstractPlatformRandom {
  @Override
  public final Random getImpl() {
    Object ls = this.randomStorage.get();
    Intrinsics.checkNotNullExpressionValue(ls, "implStorage.get()");
    return (Random)ls;
  }

  private final Storage randomStorage = new Storage();
}
