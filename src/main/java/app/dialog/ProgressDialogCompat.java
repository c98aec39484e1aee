/*
 * A ProgressDialog built only through create, which picks the themed constructor when DialogUtils
 * reports a material theme, and which hides the numeric progress text in onCreate.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProgressDialogCompat extends ProgressDialog {

  private ProgressDialogCompat(Context context) {
    super(context);
  }

  private ProgressDialogCompat(Context context, int theme) {
    super(context, theme);
  }

  public static ProgressDialogCompat create(Context context) {
    ProgressDialogCompat result;
    if (DialogUtils.isMaterialTheme())
      result = new ProgressDialogCompat(context, DialogUtils.getDialogTheme());
    else
      result = new ProgressDialogCompat(context);
    return result;
  }

  /**
   * Hides the progress number text
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      Method setTextUtils = TextView.class.getMethod("setVisibility", int.class);
      // Searches the fields of ProgressDialog, the direct superclass, for the mProgressNumber view
      // after super.onCreate has run, then calls setVisibility(View.GONE) on it through
      // reflection. Any failure, such as a missing field or a null view, is ignored and the text
      // stays visible.
      Class cls = getClass().getSuperclass();
      Field[] fields = cls.getDeclaredFields();
      for (Field field : fields) {
        if (field.getName().equalsIgnoreCase("mProgressNumber")) {
          field.setAccessible(true);
          TextView progressNumber = (TextView) field.get(this);
          setTextUtils.invoke(progressNumber, View.GONE);
        }
      }
    } catch (Exception ignored) {
    }
  }
}
