/*
 * Static cache of each group's raw info JSON. queryInt reads one numeric field and yields 0 when
 * the group or the field is absent, e.g. before a fetch has completed.
 */
package cn.jpush.im.android.storage;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupStorage
{
  private static final Map<Long, JsonObject> GROUP_INFOS = new ConcurrentHashMap<>();

  public static void saveGroupInfo(long groupId, JsonObject info)
  {
    GROUP_INFOS.put(groupId, info);
  }

  public static int queryInt(long groupId, String column)
  {
    JsonObject info = GROUP_INFOS.get(groupId);
    return info == null || !info.has(column) ? 0 : info.get(column).getAsInt();
  }
}
