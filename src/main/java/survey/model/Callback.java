/*
 * Declares three hooks: attach with a Context, start and finish.
 */
package survey.model;

import android.content.Context;

public interface Callback
{
   public void onAttach(Context context);
   public void onStart();
   public void onFinish();
}
