/*
 * Exposes survey and baseline data to callers through a content provider. Only query does work: it
 * matches the URI path against survey or baseline and delegates to SurveyLoader or BaselineStore
 * with the projection and sort order. Every write method is a no-op.
 */
package com.teltaria.engine.external;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.data.BaselineStore;
import app.data.SurveyLoader;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

/* This content provider provides access to basic TeltaRia data.
 * The content should be used only for querying, not for editing survey data.
 */
public class ExternalProvider extends ContentProvider
{
	private static final Uri CONTENT_URI = Uri.parse("content://com.teltaria.external.provider");
	private static UriMatcher uriMatcher = null;
	private static final int MATCH_SURVEY = 10;
	private static final int MATCH_BASELINE = 20;
	
	/**
	 * Built lazily on first query and then cached in a static field, with the authority read from
	 * a string resource.
	 */
	private static UriMatcher getUriMatcher(Context context)
	{
		if (uriMatcher == null)
		{
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			
			String authority = context.getString(StringIds.PROVIDER_AUTHORITY);
			
			uriMatcher.addURI(authority, "survey", MATCH_SURVEY);
			uriMatcher.addURI(authority, "baseline", MATCH_BASELINE);
		}
		
		return uriMatcher;
	}

	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
	{
	    return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// selection and selectionArgs are not passed on. A SurveyException is logged and breaks
		// out of the switch, so failures and unknown paths both return null.
		int matchedUri = getUriMatcher(getContext()).match(uri);
	
		switch(matchedUri)
		{
		case MATCH_SURVEY:
			try
			{
				return SurveyLoader.query(getContext(), projection, sortOrder);
			}
			catch (SurveyException e)
			{
				SurveyLog.logSurveyException(ExternalProvider.class, e);
				break;
			}
			
		case MATCH_BASELINE:
			try
			{
				return BaselineStore.query(getContext(), projection, sortOrder);
			}
			catch (SurveyException e)
			{
				SurveyLog.logSurveyException(ExternalProvider.class, e);
				break;
			}
		}
		
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
