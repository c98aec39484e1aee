package app.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.res.SurveyController;
import survey.model.SurveySetting;

/**
 * Moves the survey on by itself once a page with a single choice question has been answered, when the
 * survey enables it (EnableAutoNext). The activity starts it on such pages (start), the page asks for the
 * advance when its answer is complete (reset), and the advance happens a moment later, unless the user
 * navigates first (cancel).
 */
public class AutoAdvanceHelper {

	private static final long ADVANCE_DELAY_MILLIS = 500L;

	public interface AutoAdvanceListener {
		void onAdvance();
	}

	private Handler handler;
	private AutoAdvanceListener listener = null;
	private boolean enabled = false;
	private boolean running = false;
	private boolean pending = false;

	private final Runnable advance = new Runnable() {
		@Override
		public void run() {
			pending = false;
			if (enabled && running && listener != null) {
				listener.onAdvance();
			}
		}
	};

	public AutoAdvanceHelper() {
		handler = new Handler(Looper.getMainLooper());
	}

	public static boolean isAllowed(Context context, SurveyController controller) {
		SurveySetting setting = controller.findTheme(SurveySetting.Key.EnableAutoNext);
		if (setting == null) {
			return false;
		}
		return setting.getBooleanValue();
	}

	public void setListener(AutoAdvanceListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			stop();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** The page now shown advances by itself once answered. */
	public void start() {
		cancel();
		running = true;
	}

	/** The page now shown does not advance by itself. */
	public void stop() {
		cancel();
		running = false;
	}

	/** The page has come on screen: a waiting advance counts its delay from now. */
	public void onScreenShown() {
		if (pending) {
			schedule();
		}
	}

	/** The page's answer is complete: advance shortly (again, if an advance was already waiting). */
	public void reset() {
		if (!enabled || !running) {
			return;
		}
		pending = true;
		schedule();
	}

	private void schedule() {
		if (handler == null) {
			return;
		}
		handler.removeCallbacks(advance);
		handler.postDelayed(advance, ADVANCE_DELAY_MILLIS);
	}

	/** Drops a waiting advance (the user navigates). */
	public void cancel() {
		pending = false;
		if (handler != null) {
			handler.removeCallbacks(advance);
		}
	}

	public void release() {
		stop();
		listener = null;
		handler = null;
	}
}
