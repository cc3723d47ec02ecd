/*
 * Null-tolerant completion: reports the code and message only when a callback is given.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.api.BasicCallback;

public class CallbackUtils
{
  public static void complete(BasicCallback callback, int responseCode, String responseMessage)
  {
    if (callback != null)
    {
      callback.gotResult(responseCode, responseMessage);
    }
  }
}
