package app.helpers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.data.ImageResource;
import app.res.SurveyController;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.survey3.ImageLoader;
import com.teltaria.engine.widget.SurveyBackgroundRelativeLayout;
import survey.model.MediaItem;
import survey.model.SurveySetting;

/**
 * Puts the survey's background image (BackgroundImageUrl, a media file of the survey) behind the survey
 * screens. Without one the layout keeps the app's own background.
 */
public class ThemeHelper {

	private Context context;
	private SurveyBackgroundRelativeLayout background = null;
	private Drawable defaultBackground = null;
	private ImageResource image = null;
	private String imageName = null;
	private Long imageVersion = null;

	public ThemeHelper(Context context) {
		this.context = context;
	}

	public void setBackground(SurveyBackgroundRelativeLayout background) {
		this.background = background;
		this.defaultBackground = background == null ? null : background.getBackground();
	}

	/** Applies the background of the controller's survey. */
	public void apply(SurveyController controller) {
		if (background == null || controller == null || controller.getSurvey() == null) {
			return;
		}
		SurveySetting setting = controller.findTheme(SurveySetting.Key.BackgroundImageUrl);
		String name = setting == null ? null : setting.getValue();
		if (name == null || name.length() == 0) {
			clear();
			return;
		}
		Long version = controller.getSurvey().getEndTime();
		if (image != null && name.equals(imageName) && version.equals(imageVersion)) {
			return;
		}
		clear();
		MediaItem item = controller.lookupByName(context, name);
		if (item == null) {
			SurveyLog.logError(ThemeHelper.class, "Background image [" + name + "] not found");
			return;
		}
		try {
			ImageResource loaded = ImageLoader.getImageData(context, item);
			BitmapDrawable drawable = drawableOf(loaded);
			if (drawable == null) {
				return;
			}
			background.setBackground(drawable);
			image = loaded;
			imageName = name;
			imageVersion = version;
		} catch (SurveyException ex) {
			SurveyLog.logSurveyException(ThemeHelper.class, ex);
		}
	}

	/** The drawable of a loaded image, or null (an image without one is released). */
	static BitmapDrawable drawableOf(ImageResource loaded) throws SurveyException {
		if (loaded == null) {
			return null;
		}
		BitmapDrawable drawable = loaded.getDrawable(null);
		if (drawable == null) {
			loaded.release();
		}
		return drawable;
	}

	/** Whether a survey background is shown. */
	public boolean isActive() {
		return image != null;
	}

	private void clear() {
		if (image == null) {
			return;
		}
		if (background != null) {
			background.setBackground(defaultBackground);
		}
		image.release();
		image = null;
		imageName = null;
		imageVersion = null;
	}

	public void release() {
		clear();
		background = null;
		defaultBackground = null;
		context = null;
	}
}
