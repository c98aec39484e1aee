package com.teltaria.engine.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.StringIds;

/**
 * The survey's header bar: back button, title, reset button and next button, with a "test mode" line above them.
 * A long press on the title asks to leave the survey (the activity only does so on the first screen).
 */
public class LegacySurveyHeader extends LinearLayout {

	public interface SurveyHeaderListener {
		void onReset();

		void onBack();

		void onNext();

		void onExit();
	}

	private SurveyHeaderListener listener;
	private final TextView testMessage;
	private final SurveyEngineTextView headerText;
	private final SurveyEngineButton backButton;
	private final SurveyEngineButton resetButton;
	private final SurveyEngineButton nextButton;
	private boolean nextFlashing = false;

	public LegacySurveyHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		this.testMessage = new SurveyEngineTextView(context, null);
		this.testMessage.setText(StringIds.testModeStatus);
		this.testMessage.setGravity(Gravity.CENTER);
		this.testMessage.setTextColor(Color.WHITE);
		this.testMessage.setBackgroundColor(Color.rgb(0xCC, 0x33, 0x33));
		this.testMessage.setVisibility(View.GONE);
		addView(this.testMessage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		this.backButton = new SurveyEngineButton(context, null);
		this.backButton.setText("<");
		this.backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onBack();
			}
		});
		bar.addView(this.backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		this.headerText = new SurveyEngineTextView(context, null);
		this.headerText.setGravity(Gravity.CENTER);
		this.headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		this.headerText.setSingleLine(false);
		this.headerText.setMaxLines(2);
		this.headerText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) listener.onExit();
				return true;
			}
		});
		bar.addView(this.headerText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		this.resetButton = new SurveyEngineButton(context, null);
		this.resetButton.setText(StringIds.resetButtonText);
		this.resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onReset();
			}
		});
		bar.addView(this.resetButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		this.nextButton = new SurveyEngineButton(context, null);
		this.nextButton.setText(">");
		this.nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onNext();
			}
		});
		bar.addView(this.nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setSurveyHeaderListener(SurveyHeaderListener listener) {
		this.listener = listener;
	}

	public void setHeaderText(String text) {
		this.headerText.setText(text);
	}

	public void setBackText(String text) {
		this.backButton.setText(text);
	}

	public void setNextText(String text) {
		this.nextButton.setText(text);
	}

	public void setBackVisible(boolean visible) {
		this.backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setNextVisible(boolean visible) {
		if (!visible) {
			setNextFlashing(false);
		}
		this.nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setNextEnabled(boolean enabled) {
		this.nextButton.setEnabled(enabled);
	}

	/**
	 * Makes the next button blink to draw the respondent's attention, or stops the blinking.
	 */
	public void setNextFlashing(boolean flashing) {
		if (flashing == this.nextFlashing) {
			return;
		}
		this.nextFlashing = flashing;
		if (flashing) {
			AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
			blink.setDuration(500);
			blink.setRepeatMode(Animation.REVERSE);
			blink.setRepeatCount(Animation.INFINITE);
			this.nextButton.startAnimation(blink);
		} else {
			this.nextButton.clearAnimation();
		}
	}

	public void setTestMessageVisible(boolean visible) {
		this.testMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Puts the navigation buttons back into their normal state before a new screen sets them up.
	 */
	public void resetButtons() {
		setNextFlashing(false);
		this.nextButton.setEnabled(true);
		this.backButton.setEnabled(true);
		this.nextButton.setVisibility(View.VISIBLE);
		this.backButton.setVisibility(View.VISIBLE);
	}

	public int getHeaderHeight() {
		int height = getHeight();
		if (height == 0 && getVisibility() != View.GONE) {
			height = getMeasuredHeight();
		}
		return height;
	}
}
