/*
 * Read helpers over stored member JSON. Every call parses a fresh map, so edits to the returned
 * infos persist only after saveMemberInfos is called.
 */
package cn.jpush.im.android.storage;

import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.internal.InternalGroupMemberInfo;
import cn.jpush.im.android.utils.JsonUtils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GroupMemberStorage
{
  public static Map<Long, InternalGroupMemberInfo> getMemberInfos(long groupId)
  {
    String json = GroupMemberInfoStorage.getInstance().queryMemberInfos(groupId);
    return json == null ? null : JsonUtils.parseMemberInfos(json);
  }

  public static Set<Long> getMemberUids(long groupId)
  {
    Map<Long, InternalGroupMemberInfo> infos = getMemberInfos(groupId);
    // An empty set when nothing is stored; otherwise the keys in stored order.
    return infos == null ? new LinkedHashSet<>() : infos.keySet();
  }

  /**
   * Scans for the first member whose type is the owner ordinal; returns 0 when nothing is stored
   * or no member is owner.
   */
  public static long getOwnerUid(long groupId)
  {
    Map<Long, InternalGroupMemberInfo> infos = getMemberInfos(groupId);
    if (infos != null)
    {
      for (InternalGroupMemberInfo info : infos.values())
      {
        if (info.getType() == GroupMemberInfo.Type.group_owner.getValue())
        {
          return info.getUid();
        }
      }
    }
    return 0L;
  }
}
