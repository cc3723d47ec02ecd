/*
 * Shared Gson configured for underscore field names (joinTime maps to join_time), plus lenient
 * parsers that turn bad or empty payloads into null or 0.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.internal.InternalGroupMemberInfo;
import cn.jpush.im.android.tasks.JsonModels;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonUtils
{
  public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

  public static JsonModels.UpdateEntity parseUpdateEntity(String payload)
  {
    try
    {
      // Gson returns null for empty input, and syntax errors are caught, so both cases yield null.
      return GSON.fromJson(payload, JsonModels.UpdateEntity.class);
    }
    catch (JsonParseException e)
    {
      return null;
    }
  }

  public static String parseNickname(String payload)
  {
    JsonElement nickname = parseField(payload, "nickname");
    return nickname == null ? null : nickname.getAsString();
  }

  public static long parseOwnerUid(String payload)
  {
    JsonElement ownerUid = parseField(payload, "owner_uid");
    // Yields 0 when owner_uid is absent or the payload does not parse.
    return ownerUid == null ? 0L : ownerUid.getAsLong();
  }

  /**
   * A LinkedHashMap keeps the array's member order; a repeated uid keeps its last entry.
   */
  public static Map<Long, InternalGroupMemberInfo> parseMemberInfos(String json)
  {
    Map<Long, InternalGroupMemberInfo> infos = new LinkedHashMap<>();
    for (InternalGroupMemberInfo info : GSON.fromJson(json, InternalGroupMemberInfo[].class))
    {
      infos.put(info.getUid(), info);
    }
    return infos;
  }

  /**
   * Returns null for malformed JSON, a non-object payload or a missing field.
   */
  private static JsonElement parseField(String payload, String name)
  {
    try
    {
      JsonObject json = GSON.fromJson(payload, JsonObject.class);
      return json == null ? null : json.get(name);
    }
    catch (JsonParseException e)
    {
      return null;
    }
  }
}
