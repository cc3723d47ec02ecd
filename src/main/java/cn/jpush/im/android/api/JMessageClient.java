/*
 * Public entry point that deletes a group's conversation through the shared ConversationManager
 * singleton.
 */
package cn.jpush.im.android.api;

import cn.jpush.im.android.storage.ConversationManager;

public class JMessageClient
{
  public static void deleteGroupConversation(long groupId)
  {
    ConversationManager.getInstance().deleteGroupConversation(groupId);
  }
}
