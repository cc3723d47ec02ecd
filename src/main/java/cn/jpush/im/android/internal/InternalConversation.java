/*
 * In-memory conversation that keeps its messages in a copy-on-write list, so readers can iterate
 * while events are appended.
 */
package cn.jpush.im.android.internal;

import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InternalConversation
{
  private final List<Message> messages = new CopyOnWriteArrayList<>();

  /**
   * Wraps content in a new Message, appends it to the end of this conversation and returns that
   * same instance.
   */
  public Message createEventMessage(EventNotificationContent content, String fromId, String fromName, String fromAppKey, long createTime, long serverMessageId, String targetAppKey)
  {
    Message message = new Message(content);
    this.messages.add(message);
    return message;
  }

  public List<Message> getMessages()
  {
    return this.messages;
  }
}
