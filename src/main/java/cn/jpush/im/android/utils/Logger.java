/*
 * Thin wrapper that routes debug to java.util.logging FINE and warnings to WARNING, by tag.
 */
package cn.jpush.im.android.utils;

public class Logger
{
  public static void debug(String tag, String msg)
  {
    java.util.logging.Logger.getLogger(tag).fine(msg);
  }

  public static void warn(String tag, String msg)
  {
    java.util.logging.Logger.getLogger(tag).warning(msg);
  }
}
