/*
 * Singleton that keeps each group's member list as a JSON array string, which GroupMemberStorage
 * parses back into maps.
 */
package cn.jpush.im.android.storage;

import cn.jpush.im.android.internal.InternalGroupMemberInfo;
import cn.jpush.im.android.utils.JsonUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupMemberInfoStorage
{
  private static final GroupMemberInfoStorage INSTANCE = new GroupMemberInfoStorage();
  private final Map<Long, String> memberInfos = new ConcurrentHashMap<>();

  public static GroupMemberInfoStorage getInstance()
  {
    return INSTANCE;
  }

  public void saveMemberInfos(long groupId, Map<Long, InternalGroupMemberInfo> infos)
  {
    // Null clears the group's entry, so later reads see the group as having no stored members.
    if (infos == null)
    {
      this.memberInfos.remove(groupId);
    }
    else
    {
      this.memberInfos.put(groupId, JsonUtils.GSON.toJson(infos.values()));
    }
  }

  /**
   * Package-private, so only the storage package reads the raw JSON.
   */
  String queryMemberInfos(long groupId)
  {
    return this.memberInfos.get(groupId);
  }
}
