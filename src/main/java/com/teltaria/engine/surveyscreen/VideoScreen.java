/*
 * Plays a survey question's cached video. onLoadContent splits the label into a media URL and
 * on-screen text, and gives the controller the cached file when one is found. Clicking the
 * controller toggles between startVideo, which moves the shared controller from the inline holder
 * into a full-screen RotatingVideoView passed to handleViewEvent, and stopVideo, which moves it
 * back and releases the player. videoPlaying records which holder owns the controller.
 * onStartScreen marks the host busy and starts playback; onPause clears busy and pauses.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;
import android.view.View;

import capture.CaptureListener;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.data.CacheCleaner;
import app.dialog.MediaUrlUtils;
import app.survey.ui.RotatingVideoView;
import app.video.VideoPlayerView;

import com.teltaria.engine.widget.SurveyVideoHolder;

import survey.model.MediaItem;
import survey.model.Question2;
import survey.model.SurveyEntry;

import java.io.File;

public class VideoScreen extends BaseSurveyScreenView {

	private RotatingVideoView videoPlayer = null;
	private SurveyVideoHolder videoHolder;
	private VideoPlayerView videoController;
	private boolean videoPlaying = false;

	public VideoScreen(Context context, Question2 screen, SurveyScreenHost host) {
		super(context, screen, host);

		setContentView(LayoutIds.video_screen);

		videoHolder = (SurveyVideoHolder) findViewById(ResourceIds.video_holder);
		videoController = new VideoPlayerView(getContext(), host.getSurveyMainLayout() );
		videoController.setOnVideoClickListener(videoClickListener);

		videoHolder.setVideoController(videoController);
	}

	@Override
	protected boolean isValid() {

		return true;
	}

	/**
	 * Expects a live player, so callers check videoPlaying first. The controller leaves the
	 * full-screen holder before rejoining the inline one, so only one holder owns it at a time.
	 */
	private void stopVideo() {

		videoPlayer.getSurveyVideoHolder().setVideoController(null);
		handleViewEvent(null, null);
		videoHolder.setVideoController(videoController);
		videoPlayer.release();
		videoPlayer = null;
		videoController.setFullScreen(false);
		videoPlaying = false;
	}

	@Override
	protected void clearViews() {

		// Full-screen playback is stopped first, so the player is released before the controller.
		if (videoPlaying) {
			stopVideo();
		}
		videoHolder.setVideoController(null);
		videoController.setOnVideoClickListener(null);
		videoClickListener = null;

		videoController.release();
		videoController = null;
		videoHolder = null;
	}

	@Override
	protected void onFocusGained() {

	}

	@Override
	protected void onPause() {
		setHostBusy(false);
		videoController.pause();
		videoController.detach();
	}

	@Override
	protected void onPrepare() {

	}

	@Override
	protected void onRefresh() {

	}

	@Override
	protected void onLoadContent() {

		SurveyEntry survey = getSurvey();
		Question2 screen = getScreen();

		String strUrl = MediaUrlUtils.getMediaBaseUrl(screen.getLabel());

		String pathSuffix = MediaUrlUtils.getMediaPathSuffix(screen.getLabel());

		// A leading newline is dropped so the screen text does not start with a blank line.
		if (pathSuffix.startsWith("\n")) {
			pathSuffix = pathSuffix.substring(1);
		}
		setScreenText(pathSuffix);
		setTextMaxHeightPercentage(30);

		File videoFile;

		MediaItem item = CacheCleaner.findCachedFile(getContext(), survey, strUrl);
		// With no cached item the controller gets no video file.
		if ( item!=null ) {
			videoFile = item.getFile(getContext());
			videoController.setVideoFile(videoFile);
		}
	}

	@Override
	protected void onStartAsync() {

	}

	private CaptureListener videoCompletionListener = new CaptureListener() {

		@Override
		public void onCancel() {

			if (videoPlaying) {
				stopVideo();
			}
		}
	};

	private View.OnClickListener videoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (videoPlaying == false) {
				startVideo();
			} else {
				stopVideo();
			}
		}

	};

	private void startVideo() {

		// The player is reused after creation, though stopVideo releases it and sets it to null,
		// so each start after a stop builds a new one.
		if (videoPlayer == null) {
			videoPlayer = new RotatingVideoView(getContext(), isLandscapeLayout());
		}
		videoHolder.setVideoController(null);
		handleViewEvent(videoPlayer, videoCompletionListener);
		videoPlayer.getSurveyVideoHolder().setVideoController(videoController);
		videoController.setFullScreen(true);
		videoPlaying = true;
	}

	@Override
	protected void onStartScreen() {
		setHostBusy(true);
		videoController.attach();
		videoController.start();
	}

}
