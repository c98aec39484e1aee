/*
 * Supplies int values through the abstract getValue. The public DEFAULT instance holds no state
 * and forwards each call to the private SHARED instance, which draws from the Kotlin default
 * platform random with nextInt. Callers can use DEFAULT or getInstance and reach the same source.
 */
package app.random;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class Generator {

  public static final Default DEFAULT = new Default(null);

  public static final class Default extends Generator implements Serializable {
    private Default() {

    }

    // Marker constructor used to create the shared default instance.
    public Default(DefaultConstructorMarker marker) {
      this();
    }

    // Delegates to the shared platform generator.
    @Override
    public int getValue() {
      return Generator.getInstance().getValue();
    }

  }

  public static final Generator getInstance() {
      return SHARED;
    }
  public abstract int getValue();
  
  /**
   * Initialized after DEFAULT, which is harmless because Default reads SHARED only when getValue
   * runs, not during construction.
   */
  private static final Generator SHARED = new Generator() {
    private final kotlin.random.Random random = PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();

    @Override
    public int getValue() {
      return random.nextInt();
    }
  };

}
