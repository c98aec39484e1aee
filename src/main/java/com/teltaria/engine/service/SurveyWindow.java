package com.teltaria.engine.service;

import android.content.Context;

import app.survey.Survey;

/**
 * Counts are kept in SurveyAlarmPrefs per survey alarm, and repeatMillis identifies the window.
 */
public class SurveyWindow
{
    private long surveyId;
    private int alarmId;
    private long startMillis;
    private long endMillis;
    private long repeatMillis;

    public SurveyWindow(Survey survey, long startMillis, long repeatMillis, long endMillis)
    {
        this.surveyId = survey.getSurveyId();
        this.alarmId = survey.getAlarmId();
        this.startMillis = startMillis;
        this.repeatMillis = repeatMillis;
        this.endMillis = endMillis;
    }

    /**
     * Active on the half-open range [startMillis, endMillis). An endMillis of 0 means no end.
     */
    public boolean isActiveAt(long nowMillis)
    {
        // base it on if the time specified is within this window
        if (nowMillis < startMillis)
        {
            // time is before the window's start
            return false;
        }
        if (endMillis == 0)
        {
            // current window has no end, so it is active from its start onwards
            return true;
        }
        // current window has an end
        if (nowMillis < endMillis)
        {
            return true;
        }
        // time is at or past the window's end
        return false;
    }

    public int getCount(Context context)
    {
        return SurveyAlarmPrefs.getRepeatCount(context, surveyId, alarmId, repeatMillis);
    }

    public void incrementCount(Context context)
    {
        SurveyAlarmPrefs.incrementRepeatCount(context, surveyId, alarmId, repeatMillis);
    }
}
