/*
 * Reads survey definitions and their stored files from a local SQLite database into model objects.
 * Each list loader runs one query filtered by a parent id, fills a fixed-size array from the
 * cursor, and returns an empty array when no row matches. Every query failure is wrapped in a
 * SurveyException. loadScreens and loadAnswers also join Node to Transition for each row to find
 * the linked next screen, and loadScreens and loadSurveys call the theme lookups to get image
 * paths. Blob columns are copied into an ImageCache by repeated SUBSTR queries, and
 * cacheSurveyResource finds a theme attribute by path and then uses that chunked reader.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.CacheCleaner;

import app.dialog.ImageCache;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

import app.store.SqlStrings;

import survey.model.Answer;
import survey.model.Attribute;
import survey.model.MediaItem;
import survey.model.MediaItem.MediaType;
import survey.model.Question;
import survey.model.Question2;
import survey.model.Sample;
import survey.model.Session;
import survey.model.SurveyEntry;
import survey.model.SurveySetting;

import java.io.IOException;
import java.io.OutputStream;

/**
 * various static methods for loading surveys and data from the local sqlite file db
 *
 */
public class SurveyLoader
{
  /**
   * Table names that every query here builds its SQL from. They are assigned in the static
   * initializer below, and they are public and non-final, so reassigning one redirects all later
   * queries on that table.
   */
  public static String surveyTable;
  public static String surveyOptionTable;
  public static String screenTable;
  public static String screenOptionTable;
  public static String answerTable;
  public static String questionTable;
  public static String selectListTable;
  public static String selectListItemTable;
  public static String surveyResourceTable;
  public static String transitionTable;
  public static String nodeTable;
  public static String themeClassTable;
  public static String themeElementTable;
  public static String themeAttributeTable;
  
  public static class SurveyColumns
  {
    /**
     * Projection for the Survey table. loadSurveys reads values by position, for example 0 for
     * _id, 3 for theme_id and 17 for surveyState, so reordering this array changes what each
     * setter receives.
     */
    public static final String[] columns = { "_id", "name", "screen_id_first", "theme_id", "testMode", "version", "isPurchased", "demoSurvey", "gpsEnabled", "kioskMode", "kioskInactivity", "kioskWarning", "kioskDeviceOverride", "kioskSavePartial", "app_override_autoupload", "app_override_kioskinactivity", "app_override_kioskwarning", "surveyState" };
  }
  
  public static class SurveyOptionColumns
  {
    static final String[] columns = { "_id", "survey_id", "refCode", "valueText" };
  }
  
  public static class ScreenColumns
  {
    /**
     * Positions here drive loadScreens: 2 is screen_id_next, 6 is themeClass_id (passed to
     * loadScreenImage), 7 is nextScreenIsLinked and 8 is QuestionNumber.
     */
    static final String[] columns = { "_id", "survey_id", "screen_id_next", "typeRefCode", "text", "instruction", "themeClass_id", "nextScreenIsLinked", "QuestionNumber" };
  }
  
  public static class TransitionColumns
  {
    /**
     * Used in the Node joins after table-name prefixing, because both joined tables have columns
     * such as _id and typeRefCode. Position 3, screen_id_to, is read as the flow target.
     */
    static final String[] columns = { "_id", "survey_id", "screen_id_from", "screen_id_to", "typeRefCode", "node_id_root" };
  }
  
  public static class ScreenOptionColumns
  {
    static final String[] columns = { "_id", "screen_id", "refCode", "valueText" };
  }
  
  public static class AnswerColumns
  {
    /**
     * loadAnswers reads positions 0 (_id), 2 (orderID), 3 (text) and 5 (imageUrl).
     */
    static final String[] columns = { "_id", "screen_id", "orderID", "text", "themeClass_id", "imageUrl" };
  }
  
  public static class QuestionColumns
  {
    static final String[] columns = { "_id", "screen_id", "text" };
  }
  
  public static class SelectListColumns
  {
    /**
     * loadSelectLists keeps position 0 as the holder id and maps positions 1, 3 and 4 onto the
     * holder's Session.
     */
    static final String[] columns = { "_id", "selectListID", "survey_id", "version", "name" };
  }
  
  public static class SelectListItemColumns
  {
    static final String[] columns = { "_id", "selectList_id", "selectListItem_id", "name" };
  }
  
  public static class SurveyResourceColumns
  {
    static final String[] columns = { "_id", "url", "refCode", "survey_id" };
  }
  
  static
  {
    surveyTable = "Survey";
    surveyOptionTable = "SurveyOption";
    screenTable = "Screen";
    screenOptionTable = "ScreenOption";
    answerTable = "Answer";
    questionTable = "Question";
    selectListTable = "SelectList";
    selectListItemTable = "SelectListItem";
    surveyResourceTable = "SurveyResource";
    transitionTable = "Transition";
    nodeTable = "Node";
    themeClassTable = "ThemeClass";
    themeElementTable = "ThemeElement";
    themeAttributeTable = "ThemeAttribute";
  }
  
  /**
   * load the answers for the screen from the sqlite db (empty array if none)
   * also checks the node table to see what the next screen linked for each answer is
   */
  public static Sample[] loadAnswers(SurveyOpenHelper helper, Question2 question)
    throws SurveyException
  {
    Sample[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    Cursor dataCursor = null;
    long flowto;

    // The page id is a long, so it is concatenated unquoted into the filter.
    String where = "screen_id=" + String.valueOf(question.getPageId());
    try
    {
      // Rows are ordered by _id, so the returned array follows row id order.
      cursor = database.query(SurveyLoader.answerTable, AnswerColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e) {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    // A zero-length array, never null, is returned for a screen with no answers, so callers can
    // loop over it directly.
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new Sample[0];
    }
    
    // The array is sized from getCount, and the do-while below visits each row once, so index i
    // stays in range.
    array = new Sample[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      long refId = cursor.getLong(0);
      // Joins each Node to its Transition so that a node can be traced to the screen it leads to.
      String tableName = SurveyLoader.nodeTable + " INNER JOIN " + SurveyLoader.transitionTable + " ON (" + SurveyLoader.nodeTable + ".transition_id=" + SurveyLoader.transitionTable + "._id)";
      // The node value is compared as text with the answer's id. For example, answer 42 matches
      // value '42' only on transitions leaving this page whose node typeRefCode is 'value'.
      String whereClause = "(" + SurveyLoader.transitionTable + ".screen_id_from=" + String.valueOf(question.getPageId()) + " AND " + SurveyLoader.nodeTable + ".value=" + "'" + String.valueOf(refId) + "'" + " AND " + SurveyLoader.nodeTable + ".typeRefCode='value')";
      String[] columns = SqlStrings.prefixColumns(SurveyLoader.TransitionColumns.columns, SurveyLoader.transitionTable);
      // The limit clause is appended to ORDER BY, so when several nodes match, only the lowest
      // node _id decides the target.
      String orderBy = SurveyLoader.nodeTable + "._id" + SqlStrings.limitClause(1L);
      try
      {
        dataCursor = database.query(tableName, columns, whereClause, null, null, null, orderBy);
      }
      catch (Exception e)
      {
        throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
      }
      // No matching transition leaves flowto at 0, which becomes a null group id below.
      if (dataCursor.getCount() == 0)
      {
        dataCursor.close();
        flowto = 0L;
      }
      else
      {
        dataCursor.moveToFirst();
        // Position 3 of the prefixed TransitionColumns is screen_id_to.
        flowto = dataCursor.getLong(3);
        SurveyLog.logDebug(SurveyLoader.class, "Got answer flowTo of " + flowto);
        dataCursor.close();
      }
      array[i] = new Sample(question);
      // The answer row _id, orderID, text and imageUrl feed the Sample setters. Text and imageUrl
      // are set only when not NULL, so the Sample keeps its own defaults otherwise.
      array[i].setRecordedAt(refId);
      array[i].setStartedAt(cursor.getLong(2));
      if (!cursor.isNull(3)) {
        array[i].setTitle(cursor.getString(3));
      }
      if (!cursor.isNull(5)) {
        array[i].setNote(cursor.getString(5));
      }
      // A stored screen_id_to of 0 gives the same null group id as having no transition at all.
      if (flowto == 0L) {
        array[i].setGroupId(null);
      } else {
        array[i].setGroupId(flowto);
      }
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  /**
   * load the questions for the screen from the sqlite db
   */
  public static Question[] loadQuestions(SurveyOpenHelper helper, Question2 item)
    throws SurveyException
  {
    Question[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    // Same single-query pattern as loadAnswers, without a flow lookup. The result is ordered by
    // _id and is empty when the page has no rows.
    String where = "screen_id=" + String.valueOf(item.getPageId());
    try
    {
      cursor = database.query(SurveyLoader.questionTable, QuestionColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new Question[0];
    }
    
    array = new Question[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      array[i] = new Question(item);
      // Only _id and text are copied; text is set only when not NULL.
      array[i].setQuestionId(cursor.getLong(0));
      if (!cursor.isNull(2)) {
        array[i].setText(cursor.getString(2));
      }
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  /**
   * load the screens (i.e. pages) for the survey from the database
   * also looks up the next screen in the node table and the screen's info image in the theme tables.
   */
  public static Question2[] loadScreens(SurveyOpenHelper helper, SurveyEntry item)
    throws SurveyException
  {
    Question2[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    Cursor dataCursor = null;
    long flowto;
    
    // The survey's row id comes from getStartTime on the entry, the same value loadSurveys stored
    // from Survey._id.
    String where = "survey_id=" + String.valueOf(item.getStartTime());
    try
    {
      cursor = database.query(SurveyLoader.screenTable, ScreenColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new Question2[0];
    }
    
    array = new Question2[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      long refId = cursor.getLong(0);
      String tableName = SurveyLoader.nodeTable + " INNER JOIN " + SurveyLoader.transitionTable + " ON (" + SurveyLoader.nodeTable + ".transition_id=" + SurveyLoader.transitionTable + "._id)";
      // A node typed 'true' on a transition leaving this screen marks its default next screen.
      // Unlike loadAnswers, no node value is matched.
      String whereClause = "(" + SurveyLoader.transitionTable + ".screen_id_from=" + String.valueOf(refId) + " AND " + SurveyLoader.nodeTable + ".typeRefCode='true')";
      String[] columns = SqlStrings.prefixColumns(SurveyLoader.TransitionColumns.columns, SurveyLoader.transitionTable);
      String orderBy = SurveyLoader.nodeTable + "._id" + SqlStrings.limitClause(1L);
      try
      {
        dataCursor = database.query(tableName, columns, whereClause, null, null, null, orderBy);
      }
      catch (Exception e)
      {
        throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
      }
      if (dataCursor.getCount() == 0)
      {
        dataCursor.close();
        flowto = 0L;
      }
      else
      {
        dataCursor.moveToFirst();
        flowto = dataCursor.getLong(3);
        SurveyLog.logDebug(SurveyLoader.class, "Got screen flowTo of " + flowto);
        dataCursor.close();
      }
      // The theme lookup runs on the same database before the screen object is built. It returns
      // "" when the class has no informationimage element.
      String format = loadScreenImage(database, cursor.getLong(6));
      array[i] = new Question2(item);
      array[i].setPageId(refId);
      if (!cursor.isNull(2)) {
        array[i].setOrder(cursor.getLong(2));
      }
      if (!cursor.isNull(3)) {
        array[i].setText(cursor.getString(3));
      }
      if (!cursor.isNull(4)) {
        array[i].setLabel(cursor.getString(4));
      }
      if (!cursor.isNull(5)) {
        array[i].setDescription(cursor.getString(5));
      }
      // Only a stored 1 marks the screen as linked; any other value gives false.
      array[i].setRequired(cursor.getInt(7) == 1);
      // QuestionNumber is read without a NULL check, unlike the text columns above.
      array[i].setMinValue(cursor.getLong(8));
      // As in loadAnswers, a flow target of 0 is stored as null.
      if (flowto == 0L) {
        array[i].setMaxValue(null);
      } else {
        array[i].setMaxValue(flowto);
      }
      array[i].setFormat(format);
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  /**
   * load the screen support options from the sqlite db
   */
  public static Attribute[] loadScreenOptions(SurveyOpenHelper helper, Question2 item)
    throws SurveyException
  {
    Attribute[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    // Options are matched by the page id that loadScreens stored with setPageId.
    String where = "screen_id=" + String.valueOf(item.getPageId());
    try
    {
      cursor = database.query(SurveyLoader.screenOptionTable, ScreenOptionColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new Attribute[0];
    }
    
    array = new Attribute[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      array[i] = new Attribute(item);
      // refCode goes to setValue and valueText to setRawValue. Both are read without NULL checks.
      array[i].setValue(cursor.getString(2));
      array[i].setRawValue(cursor.getString(3));
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  /**
   * load the list of answers for the select list from the sqlite db
   */
  public static Answer[] loadSelectListItems(SurveyOpenHelper helper, SelectListHolder item)
    throws SurveyException
  {
    Answer[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    // Filters on the select list's row _id kept in the holder, so loadSelectLists must have
    // produced the holder first.
    String where = "selectList_id=" + String.valueOf(item.selectListId);
    try
    {
      cursor = database.query(SurveyLoader.selectListItemTable, SelectListItemColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new Answer[0];
    }
    
    array = new Answer[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      // Each item is tied to the holder's Session and carries only the name column as its value.
      array[i] = new Answer(item.survey);
      array[i].setValue(cursor.getString(3));
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  /**
   * load the select lists of the survey from the sqlite db
   */
  public static SelectListHolder[] loadSelectLists(SurveyOpenHelper helper, SurveyEntry item)
    throws SurveyException
  {
    SelectListHolder[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    String where = "survey_id=" + String.valueOf(item.getStartTime());
    try
    {
      cursor = database.query(SurveyLoader.selectListTable, SelectListColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new SelectListHolder[0];
    }
    
    array = new SelectListHolder[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      array[i] = new SelectListHolder();
      // Each holder gets its own Session built from the survey entry, and the row _id is kept
      // separately for loadSelectListItems.
      array[i].survey = new Session(item);
      array[i].selectListId = cursor.getLong(0);
      // selectListID, version and name are mapped onto setSessionId, setEndTime and setToken.
      array[i].survey.setSessionId(cursor.getLong(1));
      array[i].survey.setEndTime(cursor.getLong(3));
      array[i].survey.setToken(cursor.getString(4));
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  /**
   * Reads all Survey rows with no filter, ordered by _id. For each row it resolves the logo path
   * through loadSurveyFooter using theme_id, then maps the remaining columns by position. An empty
   * table gives an empty array.
   */
  public static SurveyEntry[] loadSurveys(SurveyOpenHelper helper)
    throws SurveyException
  {
    SurveyEntry[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    try
    {
      cursor = database.query(SurveyLoader.surveyTable, SurveyColumns.columns, null, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new SurveyEntry[0];
    }
    
    array = new SurveyEntry[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      // This runs one extra query per survey row. Its result is stored with setName after the
      // other fields are set.
      String footerImagePath = loadSurveyFooter(database, cursor.getLong(3));
      array[i] = new SurveyEntry();
      array[i].setStartTime(cursor.getLong(0));
      if (!cursor.isNull(1)) {
        array[i].setTitle(cursor.getString(1));
      }
      if (!cursor.isNull(2)) {
        array[i].setLastModified(cursor.getLong(2));
      }
      // The integer flags at positions 4, 6, 7, 9, 12 and 13 count as true only when they equal 1.
      array[i].setHasData(cursor.getInt(4) == 1);
      if (!cursor.isNull(5)) {
        array[i].setEndTime(cursor.getLong(5));
      }
      array[i].setEnabled(cursor.getInt(6) == 1);
      array[i].setRequired(cursor.getInt(7) == 1);
      array[i].setVisible(cursor.getInt(9) == 1);
      if (!cursor.isNull(10)) {
        array[i].setPageCount(cursor.getInt(10));
      }
      if (!cursor.isNull(11)) {
        array[i].setQuestionCount(cursor.getInt(11));
      }
      array[i].setLocked(cursor.getInt(12) == 1);
      array[i].setArchived(cursor.getInt(13) == 1);
      array[i].setCurrentPage(cursor.getInt(14));
      array[i].setCurrentQuestion(cursor.getInt(15));
      array[i].setLastAnswerIndex(cursor.getInt(16));
      // A surveyState of 0 maps to Incomplete; any other value maps to Available.
      array[i].setStatus(cursor.getInt(17) == 0 ? SurveyEntry.Status.Incomplete : SurveyEntry.Status.Available);
      array[i].setName(footerImagePath);
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  public static SurveySetting[] loadSurveyOptions(SurveyOpenHelper helper, SurveyEntry item)
    throws SurveyException
  {
    SurveySetting[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    String where = "survey_id=" + String.valueOf(item.getStartTime());
    try
    {
      cursor = database.query(SurveyLoader.surveyOptionTable, SurveyOptionColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new SurveySetting[0];
    }
    
    array = new SurveySetting[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      array[i] = new SurveySetting(item);
      // refCode becomes the setting key and valueText its value.
      array[i].setKey(cursor.getString(2));
      array[i].setValue(cursor.getString(3));
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  public static MediaItem[] loadSurveyResources(SurveyOpenHelper helper, SurveyEntry item)
    throws SurveyException
  {
    MediaItem[] array;
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    String where = "survey_id=" + String.valueOf(item.getStartTime());
    try
    {
      cursor = database.query(SurveyLoader.surveyResourceTable, SurveyResourceColumns.columns, where, null, null, null, "_id");
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return new MediaItem[0];
    }
    
    array = new MediaItem[cursor.getCount()];
    cursor.moveToFirst();
    int i = 0;
    do
    {
      array[i] = new MediaItem(item);
      // Only the url is copied and every item is typed as Image. The blob stays in the database
      // until loadSurveyResourceFile reads it.
      array[i].setFilePath(cursor.getString(1));
      array[i].setType(MediaType.Image);
      i++;
    } while (cursor.moveToNext());
    cursor.close();
    return array;
  }
  
  /**
   * unless the path is already cached, copies the matching theme attribute's data into a media item for it
   */
  public static void cacheSurveyResource(Context context, SurveyOpenHelper helper, SurveyEntry item, String path)
    throws SurveyException
  {
    // If a cached file already exists for this survey and path, the method returns before touching
    // the database.
    if (CacheCleaner.findCachedFile(context, item, path) != null) {
      return;
    }
    SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = null;
    // Single quotes are doubled so that a path such as it's becomes the literal 'it''s'. A null
    // path becomes the text null through String.valueOf.
    String where = "value='" + String.valueOf(path).replace("'", "''") + "'";
    String[] columns = { "_id" };
    String orderBy = "_id" + SqlStrings.limitClause(1L);
    try
    {
      cursor = database.query(SurveyLoader.themeAttributeTable, columns, where, null, null, null, orderBy);
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    // When no theme attribute has this path as its value, the method returns without caching
    // anything.
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return;
    }
    cursor.moveToFirst();
    long id = cursor.getLong(0);
    cursor.close();
    
    // The result is null when the attribute has no row or its blob length is not positive; in that
    // case nothing is stored.
    ImageCache cache = loadThemeAttributeFile(context, helper, id);
    if (cache != null)
    {
      // The media item is registered with CacheCleaner before checkAgainst receives the loaded
      // cache. The cache is cleared only after that call has used it.
      MediaItem media = new MediaItem(item);
      media.setFilePath(path);
      CacheCleaner.store(context, media);
      media.checkAgainst(context, cache);
      cache.clear();
    }
  }
  
  /**
   * looks up the screen's information image in the theme tables
   */
  public static String loadScreenImage(SQLiteDatabase database, long themeId)
    throws SurveyException
  {
    String result;
    Cursor cursor = null;
    
    // A three-table join from attribute to element to class, so that attributes can be filtered by
    // their class.
    String tableName = SurveyLoader.themeAttributeTable + " INNER JOIN " + SurveyLoader.themeElementTable + " ON (" + SurveyLoader.themeAttributeTable + ".themeElement_id=" + SurveyLoader.themeElementTable + "._id) INNER JOIN " + SurveyLoader.themeClassTable + " ON (" + SurveyLoader.themeElementTable + ".themeClass_id=" + SurveyLoader.themeClassTable + "._id)";
    // Matches on ThemeClass._id, which loadScreens supplies from the screen's themeClass_id
    // column.
    String whereClause = "(" + SurveyLoader.themeClassTable + "._id=" + String.valueOf(themeId) + " AND " + SurveyLoader.themeElementTable + ".refCode='informationimage')";
    String[] columns = { SurveyLoader.themeAttributeTable + ".value" };
    String orderBy = SurveyLoader.themeAttributeTable + "._id" + SqlStrings.limitClause(1L);
    try
    {
      cursor = database.query(tableName, columns, whereClause, null, null, null, orderBy);
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    // Returns "" rather than null when nothing matches; loadScreens passes this straight to
    // setFormat.
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return "";
    }
    cursor.moveToFirst();
    result = cursor.getString(0);
    SurveyLog.logDebug(SurveyLoader.class, "Got screen info image " + result);
    cursor.close();
    return result;
  }
  
  /**
   * looks up the survey's logo in the theme tables
   */
  public static String loadSurveyFooter(SQLiteDatabase database, long themeId)
    throws SurveyException
  {
    String result;
    Cursor cursor = null;
    String tableName = SurveyLoader.themeAttributeTable + " INNER JOIN " + SurveyLoader.themeElementTable + " ON (" + SurveyLoader.themeAttributeTable + ".themeElement_id=" + SurveyLoader.themeElementTable + "._id) INNER JOIN " + SurveyLoader.themeClassTable + " ON (" + SurveyLoader.themeElementTable + ".themeClass_id=" + SurveyLoader.themeClassTable + "._id)";
    // Unlike loadScreenImage, this filters on ThemeClass.theme_id, so a logo element in any class
    // of the theme can match. The lowest attribute _id wins.
    String whereClause = "(" + SurveyLoader.themeClassTable + ".theme_id=" + String.valueOf(themeId) + " AND " + SurveyLoader.themeElementTable + ".refCode='logo')";
    String[] columns = { SurveyLoader.themeAttributeTable + ".value" };
    String orderBy = SurveyLoader.themeAttributeTable + "._id" + SqlStrings.limitClause(1L);
    try
    {
      cursor = database.query(tableName, columns, whereClause, null, null, null, orderBy);
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.DATABASEREADERROR, e);
    }
    if (cursor.getCount() == 0)
    {
      cursor.close();
      return "";
    }
    cursor.moveToFirst();
    result = cursor.getString(0);
    SurveyLog.logDebug(SurveyLoader.class, "Got survey footer " + result);
    cursor.close();
    return result;
  }
  
  /**
   * loads a media resource's data from the blob stored in the sqlite db and instantiates an image cache with the restored stream
   */
  public static ImageCache loadSurveyResourceFile(Context context, SurveyOpenHelper helper, SurveyEntry survey, String filePath)
    throws SurveyException
  {
    int length;
    SQLiteDatabase database;
    database = null;
    Cursor cursor = null;
    OutputStream stream = null;
    Cursor dataCursor = null;
    byte[] up = null;
    int offset = 0;
    
    database = helper.getReadableDatabase();
    String escapedPath = String.valueOf(filePath).replace("'", "''");
    // The first query asks SQLite only for the blob's length, so the loop below knows how many
    // chunks to fetch. The row is picked by survey id and the escaped url.
    String query = "SELECT LENGTH(object) AS length FROM " + SurveyLoader.surveyResourceTable + " WHERE (" + "survey_id=" + String.valueOf(survey.getStartTime()) + " AND " + "url='" + escapedPath + "'" + ")";
    try
    {
      cursor = database.rawQuery(query, null);
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
    }
    // No matching row skips everything and ends in the null return at the bottom.
    if ((cursor != null) && (cursor.moveToFirst()))
    {
      try
      {
        length = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
      }
      catch (Exception e)
      {
        // The cursor is closed before the failure is wrapped, so the error path does not leave it
        // open.
        cursor.close();
        throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
      }
      cursor.close();
      // A zero or negative length returns null before any ImageCache is created, so nothing needs
      // clearing.
      if (length <= 0) {
        return null;
      }
      ImageCache cache;
      cache = new ImageCache();
      // Once the stream is open, each exit path closes it. Each failure path also clears the cache
      // before throwing, so a caller gets either a finished cache or an exception.
      stream = cache.openOutputStream(context);
      // the blob is read in chunks of 500000 bytes
      while (length > 0)
      {
        // Each pass re-selects the row and takes the next SUBSTR window. For example, a length of
        // 1200000 gives three passes at offsets 0, 500000 and 1000000, with the remaining length
        // going to 700000, 200000 and then -300000, which ends the loop.
        query = "SELECT SUBSTR(object," + String.valueOf(offset) + "," + String.valueOf(500000) + ") AS partial " + "FROM " + SurveyLoader.surveyResourceTable + " WHERE (" + "survey_id=" + String.valueOf(survey.getStartTime()) + " AND " + "url='" + escapedPath + "'" + ")";
        try
        {
          dataCursor = database.rawQuery(query, null);
        }
        catch (Exception e)
        {
          // A failure while closing the stream is ignored here, so the original query error is the
          // one reported.
          try
          {
            stream.close();
          }
          catch (IOException ioe) {}
          cache.clear();
          throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
        }
        // If the row disappears between passes, the else branch below aborts the read.
        if ((dataCursor != null) && (dataCursor.moveToFirst()))
        {
          try
          {
            up = dataCursor.getBlob(dataCursor.getColumnIndexOrThrow("partial"));
          }
          catch (Exception e)
          {
            dataCursor.close();
            try
            {
              stream.close();
            }
            catch (IOException ioe) {}
            cache.clear();
            throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
          }
          dataCursor.close();
          try
          {
            // The offset and remaining length advance only after the chunk has been written.
            stream.write(up);
            offset += 500000;
            length -= 500000;
          }
          catch (IOException ioe)
          {
            dataCursor.close();
            try
            {
              stream.close();
            }
            catch (IOException ioe1) {}
            cache.clear();
            throw new SurveyException(ErrorCode.PROVIDERREADERROR, ioe);
          }
        }
        else
        {
          try
          {
            stream.close();
          }
          catch (IOException ioe) {}
          cache.clear();
          // A missing row during a chunk read is reported as a generic exception with a fixed
          // message.
          throw new SurveyException(ErrorCode.PROVIDERREADERROR, new Exception("Failure reading survey resource data."));
        }
      }
      try
      {
        // If the final close fails, the cache is cleared too, so a file whose last write may not
        // have been flushed is not returned.
        stream.close();
      }
      catch (IOException ioe)
      {
        cache.clear();
        throw new SurveyException(ErrorCode.PROVIDERREADERROR, ioe);
      }
      return cache;
    }
    return null;
  }
  
  /**
   * loads a theme attribute's blob from the sqlite db in chunks into a new image cache
   */
  public static ImageCache loadThemeAttributeFile(Context context, SurveyOpenHelper helper, long id)
    throws SurveyException
  {
    int length;
    SQLiteDatabase database;
    database = null;
    Cursor cursor = null;
    OutputStream stream = null;
    Cursor dataCursor = null;
    byte[] up = null;
    int offset = 0;
    
    database = helper.getReadableDatabase();
    // The same chunked copy as loadSurveyResourceFile, keyed on the ThemeAttribute row _id. The id
    // is a long, so no escaping is needed.
    String query = "SELECT LENGTH(object) AS length FROM " + SurveyLoader.themeAttributeTable + " WHERE (" + "_id=" + String.valueOf(id) + ")";
    try
    {
      cursor = database.rawQuery(query, null);
    }
    catch (Exception e)
    {
      throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
    }
    if ((cursor != null) && (cursor.moveToFirst()))
    {
      try
      {
        length = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
      }
      catch (Exception e)
      {
        cursor.close();
        throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
      }
      cursor.close();
      // An empty or missing blob returns null; cacheSurveyResource treats that as nothing to
      // cache.
      if (length <= 0) {
        return null;
      }
      ImageCache cache;
      cache = new ImageCache();
      stream = cache.openOutputStream(context);
      while (length > 0)
      {
        // This uses the same 500000-byte window and the same offset and length updates as the
        // survey resource reader.
        query = "SELECT SUBSTR(object," + String.valueOf(offset) + "," + String.valueOf(500000) + ") AS partial " + "FROM " + SurveyLoader.themeAttributeTable + " WHERE (" + "_id=" + String.valueOf(id) + ")";
        try
        {
          dataCursor = database.rawQuery(query, null);
        }
        catch (Exception e)
        {
          try
          {
            stream.close();
          }
          catch (IOException ioe) {}
          cache.clear();
          throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
        }
        if ((dataCursor != null) && (dataCursor.moveToFirst()))
        {
          try
          {
            up = dataCursor.getBlob(dataCursor.getColumnIndexOrThrow("partial"));
          }
          catch (Exception e)
          {
            dataCursor.close();
            try
            {
              stream.close();
            }
            catch (IOException ioe) {}
            cache.clear();
            throw new SurveyException(ErrorCode.PROVIDERREADERROR, e);
          }
          dataCursor.close();
          try
          {
            stream.write(up);
            offset += 500000;
            length -= 500000;
          }
          catch (IOException ioe)
          {
            dataCursor.close();
            try
            {
              stream.close();
            }
            catch (IOException ioe1) {}
            cache.clear();
            throw new SurveyException(ErrorCode.PROVIDERREADERROR, ioe);
          }
        }
        else
        {
          try
          {
            stream.close();
          }
          catch (IOException ioe) {}
          cache.clear();
          // The message says survey resource even though the row comes from ThemeAttribute; only
          // the error code is shared with the other reader.
          throw new SurveyException(ErrorCode.PROVIDERREADERROR, new Exception("Failure reading survey resource data."));
        }
      }
      try
      {
        stream.close();
      }
      catch (IOException ioe)
      {
        cache.clear();
        throw new SurveyException(ErrorCode.PROVIDERREADERROR, ioe);
      }
      return cache;
    }
    return null;
  }
  
  /**
   * Pairs a select list's row _id with the Session built for it. loadSelectLists creates these
   * holders and loadSelectListItems reads both fields.
   */
  public static class SelectListHolder
  {
    public Session survey;
    public long selectListId;
  }
}
