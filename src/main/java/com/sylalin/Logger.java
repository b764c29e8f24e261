/*
 * Wraps Android Log with one process-wide switch: when it is off, only WARN and above print.
 * setLogging always logs the change at DEBUG, bypassing the switch.
 */
package com.sylalin;

import android.util.Log;

public class Logger {

  public Logger() {
  }

  static private boolean m_loggingEnabled = true;

  public static void setLogging(boolean _b) {
    Log.println(Log.DEBUG,"[Logger]","setLogging:"+ _b);
    m_loggingEnabled = _b;
  }

  public static void logMessage(int _priority, String _tag, String _message) {
    if (m_loggingEnabled || _priority >= Log.WARN)
    {
      Log.println(_priority, _tag, _message);
    }
  }

  public static boolean getLogging() {
    return m_loggingEnabled;
  }
}
