package app.res;

import android.content.Context;

import app.data.LoopRepository;
import app.data.ProjectStore;
import app.data.SurveyStorage;
import app.res.SurveyErrors.SurveyException;
import survey.model.Link;
import survey.model.Question2;
import survey.model.Rule2;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

/**
 * Operates the model persistence: loads, saves, searches questions and saves results.
 */
@SuppressWarnings({ "deprecation", "unused" })
public class PathController {

	public static void pushScreen(final Context context, final Question2 form, final SurveyResult result) {
		Link r = new Link(form, result);
		SurveyStorage.submit(context, r);
	}

	public static void pushLoopScreen(final Context context, final Question2 form, final SurveyResult result, Rule2 callback) {
		Link r = new Link(form, result, callback);
		SurveyStorage.submit(context, r);
	}

	public static void clearAll(Context context) {
		try {
			SurveyStorage.reset(context);
			LoopRepository.init(context);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(PathController.class, e);
		}
	}

	public static Rule2 currentLoop(Context context, final SurveyEntry survey, final SurveyResult result) {
		Link r = SurveyStorage.find(context, survey, result);
		if (r == null) {
			return null;
		}
		return LoopRepository.getRule(context, r);
	}

	public static Question2 currentScreen(Context context, final SurveyEntry survey, final SurveyResult result) {
		Link r = SurveyStorage.find(context, survey, result);
		if (r == null) {
			return null;
		}
		return ProjectStore.getById(context, r);
	}

	public static long getResultCount(Context context, SurveyEntry survey) {
		long cnt;
		try {
			cnt = SurveyStorage.count(context, survey);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(PathController.class, e);
			return 0;
		}
		return cnt;
	}

	public static long pathLength(Context context, final SurveyEntry survey, final SurveyResult result) {
		long tm;
		try {
			tm = SurveyStorage.lastModified(context, survey, result);
		} catch (SurveyException e) {
			SurveyLog.logSurveyException(PathController.class, e);
			return 0;
		}
		return tm;
	}

	public static void popLoopScreen(Context context, final SurveyEntry survey, final SurveyResult result, final Rule2 callback) throws SurveyException {
		SurveyStorage.update(context, survey, result, callback);
	}

	public static void popScreen(Context context, final SurveyEntry survey, final SurveyResult result) throws SurveyException {
		SurveyStorage.delete(context, survey, result);
	}
}
