/*
 * Classifies an exception as a network failure by its type, either directly or as the direct cause
 * of a SurveyException. Other types are logged with their class name and count as not
 * network-related.
 */
package app.dialog;

import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;

public class NetworkErrors {

  public static boolean isNetworkException(Exception e) {
    if (e == null)
      return false;
    // Exact class checks leave out subclasses, while SocketException and SSLException use
    // instanceof, so subclasses such as ConnectException also count.
    if (e.getClass() == UnknownHostException.class)
      return true;
    if (e instanceof SocketException)
      return true;
    if (e.getClass() == HttpRetryException.class)
      return true;
    if (e.getClass() == UnknownServiceException.class)
      return true;
    if (e instanceof SSLException)
      return true;
    if (e.getClass() == ConnectTimeoutException.class)
      return true;
    if (e.getClass() == SocketTimeoutException.class)
      return true;
    String exName = e.getClass().toString();
    SurveyLog.logTech(NetworkErrors.class, "ExInfo: " + exName);
    return false;
  }

  public static boolean isNetworkError(SurveyException e) {
    return e.getCause() instanceof Exception && isNetworkException((Exception) e.getCause());
  }
}
