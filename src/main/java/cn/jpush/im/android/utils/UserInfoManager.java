/*
 * Process-wide cache of user names, with a synchronous fetcher that fills it from the /users
 * endpoint.
 */
package cn.jpush.im.android.utils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserInfoManager
{
  private static final int SERVER_ERROR = 1;
  private static final Map<Long, String> USER_NAMES = new ConcurrentHashMap<>();

  public interface UserNamesCallback
  {
    void gotResult(int responseCode, String responseMessage, List<String> userNames);
  }

  public static String getUserName(long uid)
  {
    return USER_NAMES.get(uid);
  }

  /**
   * Walks uids in set order and fetches only uncached ones. A lookup that returns 404 is skipped,
   * so names can be shorter than uids: {2, 50} gives ["user2"] when 50 is unknown. Any IOException
   * aborts with SERVER_ERROR and null names, but keeps the names cached so far. The callback must
   * be non-null.
   */
  public static void fetchUserNames(Set<Long> uids, UserNamesCallback callback)
  {
    List<String> names = new ArrayList<>();
    try
    {
      for (Long uid : uids)
      {
        String json = USER_NAMES.containsKey(uid) ? null : HttpUtils.get("/users/" + uid);
        if (json != null)
        {
          USER_NAMES.put(uid, JsonUtils.GSON.fromJson(json, JsonObject.class).get("username").getAsString());
        }
        if (USER_NAMES.containsKey(uid))
        {
          names.add(USER_NAMES.get(uid));
        }
      }
    }
    catch (IOException e)
    {
      callback.gotResult(SERVER_ERROR, e.toString(), null);
      return;
    }
    callback.gotResult(0, "", names);
  }
}
