package app.helpers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.ImageResource;
import app.res.BoolIds;
import app.res.SurveyController;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.survey3.ImageLoader;
import survey.model.SurveyEntry;

/**
 * The footer in the survey's bottom bar: the survey's footer image (the entry's image file, see
 * SurveyEntry.getName) on every page and, on the start page, the survey's title. The app can hide the
 * whole footer (hide_footer) or its text (hide_footer_text).
 */
public class FooterHelper {

	private Context context;
	private LinearLayout container = null;
	private ImageView footerImage = null;
	private TextView footerText = null;
	private ImageResource image = null;
	private String imageKey = null;

	public FooterHelper(Context context) {
		this.context = context;
	}

	public void attach(LinearLayout bar) {
		detach();
		container = bar;
		if (container == null) {
			return;
		}
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER_VERTICAL);
		footerText.setVisibility(View.GONE);
		container.addView(footerText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

		footerImage = new ImageView(context);
		footerImage.setAdjustViewBounds(true);
		footerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		footerImage.setVisibility(View.GONE);
		container.addView(footerImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Shows the footer of the controller's survey for the page now shown. */
	public void update(SurveyController controller, boolean skipStart) {
		if (container == null) {
			return;
		}
		SurveyEntry survey = controller == null ? null : controller.getSurvey();
		if (survey == null || context.getResources().getBoolean(BoolIds.hide_footer)) {
			footerText.setVisibility(View.GONE);
			footerImage.setVisibility(View.GONE);
			return;
		}

		boolean showText = controller.isAtStart() && !skipStart
				&& !context.getResources().getBoolean(BoolIds.hide_footer_text)
				&& survey.getTitle() != null && survey.getTitle().length() > 0;
		if (showText) {
			footerText.setText(survey.getTitle());
			footerText.setVisibility(View.VISIBLE);
		} else {
			footerText.setVisibility(View.GONE);
		}

		loadImage(survey);
		footerImage.setVisibility(image == null ? View.GONE : View.VISIBLE);
	}

	private void loadImage(SurveyEntry survey) {
		if (!survey.hasName()) {
			clearImage();
			return;
		}
		String key = survey.getStartTime() + "/" + survey.getEndTime() + "/" + survey.getName();
		if (key.equals(imageKey)) {
			return;
		}
		clearImage();
		try {
			ImageResource loaded = ImageLoader.getImage(context, survey, survey.getName());
			BitmapDrawable drawable = ThemeHelper.drawableOf(loaded);
			if (drawable == null) {
				return;
			}
			footerImage.setImageDrawable(drawable);
			image = loaded;
			imageKey = key;
		} catch (SurveyException ex) {
			SurveyLog.logSurveyException(FooterHelper.class, ex);
		}
	}

	private void clearImage() {
		if (footerImage != null) {
			footerImage.setImageDrawable(null);
		}
		if (image != null) {
			image.release();
			image = null;
		}
		imageKey = null;
	}

	private void detach() {
		clearImage();
		if (container != null) {
			container.removeView(footerText);
			container.removeView(footerImage);
		}
		container = null;
		footerText = null;
		footerImage = null;
	}

	public void release() {
		detach();
		context = null;
	}
}
