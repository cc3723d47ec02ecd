/*
 * Turns a batch of events for one group into local state changes and notification messages.
 * handleEvents runs first. It sorts the events by creation time and folds them into per-instance
 * state: a member-info map loaded from storage, an owner id, a membership set, several flags and
 * the set of targeted user ids. It also sets the inherited selfJoined flag. handleEventsAsync then
 * fetches names for the targeted users and calls syncGroupEvents, which either fetches the group
 * info first or saves the edited member infos, then stores the events and calls dispatchEvents.
 * dispatchEvents builds event messages in the group conversation and posts them, with nickname
 * changes, on the default EventBus.
 */
package cn.jpush.im.android.helpers.groupevent;

import cn.jpush.im.android.IMGlobal;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.GroupMemNicknameChangedEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.InternalEventNotificationContent;
import cn.jpush.im.android.internal.InternalGroupMemberInfo;
import cn.jpush.im.android.protocol.im.event.GroupEvent;
import cn.jpush.im.android.storage.ConversationManager;
import cn.jpush.im.android.storage.EventStorage;
import cn.jpush.im.android.storage.GroupMemberInfoStorage;
import cn.jpush.im.android.storage.GroupMemberStorage;
import cn.jpush.im.android.storage.GroupStorage;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.android.utils.CallbackUtils;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.UserInfoManager;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupEventHandler
  extends BaseEventHandler
{
  private static final String TAG;
  private static final String[] STRINGS;
  /**
   * Member infos of the group, keyed by user id, as read from storage at the start of
   * handleEvents. The map may be null, so every use checks it. handleEvents edits it in event
   * order and syncGroupEvents writes it back.
   */
  private Map<Long, InternalGroupMemberInfo> memberInfos;
  private boolean groupInfoDirty = false;
  /**
   * Set from the last event in time order only: true when that event is type 9 and lists the
   * current user. When true, it stops dispatchEvents from creating a missing conversation.
   */
  private boolean isGroupDissolved = false;
  /**
   * Becomes true once any event targets the current user or is a type 9 event from uid 0; nothing
   * in this class resets it.
   */
  private boolean selfInvolved = false;
  /**
   * Every target uid of every event, in first-seen order. handleEventsAsync fetches their names so
   * dispatchEvents can label them.
   */
  private final Set<Long> involvedUserIds = new LinkedHashSet<>();
  /**
   * Set by the latest type 9, 11 or 82 event; zero means syncGroupEvents applies no owner change.
   */
  private long ownerId = 0L;
  /**
   * Uids added by type 10 events in this batch, minus those later removed by type 9 or 11 events;
   * it is used only to decide selfJoined.
   */
  private final Set<Long> groupMemberIds = new LinkedHashSet<>();
  /**
   * Stays true only while every event is a type 12 update whose payload says the max member count
   * changed; such a batch never creates a conversation.
   */
  private boolean onlyMaxMemberChange = true;
  
  private void dispatchEvents(long groupId, List<GroupEvent> events)
  {
    InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
    int groupFlag = GroupStorage.queryInt(groupId, STRINGS[3]);
    // 0 when the conversation was created here, so it can be dropped again if nothing is shown in it
    int preexisting;
    // A conversation is created only if none exists, isGroupDissolved is false, the stored flag is
    // zero or the user is involved, and the batch is not just max-member-count changes.
    if ((conversation == null) && (!this.isGroupDissolved) && ((groupFlag == 0) || (this.selfInvolved)) && (!this.onlyMaxMemberChange))
    {
      conversation = ConversationManager.getInstance().createConversation(ConversationType.group, String.valueOf(groupId), "", null, 0L);
      preexisting = 0;
    }
    else
    {
      preexisting = 1;
    }
    // With a nonzero flag and no involvement of the current user, nothing is dispatched, not even
    // nickname changes.
    if ((conversation == null) || ((groupFlag != 0) && (!this.selfInvolved))) {
      return;
    }
    List<Message> messages = new ArrayList<>();
    Set<Long> memberUids = GroupMemberStorage.getMemberUids(groupId);
    List<GroupMemNicknameChangedEvent.ChangeEntity> nicknameChanges = new ArrayList<>();
    for (GroupEvent event : events)
    {
      // Works on a copy so that dropping unnamed users leaves the event unchanged. Uid 0 is kept
      // without a name, while other uids with no known name are dropped. For example, targets [0,
      // 5, 7] with no name for 7 give uids [0, 5] and one name, for 5.
      List<Long> targetUids = new ArrayList<>(event.getToUidList());
      List<String> targetNames = new ArrayList<>();
      Iterator<Long> uidIterator = targetUids.iterator();
      while (uidIterator.hasNext())
      {
        Long uid = uidIterator.next();
        if (0L != uid)
        {
          if (UserInfoManager.getUserName(uid) == null)
          {
            uidIterator.remove();
            continue;
          }
          targetNames.add(UserInfoManager.getUserName(uid));
        }
      }
      // Events whose targets were all dropped are skipped, except types 12 and 9, which may have
      // no target.
      if ((12 != event.getEventType()) && (targetUids.isEmpty()) && (9 != event.getEventType()))
      {
        Logger.debug(TAG, new StringBuilder(STRINGS[2]).append(event.getEventType()).toString());
        continue;
      }
      // With a nonzero flag, only events that list the current user or dissolve the group get a
      // message.
      if ((groupFlag != 0) && (!event.getToUidList().contains(IMGlobal.getMyUid())) && (!isGroupDissolveEvent(event))) {
        continue;
      }
      InternalEventNotificationContent content = null;
      switch (event.getEventType())
      {
      case 9: 
        // A type 9 event from uid 0 is shown as the group being dissolved; from a real user it is
        // shown as that user leaving.
        if (event.getFromUid() == 0L) {
          content = new InternalEventNotificationContent(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_dissolved, null, null, true, null);
        } else {
          content = InternalEventNotificationContent.create(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_member_exit, targetUids, targetNames, null);
        }
        break;
      case 10: 
        GroupApprovedNotificationEvent.processAndSendGroupApprovedEvent(event);
        content = InternalEventNotificationContent.create(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_member_added, targetUids, targetNames, memberUids);
        content.setExtra(event.getExtra().toStringUtf8());
        break;
      case 11: 
        content = InternalEventNotificationContent.create(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_member_removed, targetUids, targetNames, null);
        break;
      case 12: 
      {
        // When the payload parses, its result is shown; only the group type and max member count
        // update types replace the default group_info_updated type.
        JsonModels.UpdateEntity updateEntity = JsonUtils.parseUpdateEntity(event.getPayload().toStringUtf8());
        EventNotificationContent.EventNotificationType notificationType = EventNotificationContent.EventNotificationType.group_info_updated;
        String result = "";
        if (null != updateEntity)
        {
          result = updateEntity.result;
          JsonModels.UpdateEntity.Type updateType = JsonModels.UpdateEntity.Type.getTypeFromValue(updateEntity.type);
          if (updateType != null) {
            switch (updateType)
            {
            case group_type_changed: 
              notificationType = EventNotificationContent.EventNotificationType.group_type_changed;
              break;
            case group_max_member_count_changed: 
              notificationType = EventNotificationContent.EventNotificationType.group_max_member_count_changed;
              break;
            default: 
              break;
            }
          }
        }
        content = new InternalEventNotificationContent(groupId, event.getFromUid(), notificationType, false, result);
        break;
      }
      case 65: 
      {
        int operation = event.getOperation();
        EventNotificationContent.EventNotificationType silenceType = null;
        // Operation 1 maps to silence set and 2 to silence cancelled.
        if (operation == 1) {
          silenceType = EventNotificationContent.EventNotificationType.group_member_keep_silence;
        } else if (operation == 2) {
          silenceType = EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel;
        }
        content = InternalEventNotificationContent.create(groupId, event.getFromUid(), silenceType, targetUids, targetNames, null);
        break;
      }
      case 80: 
      {
        int operation = event.getOperation();
        EventNotificationContent.EventNotificationType keeperType;
        if (operation == 1) {
          keeperType = EventNotificationContent.EventNotificationType.group_keeper_added;
        } else if (operation == 2) {
          keeperType = EventNotificationContent.EventNotificationType.group_keeper_removed;
        } else {
          keeperType = null;
        }
        // Any keeper operation other than 1 or 2 yields no message, only a debug log.
        if (keeperType == null)
        {
          Logger.debug(TAG, STRINGS[0]);
          break;
        }
        content = InternalEventNotificationContent.create(groupId, event.getFromUid(), keeperType, targetUids, targetNames, null);
        break;
      }
      case 82: 
        content = InternalEventNotificationContent.create(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_owner_changed, targetUids, targetNames, null);
        break;
      case 85: 
      {
        // Nickname changes produce no message here. They are gathered and posted together after
        // the loop, and they use the event's unfiltered target list.
        String nickname = JsonUtils.parseNickname(event.getPayload().toStringUtf8());
        nicknameChanges.add(new GroupMemNicknameChangedEvent.ChangeEntity(event.getFromUid(), event.getToUidList(), nickname, event.getCreateTime()));
        break;
      }
      default: 
        Logger.warn(TAG, new StringBuilder(STRINGS[1]).append(event.getEventType()).toString());
        break;
      }
      if (content != null) {
        messages.add(conversation.createEventMessage(content, "", STRINGS[4], "", event.getCreateTime(), event.getEventId(), ""));
      }
    }
    // If no message was built, a conversation created at the start of this call is deleted again,
    // so no empty conversation is left behind.
    if (!messages.isEmpty()) {
      EventBus.getDefault().post(new OfflineMessageEvent(conversation, messages));
    } else if (preexisting == 0) {
      JMessageClient.deleteGroupConversation(groupId);
    }
    if (!nicknameChanges.isEmpty()) {
      EventBus.getDefault().post(new GroupMemNicknameChangedEvent(groupId, nicknameChanges));
    }
  }
  
  /**
   * True only for type 9 events with sender uid 0, the case shown as group_dissolved.
   */
  private static boolean isGroupDissolveEvent(GroupEvent event)
  {
    return (event.getEventType() == 9) && (event.getFromUid() == 0L);
  }
  
  /**
   * fetchGroupInfoFirst receives the selfJoined flag. On that path, events are saved and
   * dispatched only when the group info fetch returns code 0, and the callback gets the fetch's
   * code and description. Member infos and the dirty flag are not used on that path.
   */
  private void syncGroupEvents(final long groupId, final List<GroupEvent> events, boolean fetchGroupInfoFirst, final BasicCallback callback)
  {
    if (fetchGroupInfoFirst)
    {
      new GetGroupInfoTask(groupId, new GetGroupInfoCallback(false)
      {
        @Override
        public final void gotResult(int code, String desc, GroupInfo info)
        {
          if (code == 0)
          {
            EventStorage.getInstance().saveEvents(groupId, events);
            GroupEventHandler.this.dispatchEvents(groupId, events);
          }
          CallbackUtils.complete(callback, code, desc);
        }
      }, true, false, false).execute();
      return;
    }
    // A type 12 event in this batch starts a group info refresh with no callback; dispatch goes on
    // without its result.
    if (this.groupInfoDirty) {
      new GetGroupInfoTask(groupId, null, false, false).execute();
    }
    if (this.memberInfos != null)
    {
      Map<Long, InternalGroupMemberInfo> infosToSave;
      // If the current user is not in the edited map, null is passed in place of the map.
      if (!this.memberInfos.containsKey(IMGlobal.getMyUid()))
      {
        infosToSave = null;
      }
      else
      {
        // The stored owner is demoted before the new one is promoted, so if both are the same uid
        // that member ends up as owner.
        if (this.ownerId != 0L)
        {
          long previousOwnerId = GroupMemberStorage.getOwnerUid(groupId);
          InternalGroupMemberInfo previousOwner = this.memberInfos.get(previousOwnerId);
          if (previousOwner != null) {
            previousOwner.setType(GroupMemberInfo.Type.group_member.getValue());
          }
          InternalGroupMemberInfo newOwner = this.memberInfos.get(this.ownerId);
          if (newOwner != null) {
            newOwner.setType(GroupMemberInfo.Type.group_owner.getValue());
          }
        }
        infosToSave = this.memberInfos;
      }
      GroupMemberInfoStorage.getInstance().saveMemberInfos(groupId, infosToSave);
    }
    // Events are stored before dispatch, and this path reports code 0 to the callback.
    EventStorage.getInstance().saveEvents(groupId, events);
    dispatchEvents(groupId, events);
    CallbackUtils.complete(callback, 0, STRINGS[5]);
  }
  
  @Override
  protected final void handleEvents(String source, List<GroupEvent> events, int flag)
  {
    long myUid = IMGlobal.getMyUid();
    // Sorting a copy by creation time makes later events win when they touch the same member or
    // owner; the caller's list keeps its order. The group id comes from the unsorted first
    // element, so events must be non-empty and belong to one group.
    List<GroupEvent> sortedEvents = new ArrayList<>(events);
    sortedEvents.sort(Comparator.comparingLong(GroupEvent::getCreateTime));
    this.memberInfos = GroupMemberStorage.getMemberInfos(events.get(0).getGroupId());
    int index = 0;
    for (GroupEvent event : sortedEvents)
    {
      Logger.debug(TAG, new StringBuilder(STRINGS[10]).append(event.getEventId()).append(STRINGS[6]).append(event.getCreateTime()).append(STRINGS[7]).append(event.getEventType()).append(STRINGS[8]).append(event.getToUidList()).toString());
      index++;
      // Only the last event in time order decides isGroupDissolved.
      if (index == sortedEvents.size()) {
        this.isGroupDissolved = (event.getEventType() == 9) && (event.getToUidList().contains(IMGlobal.getMyUid()));
      }
      List<Long> targetUids = event.getToUidList();
      this.involvedUserIds.addAll(targetUids);
      if ((!this.selfInvolved) && ((targetUids.contains(IMGlobal.getMyUid())) || (isGroupDissolveEvent(event)))) {
        this.selfInvolved = true;
      }
      if (this.onlyMaxMemberChange)
      {
        JsonModels.UpdateEntity updateEntity;
        // For example, two type 12 events with max-member-count payloads keep the flag true. Any
        // other event, or an unparsable payload, clears it for the rest of the batch.
        if (!((event.getEventType() == 12) && ((updateEntity = JsonUtils.parseUpdateEntity(event.getPayload().toStringUtf8())) != null) && (updateEntity.type == JsonModels.UpdateEntity.Type.group_max_member_count_changed.getValue()))) {
          this.onlyMaxMemberChange = false;
        }
      }
      Integer memberTypeValue = null;
      Boolean silenced = null;
      switch (event.getEventType())
      {
      case 9: 
      case 11: 
        this.groupMemberIds.removeAll(targetUids);
        if (this.memberInfos != null) {
          this.memberInfos.keySet().removeAll(targetUids);
        }
        // The payload of a leave or removal event is parsed for an owner uid, which replaces any
        // owner set by earlier events.
        this.ownerId = JsonUtils.parseOwnerUid(event.getPayload().toStringUtf8());
        break;
      case 10: 
        this.groupMemberIds.addAll(targetUids);
        // New members get entries only when the stored map is non-null and non-empty. The join
        // time is the create time divided by 1000 with integer division, so 1700 gives 1.
        if ((this.memberInfos != null) && (!this.memberInfos.isEmpty())) {
          for (long memberUid : targetUids)
          {
            this.memberInfos.put(memberUid, new InternalGroupMemberInfo(memberUid, event.getCreateTime() / 1000L));
          }
        }
        break;
      case 12: 
        this.groupInfoDirty = true;
        break;
      case 65: 
        // Operations other than 1 and 2 leave silenced null, so no member changes.
        if (event.getOperation() == 1) {
          silenced = true;
        } else if (event.getOperation() == 2) {
          silenced = false;
        }
        if (silenced != null) {
          for (long memberUid : targetUids)
          {
            if ((this.memberInfos != null) && (this.memberInfos.containsKey(memberUid))) {
              this.memberInfos.get(memberUid).setSilenced(silenced);
            }
          }
        }
        break;
      case 80: 
      {
        if (event.getOperation() == 1)
        {
          memberTypeValue = GroupMemberInfo.Type.group_keeper.getValue();
        }
        else if (event.getOperation() == 2)
        {
          memberTypeValue = GroupMemberInfo.Type.group_member.getValue();
        }
        if (memberTypeValue != null) {
          for (long memberUid : targetUids)
          {
            if ((this.memberInfos != null) && (this.memberInfos.containsKey(memberUid))) {
              this.memberInfos.get(memberUid).setType(memberTypeValue);
            }
          }
        }
        break;
      }
      case 82: 
      {
        long newOwnerId = 0L;
        // The first target becomes owner. An event with no targets sets the owner back to zero,
        // and if it is the last such event, syncGroupEvents skips the owner update.
        if (!targetUids.isEmpty()) {
          newOwnerId = targetUids.get(0);
        }
        this.ownerId = newOwnerId;
        break;
      }
      case 85: 
      {
        String nickname = JsonUtils.parseNickname(event.getPayload().toStringUtf8());
        long memberUid = 0L;
        if (!targetUids.isEmpty()) {
          memberUid = targetUids.get(0);
        }
        if ((this.memberInfos != null) && (this.memberInfos.containsKey(memberUid))) {
          this.memberInfos.get(memberUid).setNickname(nickname);
        }
        break;
      }
      default: 
        break;
      }
    }
    // groupMemberIds holds only uids added in this batch. selfJoined is therefore set only when a
    // type 10 event added the current user and no later type 9 or 11 event removed them; it is
    // never cleared here.
    if (this.groupMemberIds.contains(myUid)) {
      this.selfJoined = true;
    }
    Logger.debug(TAG, new StringBuilder(STRINGS[9]).append(this.selfJoined).toString());
  }
  
  @Override
  protected final void handleEventsAsync(final List<GroupEvent> events, final BasicCallback callback)
  {
    // The group id is taken from the first element of the unsorted list.
    final long groupId = events.get(0).getGroupId();
    if (!this.involvedUserIds.isEmpty())
    {
      // Names are fetched before syncing so that UserInfoManager.getUserName can find them in
      // dispatchEvents. On a nonzero code the callback gets that error, and no event is saved or
      // dispatched.
      UserInfoManager.fetchUserNames(this.involvedUserIds, new UserInfoManager.UserNamesCallback()
      {
        @Override
        public final void gotResult(int code, String desc, List<String> names)
        {
          if (code != 0)
          {
            CallbackUtils.complete(callback, code, desc);
            return;
          }
          GroupEventHandler.this.syncGroupEvents(groupId, events, GroupEventHandler.this.selfJoined, callback);
        }
      });
      return;
    }
    syncGroupEvents(groupId, events, this.selfJoined, callback);
  }
  
  // Decodes the string table of this class.
  static
  {
    TAG = "";
    String[] decoded = new String[11];
    String encoded = "";
    // Stage starts at -1, so the first value lands at index 0 through the default case. Stages 0
    // to 9 then fill indices 1 to 10, and stage 9 publishes the array as STRINGS and leaves the
    // loop.
    int stage = -1;
    int index = 0;
    outer:
    while (true)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos;
      int decodePending;
      // A one-character string goes straight to the XOR step. Longer strings first pass the length
      // check, which sends them to the XOR step one position at a time until pos reaches the
      // length.
      if (length == 1)
      {
        pos = 0;
        decodePending = 1;
      }
      else
      {
        pos = 0;
        decodePending = 0;
      }
      while (true)
      {
        if (decodePending != 0)
        {
          int next = pos;
          while (true)
          {
            char ch = chars[pos];
            int key;
            // The key for each character depends on its position modulo 5, cycling through five
            // fixed values.
            switch (next % 5)
            {
            case 0: 
              key = 29;
              break;
            case 1: 
              key = 122;
              break;
            case 2: 
              key = 8;
              break;
            case 3: 
              key = 7;
              break;
            default: 
              key = 66;
              break;
            }
            chars[pos] = (char) (ch ^ key);
            next++;
            // For non-empty input this breaks after one character, so each pass of the enclosing
            // loop advances one position.
            if (length != 0) {
              break;
            }
            pos = length;
          }
          pos = next;
          decodePending = 0;
          continue;
        }
        if (length <= pos)
        {
          String value = new String(chars).intern();
          switch (stage)
          {
          case 0: 
            decoded[index] = value;
            encoded = "";
            stage = 1;
            index = 2;
            continue outer;
          case 1: 
            decoded[index] = value;
            encoded = "";
            stage = 2;
            index = 3;
            continue outer;
          case 2: 
            decoded[index] = value;
            encoded = "";
            stage = 3;
            index = 4;
            continue outer;
          case 3: 
            decoded[index] = value;
            encoded = "";
            stage = 4;
            index = 5;
            continue outer;
          case 4: 
            decoded[index] = value;
            encoded = "";
            stage = 5;
            index = 6;
            continue outer;
          case 5: 
            decoded[index] = value;
            encoded = "";
            stage = 6;
            index = 7;
            continue outer;
          case 6: 
            decoded[index] = value;
            encoded = "";
            stage = 7;
            index = 8;
            continue outer;
          case 7: 
            decoded[index] = value;
            encoded = "";
            stage = 8;
            index = 9;
            continue outer;
          case 8: 
            decoded[index] = value;
            index = 10;
            encoded = "";
            stage = 9;
            continue outer;
          case 9: 
            decoded[index] = value;
            STRINGS = decoded;
            break outer;
          default: 
            decoded[index] = value;
            encoded = "";
            stage = 0;
            index = 1;
            continue outer;
          }
        }
        decodePending = 1;
      }
    }
  }
}
