/*
 * Collects a signature on a survey screen, restores a stored signature image and saves the drawn
 * one as an image answer. In the linked border layout the inline SignatureView is read-only.
 * There, tapping it while empty or pressing the sign button opens an overlay with its own
 * signature view, clear and done buttons, and done copies the overlay's SVG path back into the
 * inline view. In other layouts the sign button clears the inline view. A MinAnswers rule above
 * zero makes a non-empty signature required, and on start the bitmap is either sent as a new
 * answer or applied to the first stored attachment.
 */
package com.teltaria.engine.surveyscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import app.survey3.AnswerStore;
import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.widget.SignatureView;
import com.teltaria.engine.widget.SurveyEngineButton;
import app.data.PhotoListFacade;
import app.data.RuleStore;
import app.dialog.ImageCache;
import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Question2;
import survey.model.Response;
import app.res.AppStrings;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

@SuppressLint("ViewConstructor")
public class SignatureScreen extends BaseSurveyScreenView {
	
	private Attribute minAnswersRule;
	
	private SurveyEngineButton signButton;
	private SignatureView signatureView;
	
	private View overlayView;
	private SignatureView overlaySignatureView;
	private SurveyEngineButton overlayClearButton;
	private SurveyEngineButton overlayDoneButton;
	/**
	 * Guards showOverlay and hideOverlay so each hands the overlay over or back at most once per
	 * opening.
	 */
	private boolean overlayShown = false;
	
	private void hideOverlay() {
		if (!overlayShown) {
			return;
		}
		// Dispatches null for both view and callback, the counterpart of the call in showOverlay.
		dispatchViewEvent(null, null);
		overlayShown = false;
	}
	
	private void showOverlay() {
		if (overlayShown) {
			return;
		}
		// The overlay is handed over invisible and made visible only when the posted runnable runs
		// on the view's message queue.
		overlayView.setVisibility(View.INVISIBLE);
		dispatchViewEvent(overlayView, activityListener);
		overlayShown = true;
		overlayView.postInvalidate();
		overlayView.post(new Runnable() { 
			@Override
			public void run() {
				overlayView.setVisibility(View.VISIBLE);
			}
		});;
	}
	
	@Override
	protected void clearViews() {
		// The overlay views and the inline view's click listener exist only in the linked border
		// layout, so they are released only then.
		if (isLinkedBorderLayout()) {
			overlayDoneButton.setOnClickListener(null);
			overlayDoneListener = null;
			overlayDoneButton = null;
			overlayClearButton.setOnClickListener(null);
			overlayClearListener = null;
			overlayClearButton = null;
			overlaySignatureView = null;
			overlayView = null;
			signatureView.setOnSignatureClickListener(null);
			signatureClickListener = null;
		}
		signButton.setOnClickListener(null);
		signButtonListener = null;
		signButton = null;
		signatureView.setOnSignListener(null);
		signListener = null;
		signatureView = null;
	}
	
	private View.OnClickListener signButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In the linked border layout the inline view is read-only, so the button opens the
			// overlay instead of clearing.
			if (isLinkedBorderLayout()) {
				showOverlay();
			} else {
				signatureView.clear();
				validateScreen();
			}
		}
	};
	
	private SignatureView.SignListener signListener = new SignatureView.SignListener() {
		@Override
		public void onSign() {
			validateScreen();
		}
	};
	
	private SignatureView.SignatureClickListener signatureClickListener = new SignatureView.SignatureClickListener() {
		@Override
		public void onSignatureClick() {
			if (isLinkedBorderLayout()) {
				// Only an empty signature opens the overlay on tap; once signed, the sign button
				// is the way back in.
				if ((!overlayShown) && signatureView.isEmpty()) {
					showOverlay();
				}
			}
		}
	};
	
	/**
	 * Passed to dispatchViewEvent along with the overlay; it ignores every navigation action.
	 */
	SurveyHost.NavigationCallback activityListener = new SurveyHost.NavigationCallback() {
		@Override
		public void onNavigate(SurveyHost.NavigationAction action) {
		}
	};
	
	private View.OnClickListener overlayClearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			overlaySignatureView.clear();
		}
	};
	
	private View.OnClickListener overlayDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Copies the drawn path into the inline view and shows the sign button only when the
			// result is non-empty, the same rule onLoadContent applies.
			signatureView.setSVGPath(overlaySignatureView.getSVGPath());
			if (signatureView.isEmpty()) {
				signButton.setVisibility(View.INVISIBLE);
			} else {
				signButton.setVisibility(View.VISIBLE);
			}
			hideOverlay();
			// The overlay canvas is cleared after copying so the next opening starts blank.
			overlaySignatureView.clear();
			validateScreen();
		}
	};
	
	public SignatureScreen(Context context, Question2 screen
			, SurveyScreenHost host) {
		super(context, screen, host, true);
		setContentView(LayoutIds.SIGNATURE_SCREEN);
		signatureView = (SignatureView) findViewById(ResourceIds.SIGNATURE);
		// Both signature views get the same forced height of 320.
		signatureView.setForcedHeight(320);
		signatureView.setOnSignListener(signListener);
		signButton = (SurveyEngineButton) findViewById(ResourceIds.SIGN_BUTTON);
		signButton.setOnClickListener(signButtonListener);
		if (isLinkedBorderLayout()) {
			// The inline view only displays here; drawing happens in the overlay.
			signatureView.setReadonly(true);
			signatureView.setOnSignatureClickListener(signatureClickListener);
			LayoutInflater inflater = getLayoutInflater();
			overlayView = inflater.inflate(LayoutIds.SIGNATURE_OVERLAY, null);
			overlaySignatureView = (SignatureView) overlayView.findViewById(ResourceIds.SIGNATURE);
			overlaySignatureView.setForcedHeight(320);
			overlayClearButton = (SurveyEngineButton) overlayView.findViewById(ResourceIds.SIGN_BUTTON);
			overlayClearButton.setOnClickListener(overlayClearListener);
			overlayDoneButton = (SurveyEngineButton) overlayView.findViewById(ResourceIds.OVERLAY_DONE);
			overlayDoneButton.setOnClickListener(overlayDoneListener);
		}
	}

	@Override
	protected boolean isValid() {
		// Passes when no MinAnswers rule above zero exists; otherwise requires a non-empty
		// signature.
		if ((minAnswersRule == null) || (minAnswersRule.toInt(0) <= 0)) {
			return true;
		}
		if (signatureView.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onFocusGained() {
	}

	@Override
	protected void onLoadContent() throws SurveyException {
		Question2 screen = getScreen();
		try {
			Attribute[] rules = RuleStore.listRules(getContext(), screen);
			// Keeps the last MinAnswers rule found; a listing failure aborts loading with a screen
			// load error.
			for (Attribute rule : rules) {
				if (rule.getKind() == Attribute.AttributeKind.MinAnswers) {
					minAnswersRule = rule;
				}
			}
		} catch (SurveyException ex) {
			throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, ex);
		}
		
		setScreenText(screen.getLabel());
		setHeaderText(screen.getDescription());
		setTextMaxHeightPercentage(50);
		if ((minAnswersRule != null) && (minAnswersRule.toInt(0) > 0)) {
			showRequiredIndicators();
		}
		
		Response rs;
		Attachment[] attachments;
		rs = getResult(true);
		if (rs == null) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR
					, "Failed to load result for screen.");
		}
		try {
			attachments = PhotoListFacade.listSorted(getContext(), rs, null);
		} catch (SurveyException ex) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, ex);
		}
		if ((attachments != null) && (attachments.length > 0)) {
			// Only a flagged attachment has an image to restore; its bitmap is decoded into the
			// view and the cache cleared afterwards.
			if (attachments[0].isFlagged()) {
				ImageCache imageCache;
				try {
					imageCache = AnswerStore.getReader(getContext(), attachments[0]);
				} catch (SurveyException ex) {
					throw ex;
				}
				if (imageCache != null) {
					try {
						signatureView.setDisplayBitmap(imageCache.decodeBitmap());
					} catch (Exception ex) {
						throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, ex);
					}
					imageCache.clear();
				}
			}
		}
		// The button stays hidden while the inline view is empty, so an empty signature is opened
		// by tapping the view itself.
		if (isLinkedBorderLayout()) {
			signButton.setText(AppStrings.getReplacedString(getContext(), StringIds.SIGN_TEXT));
			if (signatureView.isEmpty()) {
				signButton.setVisibility(View.INVISIBLE);
			} else {
				signButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		
	}

	@Override
	protected void onPrepare() {
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected void onStartAsync() throws SurveyException {
		Response rs;
		Attachment[] attachments;
		rs = getResult(true);
		if (rs == null) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR
					, "Failed to load result for screen.");
		}
		try {
			attachments = PhotoListFacade.listSorted(getContext(), rs, null);
		} catch (SurveyException ex) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, ex);
		}
		// The bitmap is cached even for an empty signature, but it is passed on only when the
		// signature is non-empty.
		ImageCache imageCache = new ImageCache();
		try {
			imageCache.saveBitmap(getContext(), signatureView.getBitmap());
		} catch (SurveyException ex) {
			throw new SurveyException(ErrorCode.SURVEYFATALERROR, ex);
		}
		// With no stored answer the result is always marked changed; an empty signature still
		// creates an answer, sent with the flag false and no image.
		if ((attachments == null) || (attachments.length == 0)) {
			setResultChanged(true);
			if (!signatureView.isEmpty()) {
				AnswerStore.sendImage(getContext(), getSurveyResult(), rs
						, null, null, true, imageCache);
			} else {
				AnswerStore.sendImage(getContext(), getSurveyResult(), rs
						, null, null, false, null);
			}
		} else {
			if (!signatureView.isEmpty()) {
				// An unmodified signature is the restored one, so only the flag is reapplied, and
				// the result is marked changed only if the stored flag differed.
				if (!signatureView.isModified()) {
					boolean applySuccess = AnswerStore.matchesFlag(attachments[0]
							, true);
					if (!applySuccess) {
						setResultChanged(true);
					}
					AnswerStore.updateFlag(getContext(), attachments[0], true);
				} else {
					// A redrawn signature replaces the stored image and always marks the result
					// changed.
					setResultChanged(true);
					AnswerStore.updateAnswer(getContext(), getSurveyResult()
							, attachments[0], null, null, true, imageCache);
				}
			} else {
				// An emptied signature keeps the attachment but sets its flag false, without
				// marking the result changed.
				AnswerStore.updateFlag(getContext(), attachments[0], false);
			}
		}
		// The cache is cleared once the answer is saved on every path that does not throw.
		imageCache.clear();
	}

	@Override
	protected void onStartScreen() {
	}

}
