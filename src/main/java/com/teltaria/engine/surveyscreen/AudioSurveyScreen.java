/*
 * A survey screen that shows a question's text and plays an audio file taken from the local media
 * cache. The constructor binds a player controller to the holder view. onLoadContent splits the
 * question label into a media URL, used to find the cached file, and the text to display. The host
 * is marked busy when the screen starts and released on pause. clearViews nulls the controller
 * that onPause uses, so it must come last.
 */
package com.teltaria.engine.surveyscreen;

import android.content.Context;

import app.data.CacheCleaner;
import app.dialog.MediaUrlUtils;
import app.res.LayoutIds;
import app.res.ResourceIds;

import com.teltaria.engine.widget.SurveyAudioHolder;

import survey.model.MediaItem;
import survey.model.Question2;
import survey.model.SurveyEntry;

import video.player.VideoPlayerController;

import java.io.File;

public class AudioSurveyScreen extends BaseSurveyScreenView
{
	private VideoPlayerController audioController;
	private SurveyAudioHolder audioHolder;

	public AudioSurveyScreen(Context context, Question2 screen, SurveyScreenHost host)
	{
		super(context, screen, host);
		this.setContentView(LayoutIds.audio_screen);
		this.audioHolder = (SurveyAudioHolder) this.findViewById(ResourceIds.audio_holder);
		this.audioController = new VideoPlayerController(this.getContext(), this.audioHolder);
		this.audioHolder.setAudioController(this.audioController);
	}

	@Override
	protected void clearViews()
	{
		this.audioHolder.setAudioController(null);
		this.audioController.release();
		this.audioController = null;
		this.audioHolder = null;
	}

	@Override
	protected void onPause()
	{
		this.setHostBusy(false);
		this.audioController.pause();
	}

	@Override
	protected void onFocusGained() {}

	@Override
	protected void onLoadContent()
	{
		SurveyEntry survey = this.getSurvey();
		Question2 screen = this.getScreen();
		String baseUrl = MediaUrlUtils.getMediaBaseUrl(screen.getLabel());
		String text = MediaUrlUtils.getMediaPathSuffix(screen.getLabel());

		// Removes at most one leading newline so the displayed text does not start with a blank
		// line.
		if (text.startsWith("\n"))
			text = text.substring(1);
		
		this.setScreenText(text);
		this.setTextMaxHeightPercentage(30);
		
		MediaItem item = CacheCleaner.findCachedFile(this.getContext(), survey, baseUrl);
		// With nothing cached for the URL, the screen shows only its text and the player stays
		// empty.
		if (item != null)
		{
			File file;
			file = item.getFile(this.getContext());
			this.audioController.loadFile(file);
		}
	}

	@Override
	protected void onPrepare() {}

	@Override
	protected void onRefresh() {}

	@Override
	protected void onStartAsync() {}

	/**
	 * This screen never blocks navigation.
	 */
	@Override
	protected boolean isValid()
	{
		return true;
	}

	@Override
	protected void onStartScreen()
	{
		this.setHostBusy(true);
	}

}
