/*
 * Callback base that receives a group fetch's response code, its message and the parsed GroupInfo;
 * the constructor keeps no state.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

public abstract class GetGroupInfoCallback
{
  public GetGroupInfoCallback(boolean isRunInUIThread)
  {
  }

  public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);
}
