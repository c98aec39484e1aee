/*
 * Writes application log records as one JSON object per line into a rotating set of files under
 * the app's "log" directory, and can join those files into one temp file for sending. open builds
 * the path, then init attaches a FileHandler carrying a LogFormatter to a named java.util.logging
 * Logger. action, error, exception and tech send records through that logger, and the formatter
 * turns each record into Gson output. close detaches and nulls everything, so the logging methods
 * must not be called after it or after a failed open. packLogs works only on files already on disk
 * and needs no open instance.
 */
package app.dialog;

import android.content.Context;

import com.teltaria.engine.net.service.model.json.LogRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

public class AppLogger {

  private FileHandler handler;
  private String path;
  private LogFormatter formatter;
  /**
   * Null until init succeeds, and again after close or a failed init; the logging methods
   * dereference it without a check.
   */
  private Logger logger;

  private AppLogger(String path) {
    this.path = path;
    logger = null;
  }

  /**
   * Builds the chain in order: logger, handler, formatter, then wiring. A failure nulls the logger
   * field before rethrowing as SurveyException; once the formatter exists, a failure also closes
   * the handler and releases the formatter.
   */
  private void init() throws SurveyException {
    try {
      // getLogger returns the one logger kept for this name in the process, so every opened
      // AppLogger adds its handler to the same logger. Level.ALL lets SEVERE and the custom levels
      // through.
      logger = Logger.getLogger("com.teltaria.engine.logfile");
      logger.setLevel(Level.ALL);
    } catch (Exception e) {
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    try {
      // Rotates over 10 files of at most 1024 * 50 = 51200 bytes each. With no %g in the path,
      // FileHandler appends .0 to .9 to the name, which is what packLogs matches. append=true
      // keeps existing content when the file is reopened.
      handler = new FileHandler(path, (1024 * 50), 10, true);
    } catch (Exception e) {
      logger = null;
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    try {
      formatter = new LogFormatter();
    } catch (Exception e) {
      logger = null;
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    try {
      handler.setFormatter(formatter);
    } catch (Exception e) {
      handler.close();
      handler = null;
      formatter.release();
      formatter = null;
      logger = null;
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
    try {
      logger.addHandler(handler);
      // Without this, records would also reach the parent handlers, such as the root console
      // handler.
      logger.setUseParentHandlers(false);
    } catch (Exception e) {
      handler.close();
      handler = null;
      formatter.release();
      formatter = null;
      logger = null;
      throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
    }
  }

  /**
   * Returns the "log" folder under the app's internal files dir and creates it on first use; the
   * mkdir result is not checked, so callers get the File either way.
   */
  public static File getLogDir(Context context) {
    File appDir = context.getFilesDir();
    File result = new File(appDir.getAbsolutePath() + File.separator + "log");
    if (result.exists() == false) {
      result.mkdir();
    }
    return result;
  }

  /**
   * Any failure, including the SurveyException from init, leaves through sneakyThrow as an
   * undeclared throw, so callers need no throws clause but can still receive a SurveyException at
   * runtime.
   */
  public static AppLogger open(Context context) {
    try {
      AppLogger result;
      String filePath;
      File folder;
      try {
        folder = getLogDir(context);
        filePath = folder.getAbsolutePath() + File.separator + "application.log";
      } catch (Exception e) {
        throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
      }

      result = new AppLogger(filePath);
      try {
        result.init();
      } catch (SurveyException e) {
        throw e;
      }
      return result;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type parameter is erased and checks nothing. At the call in open, T is
    // inferred as RuntimeException, so the compiler lets the checked exception pass.
    throw (T) thrown;
  }

  /**
   * Copies one file onto the shared output in 4 KB chunks and returns false on an IOException. The
   * output stays open for the next file.
   */
  private static boolean appendFile(File file, OutputStream outStream) {
    try {
      InputStream inStream = new FileInputStream(file);
      byte[] buffer = new byte[4096];
      int readed = 0;
      while ((readed = inStream.read(buffer)) > 0) {
        outStream.write(buffer, 0, readed);
      }
      inStream.close();
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Joins the rotated log files into a new temp file in the cache dir and returns it. It returns
   * null when the temp file can't be made, the folder can't be listed, no file matches, or the
   * output can't be opened or written. The caller owns the returned file.
   */
  public static File packLogs(Context context) {
    FilenameFilter fileNameFilter = new FilenameFilter() {

      public boolean accept(File dir, String filename) {
        // Matches generation names application.log.0 to application.log.9. The whole name must
        // match, so the handler's .lck lock file is left out. The unescaped dot inside
        // application.log matches any character.
        if (filename.matches("application.log\\.\\d")) {
          return true;
        }
        return false;
      }
    };

    File cacheDir = context.getCacheDir();
    File result = null;
    try {
      result = File.createTempFile("_applicaion", "templog", cacheDir);
      if (result == null)
        return null;
    } catch (IOException e1) {
      return null;
    }

    File[] logsList = null;
    try {
      logsList = getLogDir(context).listFiles(fileNameFilter);
    } catch (Exception e) {
      return null;
    }
    if (logsList == null || logsList.length == 0) {
      return null;
    }

    // Проверить, что массив существует и содержит как минимум один элемент

    // Отсортировать массив в обратном алфавитном порядке -
    // (в этом случае от файла лога с самым большим номером до application.log)
    Arrays.sort(logsList, Collections.reverseOrder());

    OutputStream outStream = null;
    try {
      outStream = new FileOutputStream(result);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    }

    try {
      // The reverse path order puts .9 first and .0 last; FileHandler keeps the newest records in
      // .0, so the output runs roughly from oldest to newest. appendFile's result is ignored, so a
      // file that fails mid-read adds what was copied so far and the loop goes on.
      for (File logFile : logsList) {
        appendFile(logFile, outStream);
      }
    } catch (Exception e) {
      try {
        outStream.close();
      } catch (IOException e2) {
      }
      return null;
    }

    try {
      outStream.close();
    } catch (IOException e) {
    }
    return result;
  }

  /**
   * Detaches only this instance's handler, closes the file and nulls every field. Any exception,
   * such as on a second call when the fields are already null, is swallowed.
   */
  public void close() {
    try {
      logger.removeHandler(handler);
      handler.close();
      handler = null;
      formatter.release();
      formatter = null;
      logger = null;
    } catch (Exception e) {

    }
  }

  /**
   * category is passed as the source class name, which LogFormatter writes to the record's c
   * field. The empty method name is not written.
   */
  public void action(String category, String message) {
    logger.logp(CustomLevel.action(), category, "", message);
  }

  public void error(String category, String message) {
    logger.logp(Level.SEVERE, category, "", message);
  }

  /**
   * The Throwable reaches the s field as its message followed by its stack frames.
   */
  public void exception(String category, String message, Throwable ex) {
    logger.logp(Level.SEVERE, category, "", message, ex);
  }

  public void tech(String category, String message) {
    logger.logp(CustomLevel.tech(), category, "", message);
  }

  /**
   * Levels just above WARNING (900 on the standard scale): ACTION is 901 and TECH is 902, both
   * below SEVERE at 1000, so each appears under its own name in the l field.
   */
  private static class CustomLevel extends Level {

    /**
     * Log action level
     */
    private static final Level ACTION = new CustomLevel("ACTION", Level.WARNING.intValue() + 1);

    /**
     * Log level for technical messages
     */
    private static final Level TECH = new CustomLevel("TECH", Level.WARNING.intValue() + 2);

    public CustomLevel(String name, int level) {
      super(name, level);
    }

    public static Level action() {
      return ACTION;
    }

    public static Level tech() {
      return TECH;
    }
  }

  /**
   * Serializes each record with a Gson set to a date pattern of day, month, year, time and zone
   * offset. After release drops the Gson, format returns empty strings.
   */
  private static class LogFormatter extends Formatter {

    private GsonBuilder builder;
    private Gson dateFormatter;

    public LogFormatter() {
      try {
        builder = new GsonBuilder();
        builder.setDateFormat("dd-MM-yyyy HH:mm:ss Z");
        dateFormatter = builder.create();
      } catch (Exception e) {
        builder = null;
        dateFormatter = null;
      }
    }

    public void release() {
      builder = null;
      dateFormatter = null;
    }

    /**
     * Joins the message, if any, with each stack frame on its own line. Causes are not walked, and
     * a Throwable with no message and no frames gives an empty string.
     */
    private String throwableToString(Throwable ex) {
      String result = "";
      if (ex == null) {
        return "";
      }
      if (ex.getMessage() != null) {
        result += ex.getMessage();
      }
      if (ex.getStackTrace() != null) {
        StackTraceElement[] elements = ex.getStackTrace();
        if (elements != null) {
          for (StackTraceElement elem : elements) {
            result += "\n";
            result += elem.toString();
          }
        }
      }
      return result;
    }

    /**
     * Maps a JUL record onto the JSON fields: d from the event millis, l from the level name such
     * as ACTION or SEVERE, c from the source class name that holds the category, m from the raw
     * message, and s from the throwable or null. Gson skips null fields by default, so s is absent
     * for plain messages.
     */
    private LogRecord.RecordObject toRecord(java.util.logging.LogRecord logRecord) {
      LogRecord.RecordObject result = new LogRecord.RecordObject();
      result.d = new Date(logRecord.getMillis());
      result.l = logRecord.getLevel().getName();
      result.c = logRecord.getSourceClassName();
      result.m = logRecord.getMessage();
      if (logRecord.getThrown() != null) {
        result.s = throwableToString(logRecord.getThrown());
      } else {
        result.s = null;
      }
      return result;
    }

    @Override
    public String format(java.util.logging.LogRecord logRecord) {
      String result;
      try {
        LogRecord.RecordObject record = toRecord(logRecord);
        result = dateFormatter.toJson(record);
      } catch (Exception e) {
        return "";
      }
      return result + "\n";
    }
  }
}
