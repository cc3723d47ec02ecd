/*
 * Singleton registry of group conversations, held in a concurrent map keyed by the group id as a
 * decimal string.
 */
package cn.jpush.im.android.storage;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.internal.InternalConversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationManager
{
  private static final ConversationManager INSTANCE = new ConversationManager();
  private final Map<String, InternalConversation> groupConversations = new ConcurrentHashMap<>();

  public static ConversationManager getInstance()
  {
    return INSTANCE;
  }

  public InternalConversation getGroupConversation(long groupId)
  {
    return this.groupConversations.get(String.valueOf(groupId));
  }

  /**
   * Returns the existing conversation for targetId, or atomically creates one. Only targetId
   * affects the result. It must be the decimal group id, e.g. "3", for getGroupConversation(3) to
   * find it.
   */
  public InternalConversation createConversation(ConversationType type, String targetId, String targetAppKey, String title, long lastMsgDate)
  {
    return this.groupConversations.computeIfAbsent(targetId, id -> new InternalConversation());
  }

  public void deleteGroupConversation(long groupId)
  {
    this.groupConversations.remove(String.valueOf(groupId));
  }
}
