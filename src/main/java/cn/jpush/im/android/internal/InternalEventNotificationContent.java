/*
 * Writable subclass used internally to build notices. The constructors fill the inherited fields.
 * create also works out, from stored member data, whether the affected users include the group
 * owner.
 */
package cn.jpush.im.android.internal;

import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.storage.GroupMemberStorage;

import java.util.List;
import java.util.Set;

public class InternalEventNotificationContent
  extends EventNotificationContent
{
  public InternalEventNotificationContent(long groupId, long operatorUid, EventNotificationType type, List<Long> userIds, List<String> userNames, boolean containsGroupOwner, String text)
  {
    this.groupId = groupId;
    this.operatorUid = operatorUid;
    this.eventNotificationType = type;
    this.userIds = userIds;
    this.userNames = userNames;
    this.containsGroupOwner = containsGroupOwner;
    this.text = text;
  }

  /**
   * Variant without affected users; userIds and userNames stay null.
   */
  public InternalEventNotificationContent(long groupId, long operatorUid, EventNotificationType type, boolean containsGroupOwner, String text)
  {
    this(groupId, operatorUid, type, null, null, containsGroupOwner, text);
  }

  public static InternalEventNotificationContent create(long groupId, long operatorUid, EventNotificationType type, List<Long> userIds, List<String> userNames, Set<Long> memberUids)
  {
    // The owner comes from stored members. When it is unknown, getOwnerUid gives 0, so the flag is
    // true only if userIds contains 0. userIds must be non-null.
    boolean containsGroupOwner = userIds.contains(GroupMemberStorage.getOwnerUid(groupId));
    InternalEventNotificationContent content = new InternalEventNotificationContent(groupId, operatorUid, type, userIds, userNames, containsGroupOwner, null);
    content.memberUids = memberUids;
    return content;
  }

  public void setExtra(String extra)
  {
    this.extra = extra;
  }
}
