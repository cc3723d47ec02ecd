/*
 * Data holder for a group event notice carried by a Message: its type, group, operator, affected
 * users and their names, text and extra. The fields are protected and are exposed here only
 * through getters. InternalEventNotificationContent fills them, so API callers get a read-only
 * view.
 */
package cn.jpush.im.android.api.content;

import java.util.List;
import java.util.Set;

public class EventNotificationContent
{
  protected long groupId;
  protected long operatorUid;
  protected EventNotificationType eventNotificationType;
  protected List<Long> userIds;
  protected List<String> userNames;
  protected boolean containsGroupOwner;
  protected String text;
  protected String extra;
  protected Set<Long> memberUids;

  public enum EventNotificationType
  {
    group_member_added,
    group_member_exit,
    group_member_removed,
    group_dissolved,
    group_info_updated,
    group_type_changed,
    group_max_member_count_changed,
    group_member_keep_silence,
    group_member_keep_silence_cancel,
    group_keeper_added,
    group_keeper_removed,
    group_owner_changed
  }

  public EventNotificationType getEventNotificationType()
  {
    return this.eventNotificationType;
  }

  public List<String> getUserNames()
  {
    return this.userNames;
  }

  public String getText()
  {
    return this.text;
  }

  public String getExtra()
  {
    return this.extra;
  }
}
