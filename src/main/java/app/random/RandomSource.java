package app.random;

import runtime.KioskHelper;

import java.util.Random;

public final class RandomSource extends RandomBase {
  @Override
  public final Random getRandom() {
    Object ls = this.randomStorage.get();
    KioskHelper.checkNotNull(ls, "implStorage.get()");
    return (Random)ls;
  }

  private final Storage randomStorage = new Storage();
}
