/*
 * Caches the visible window size and a coarse screen size class, measured once from an Activity
 * and read statically afterwards. Until measureWindow succeeds, the width and height getters query
 * the default display directly. getSizeClass lets resource flags override the class computed from
 * the physical diagonal, and the label map turns a class into "small" or "large".
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import app.res.BoolIds;
import app.res.DrawableIds;
import app.res.StringIds;

public class DeviceScreen {
  /**
   * Becomes true only after measureWindow has read a frame. From then on, measureWindow returns at
   * once, so neither the size nor the size class is computed again.
   */
  private static boolean metricsReady = false;
  private static int screenWidth;
  private static int screenHeight;

  public enum ScreenSizeClass {
    Unknown, Small, Large
  }

  private static ScreenSizeClass sizeClass = ScreenSizeClass.Unknown;
  private static Map<ScreenSizeClass, String> sizeLabels = new HashMap<ScreenSizeClass, String>();

  static {
    sizeLabels.put(ScreenSizeClass.Unknown, "small");
    sizeLabels.put(ScreenSizeClass.Small, "small");
    sizeLabels.put(ScreenSizeClass.Large, "large");
  }

  /**
   * Full default display width from the deprecated Display.getWidth, used only until measureWindow
   * has cached the window size.
   */
  private static int readDisplayWidth(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    return wm.getDefaultDisplay().getWidth();
  }

  @SuppressWarnings("deprecation")
  private static int readDisplayWidthFallback(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    return wm.getDefaultDisplay().getWidth();
  }

  /**
   * getScreenWidth and getCachedWidth return the same values: the cached visible-frame width once
   * it is measured, otherwise the display width.
   */
  public static int getScreenWidth(Context context) {
    if (metricsReady == false)
      return readDisplayWidth(context);
    return screenWidth;
  }

  public static int getCachedWidth(Context context) {
    if (metricsReady == false)
      return readDisplayWidthFallback(context);
    return screenWidth;
  }

  public static void measureWindow(Activity activity) {
    if (metricsReady) {
      return;
    }
    // Runs before measuring, so the size class is set even when reading the frame fails.
    detectSizeClass(activity);
    try {
      Rect frame = new Rect();
      // The visible display frame leaves out the area covered by system decorations, so it can be
      // smaller than the full display.
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
      screenWidth = frame.width();
      screenHeight = frame.height();
      metricsReady = true;
    } catch (Exception e) {
      metricsReady = false;
    } catch (Throwable e) {
      metricsReady = false;
    }
  }

  /**
   * Height minus the intrinsic height of the statusBar drawable. If that drawable can't be loaded,
   * nothing is subtracted.
   */
  public static int getContentHeight(Context context) {
    int screenHeight = metricsReady ? DeviceScreen.screenHeight
        : ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    int statusBarHeight = 0;
    try {
      Drawable statusBarDrawable = context.getResources().getDrawable(DrawableIds.statusBar);
      statusBarHeight = statusBarDrawable.getIntrinsicHeight();
    } catch (Exception e) {
    }
    return screenHeight - statusBarHeight;
  }

  private static void detectSizeClass(Context context) {

    try {
      if (context == null) {
        sizeClass = ScreenSizeClass.Unknown;
        return;
      }
      /*
       * Device is Large if its diagonal is at least 7 inches.
       */
      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      // Pixels divided by dots per inch give inches per side. For example, 1280 by 800 pixels at
      // 160 dpi is 8 by 5 inches, a diagonal of about 9.4, so Large; 720 by 1280 at 320 dpi gives
      // about 4.6, so Small.
      double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
      double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
      double screenInches = Math.sqrt(x + y);
      if (screenInches >= 7) {
        sizeClass = ScreenSizeClass.Large;
      } else {
        sizeClass = ScreenSizeClass.Small;
      }

    } catch (Exception e) {
      sizeClass = ScreenSizeClass.Unknown;
    } catch (Throwable e) {
      sizeClass = ScreenSizeClass.Unknown;
    }

  }

  /**
   * Checks in order: the largeScreen bool resource, then the screenSize string equal to "large",
   * then the class detected by measureWindow, with Unknown read as Small. A null context gives
   * Small.
   */
  public static ScreenSizeClass getSizeClass(Context context) {
    if (context == null)
      return ScreenSizeClass.Small;
    ScreenSizeClass clsSize = ScreenSizeClass.Small;
    if (context.getResources().getBoolean(BoolIds.largeScreen)) {
      clsSize = ScreenSizeClass.Large;
    } else if (context.getString(StringIds.screenSize).compareTo("large") == 0) {
      clsSize = ScreenSizeClass.Large;
    } else {
      if (sizeClass == ScreenSizeClass.Unknown)
        clsSize = ScreenSizeClass.Small;
      else
        clsSize = sizeClass;
    }
    return clsSize;
  }

  public static String getLabel(ScreenSizeClass sizeClass) {
    return sizeLabels.get(sizeClass);
  }

  public static String getSizeLabel(Context context) {
    ScreenSizeClass sizeClass = getSizeClass(context);
    return sizeLabels.get(sizeClass);
  }
}
