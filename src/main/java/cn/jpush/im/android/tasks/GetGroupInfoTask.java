/*
 * Fetches a group's info, and optionally its member list, over HTTP, caches the results in
 * GroupStorage and GroupMemberInfoStorage, and reports a code to the callback. When
 * waitForCompletion is set, execute runs the fetch on the caller's thread; otherwise it runs on a
 * new thread, and the callback runs on that same thread. The code is 0 on success, GROUP_NOT_FOUND
 * when a request returns 404, and SERVER_ERROR on any IOException, with the exception text as the
 * message.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.storage.GroupMemberInfoStorage;
import cn.jpush.im.android.storage.GroupStorage;
import cn.jpush.im.android.utils.HttpUtils;
import cn.jpush.im.android.utils.JsonUtils;
import com.google.gson.JsonObject;

import java.io.IOException;

public class GetGroupInfoTask
{
  private static final int SERVER_ERROR = 1;
  private static final int GROUP_NOT_FOUND = 2;
  private final long groupId;
  private final GetGroupInfoCallback callback;
  private final boolean withMembers;
  private final boolean waitForCompletion;

  public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean withMembers, boolean waitForCompletion, boolean flag)
  {
    this.groupId = groupId;
    this.callback = callback;
    this.withMembers = withMembers;
    this.waitForCompletion = waitForCompletion;
  }

  public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean waitForCompletion, boolean flag)
  {
    this(groupId, callback, false, waitForCompletion, flag);
  }

  public void execute()
  {
    if (this.waitForCompletion)
    {
      run();
    }
    else
    {
      new Thread(this::run).start();
    }
  }

  private void run()
  {
    int code = 0;
    String desc = "";
    GroupInfo info = null;
    try
    {
      String infoJson = HttpUtils.get("/groups/" + this.groupId);
      String membersJson = this.withMembers ? HttpUtils.get("/groups/" + this.groupId + "/members") : null;
      // When members are requested, a 404 on either request reports not found and caches nothing;
      // info stays null.
      if (infoJson == null || (this.withMembers && membersJson == null))
      {
        code = GROUP_NOT_FOUND;
        desc = "unknown group";
      }
      else
      {
        info = JsonUtils.GSON.fromJson(infoJson, GroupInfo.class);
        // The raw JSON is cached as well, so GroupStorage.queryInt can read individual columns.
        GroupStorage.saveGroupInfo(this.groupId, JsonUtils.GSON.fromJson(infoJson, JsonObject.class));
        if (this.withMembers)
        {
          // Replaces the group's whole stored member list.
          GroupMemberInfoStorage.getInstance().saveMemberInfos(this.groupId, JsonUtils.parseMemberInfos(membersJson));
        }
      }
    }
    catch (IOException e)
    {
      code = SERVER_ERROR;
      desc = e.toString();
    }
    if (this.callback != null)
    {
      this.callback.gotResult(code, desc, info);
    }
  }
}
