/*
 * Wraps the platform TextToSpeech engine so survey views can read text aloud in a chosen language.
 * setEnabled(true) creates the engine and marks it ready, but speech works only after the
 * asynchronous onInit callback. onInit sets initialized, checks the language and notifies the
 * registered SpeechReadyListeners. speak tracks which view is talking, so a repeated request from
 * that view is ignored. setEnabled(false) and release shut the engine down.
 */
package app.helpers;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;

import app.res.SurveyController;
import app.res.SurveyLog;

import survey.model.SurveySetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeechController implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
		private TextToSpeech tts;
		/**
		 * ready means an engine object exists; initialized means its onInit has arrived. speak
		 * does nothing unless both are true and languageAvailable is true as well.
		 */
		private boolean ready=false, initialized=false;
		private Context context;
		private String language = "en";
		private boolean languageAvailable = false;
		private View speakingView = null;
		public List<SpeechReadyListener> listeners;
		
		public SpeechController(Context context) {
			this.context = context;
			this.listeners = new ArrayList<SpeechReadyListener>();
		}
		
		/**
		 * Speech stays off unless the EnableTextToSpeech setting exists and is true.
		 */
		public static boolean isTtsEnabled(Context ctx, SurveyController controller) {
			SurveySetting setting = controller.findTheme(SurveySetting.Key.EnableTextToSpeech);
			if (setting == null) return false;

			if (setting.getBooleanValue()) return true;
			return false;
		}
		
		public synchronized void addListener(SpeechReadyListener listener) {
			this.listeners.add(listener);
		}
		
		public synchronized void notifyListeners() {			
			for (SpeechReadyListener listener : listeners) {
				listener.onReady();
			}
		}
		
		/**
		 * listeners is left null here, and onInit checks for that so a late init callback after
		 * release does nothing. Nothing should be added after this call.
		 */
		public void release() {
			speakingView = null;
			if (ready){
				ready = false;
				initialized = false;
				tts.stop();
				tts.shutdown();
				tts.setOnUtteranceCompletedListener(null);
				tts = null;
			}
			
			listeners.clear();
			listeners = null;
		}
		
		public synchronized void removeListener(SpeechReadyListener listener) {
			this.listeners.remove(listener);
		}
		
		public void setEnabled(boolean enabled) {
			if (enabled && !ready) {
				// Passing this as the init listener means onInit runs later. Until then
				// initialized stays false and speak is ignored.
				tts = new TextToSpeech(context, this);
				ready = true;
			} else if (!enabled && ready) {
				ready = false;
				initialized = false;
				tts.stop();
				tts.shutdown();
				tts.setOnUtteranceCompletedListener(null);
				tts = null;
			}
		}
		
		public void setLanguage(String language) {			
			// While the engine does not exist, the language is dropped. Before onInit it is only
			// stored, and onInit applies it.
			if (ready) {
				SurveyLog.logDebug(SpeechController.class, "Locale set to " + language);
				this.language = language;
				
				if (initialized) {
					Locale locale = new Locale(this.language);
					// Any result other than LANG_NOT_SUPPORTED, for example LANG_MISSING_DATA,
					// counts as available.
					if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
						languageAvailable = false;
					} else {
						languageAvailable = true;
					}
					
					tts.setLanguage(locale);
				}
			}
		}
		
		@SuppressWarnings("deprecation")
		public void speak(String text, View view) {
			if (ready && initialized && languageAvailable) {
				// A repeat request from the same view while speech is playing is ignored. A
				// different view interrupts and replaces the current speech.
				if (tts.isSpeaking()) {
					if (this.speakingView == view) return;
					else {
						tts.stop();
						speakingView = view;
						this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
					}
				} else {
					speakingView = view;
			        this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}
		
		public void stop() {
			if (ready) {
				tts.stop();
				speakingView = null;
			}
		}

		@Override
		public void onInit(int status) {		
			SurveyLog.logDebug(SpeechController.class, "TTS Init: " + status);
			// The engine may have been shut down by setEnabled(false) or release before this
			// callback arrived. initialized is set regardless of status.
			if (tts == null || listeners == null) return;
			initialized = true;
			
			//set language
			Locale locale = new Locale(language);
			if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
				languageAvailable = false;
			} else {
				languageAvailable = true;
			}
			
			tts.setOnUtteranceCompletedListener(this);
			tts.setLanguage(locale);
			
			notifyListeners();
		}
		
		public boolean isReady() { return ready; }
		public boolean isAvailable() { return ready && languageAvailable; }

		@Override
		public void onUtteranceCompleted(String utteranceId) {	
			// Clearing the speaking view lets the same view start speaking again.
			speakingView = null;
		}
		
		public interface SpeechReadyListener {
			public void onReady();
		}
	}
