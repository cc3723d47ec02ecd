/*
 * Event delivering a batch of messages for one conversation, paired with that conversation;
 * subscribers read the batch through getOfflineMessages.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.internal.InternalConversation;

import java.util.List;

public class OfflineMessageEvent
{
  private final InternalConversation conversation;
  private final List<Message> offlineMessages;

  public OfflineMessageEvent(InternalConversation conversation, List<Message> offlineMessages)
  {
    this.conversation = conversation;
    this.offlineMessages = offlineMessages;
  }

  public List<Message> getOfflineMessages()
  {
    return this.offlineMessages;
  }
}
