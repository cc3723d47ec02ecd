/*
 * Immutable event announcing that users were approved into a group; it is built from a GroupEvent
 * and posted on the library's own EventBus.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.protocol.im.event.GroupEvent;

import java.util.List;

public class GroupApprovedNotificationEvent
{
  private final long groupId;
  private final long approverUid;
  private final List<Long> approvedUids;

  public GroupApprovedNotificationEvent(long groupId, long approverUid, List<Long> approvedUids)
  {
    this.groupId = groupId;
    this.approverUid = approverUid;
    this.approvedUids = approvedUids;
  }

  /**
   * The GroupEvent's from uid becomes the approver and its to-uid list becomes the approved uids,
   * then the event is posted on the default bus.
   */
  public static void processAndSendGroupApprovedEvent(GroupEvent event)
  {
    EventBus.getDefault().post(new GroupApprovedNotificationEvent(event.getGroupId(), event.getFromUid(), event.getToUidList()));
  }

  public List<Long> getApprovedUids()
  {
    return this.approvedUids;
  }
}
