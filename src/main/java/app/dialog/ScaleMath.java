/*
 * Integer helpers for resizing: one fits an image's longer side to a target size while keeping its
 * shape, the other takes a rounded percentage.
 */
package app.dialog;

public class ScaleMath {

  public static class Dimensions {
    public int width;
    public int height;

    public Dimensions(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /**
   * desiredWidth sets the longer side: 1600 by 1200 with 800 gives 800 by 600, 1200 by 1600 gives
   * 600 by 800, and a square gives 800 by 800. Integer division truncates the shorter side.
   */
  public static Dimensions scaleDimensions(int currWidth, int currHeight, int desiredWidth) {
    int resultHeight;
    int resultWidth;
    if (currWidth > currHeight) {
      resultWidth = desiredWidth;
      resultHeight = (resultWidth * currHeight / currWidth);
    } else if (currHeight > currWidth) {
      resultHeight = desiredWidth;
      resultWidth = (resultHeight * currWidth / currHeight);
    } else {
      resultWidth = desiredWidth;
      resultHeight = desiredWidth;
    }
    return new Dimensions(resultWidth, resultHeight);
  }

  public static int percentOf(int value, int percent) {

    float v = value / 100f * percent;
    int intValue = Math.round(v);

    // Keeps the rounded value when (value - rounded) / 2 is even and otherwise floors. For 15
    // percent of 50, v is 7.5 and rounds to 8; (50 - 8) / 2 = 21 is odd, so the result is 7.
    if (((value - intValue) / 2 & 1) == 0) {
      return intValue;
    } else {
      return (int) Math.floor(v);
    }
  }
}
