/*
 * Wraps one EventNotificationContent, fixed at construction and returned unchanged.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.EventNotificationContent;

public class Message
{
  private final EventNotificationContent content;
  public Message(EventNotificationContent content)
  {
    this.content = content;
  }

  public EventNotificationContent getContent()
  {
    return this.content;
  }
}
