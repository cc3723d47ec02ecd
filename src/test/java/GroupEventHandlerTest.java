/*
 * JUnit tests that drive GroupEventHandler end to end against a local server stub, capturing every
 * posted bus event in POSTED. Each test uses its own group ids, because the member, conversation
 * and group caches are process-wide and never reset between tests. Helpers seed stored members,
 * run a batch through Example.run and read back notices, stored members and conversations.
 */
import cn.jpush.im.android.IMGlobal;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.GroupMemNicknameChangedEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.GroupMemberInfo.Type;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.InternalGroupMemberInfo;
import cn.jpush.im.android.protocol.im.event.GroupEvent;
import cn.jpush.im.android.storage.ConversationManager;
import cn.jpush.im.android.storage.GroupMemberInfoStorage;
import cn.jpush.im.android.storage.GroupMemberStorage;
import cn.jpush.im.android.storage.GroupStorage;
import cn.jpush.im.android.utils.JsonUtils;
import com.google.protobuf.ByteString;
import org.greenrobot.eventbus.Subscribe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType.*;
import static org.junit.jupiter.api.Assertions.*;

public class GroupEventHandlerTest
{
  private static final long ME = 100L;
  private static final ImServerStub SERVER = new ImServerStub();
  /**
   * Thread-safe list, since subscribers may be called on whichever thread posts.
   */
  private static final List<Object> POSTED = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startServer()
    throws Exception
  {
    // Users 1 to 3 and ME resolve to names on the stub; no other uids are added.
    for (long uid = 1L; uid <= 3L; uid++)
    {
      SERVER.addUser(uid, "user" + uid);
    }
    SERVER.addUser(ME, "me");
    System.setProperty("im.server.url", SERVER.start());
    IMGlobal.setMyUid(ME);
    // Subscribing to Object captures every event posted on the library bus.
    EventBus.getDefault().register(new GroupEventHandlerTest());
  }

  @Subscribe
  public void onEvent(Object event)
  {
    POSTED.add(event);
  }

  static GroupEvent event(long gid, long time, int type, int operation, String payload, Long... to)
  {
    return Example.event(gid, time, type, 1L, operation, payload, to);
  }

  static int run(GroupEvent... events)
  {
    // Cleared before each batch so assertions see only that run's events.
    POSTED.clear();
    return Example.run(events);
  }

  static <T> List<T> posted(Class<T> type)
  {
    return POSTED.stream().filter(type::isInstance).map(type::cast).toList();
  }

  static List<EventNotificationContent> notices()
  {
    return posted(OfflineMessageEvent.class).stream().flatMap(e -> e.getOfflineMessages().stream()).map(Message::getContent).toList();
  }

  static List<?> types()
  {
    return notices().stream().map(EventNotificationContent::getEventNotificationType).toList();
  }

  /**
   * Replaces the group's stored members; the first uid becomes owner and the rest are plain
   * members joined at time 0.
   */
  static void store(long gid, long... uids)
  {
    Map<Long, InternalGroupMemberInfo> infos = new LinkedHashMap<>();
    for (long uid : uids)
    {
      infos.put(uid, new InternalGroupMemberInfo(uid, 0L));
    }
    infos.get(uids[0]).setType(Type.group_owner.getValue());
    GroupMemberInfoStorage.getInstance().saveMemberInfos(gid, infos);
  }

  static InternalConversation conversation(long gid)
  {
    return ConversationManager.getInstance().getGroupConversation(gid);
  }

  static InternalGroupMemberInfo member(long gid, long uid)
  {
    return GroupMemberStorage.getMemberInfos(gid).get(uid);
  }

  @Test
  void memberAdded()
  {
    store(1L, 1L, ME);
    // The extra bytes are expected to surface as the notice's extra text.
    assertEquals(0, run(event(1L, 5500L, 10, 0, "", 2L).toBuilder().setExtra(ByteString.copyFromUtf8("hi")).build()));
    // The join time is expected to be the create time divided by 1000 and rounded down: 5500 gives
    // 5.
    assertEquals(5L, member(1L, 2L).getJoinTime());
    assertEquals(List.of(group_member_added), types());
    assertEquals(List.of("user2"), notices().get(0).getUserNames());
    assertEquals("hi", notices().get(0).getExtra());
    // The added uid is also reported through an approved event.
    assertEquals(List.of(2L), posted(GroupApprovedNotificationEvent.class).get(0).getApprovedUids());
  }

  @Test
  void memberRemovedAndLeft()
  {
    store(2L, 1L, 2L, 3L, ME);
    // One event removes 3. The other, whose payload names 2 as owner, has 1 leave, so 2 must
    // become owner.
    run(event(2L, 1L, 11, 0, "", 3L), event(2L, 1L, 9, 0, "{\"owner_uid\":2}", 1L));
    // After 1 and 3 are removed, the remaining order follows the stored order.
    assertEquals(List.of(2L, ME), List.copyOf(GroupMemberStorage.getMemberUids(2L)));
    assertEquals(2L, GroupMemberStorage.getOwnerUid(2L));
    assertEquals(List.of(group_member_removed, group_member_exit), types());
  }

  @Test
  void groupDissolved()
  {
    store(3L, 1L, ME);
    // The conversation key must be the decimal id so that getGroupConversation(3) finds it.
    ConversationManager.getInstance().createConversation(ConversationType.group, "3", "", null, 0L);
    run(Example.event(3L, 1L, 9, 0L, 0, "", ME));
    // Dissolving appends a notice to the existing conversation and clears the stored members.
    assertEquals(group_dissolved, conversation(3L).getMessages().get(0).getContent().getEventNotificationType());
    assertNull(GroupMemberStorage.getMemberInfos(3L));
    // Group 4 has no existing conversation, and none is created for it.
    run(Example.event(4L, 1L, 9, 0L, 0, "", ME));
    assertNull(conversation(4L));
  }

  @Test
  void groupInfoUpdated()
    throws Exception
  {
    SERVER.addGroup(5L, "five", "");
    // A lone update event is expected to create no conversation.
    run(event(5L, 1L, 12, 0, "{\"type\":2,\"result\":\"500\"}"));
    assertNull(conversation(5L));
    // Three updates: the one without a type gives group_info_updated, the type codes select the
    // other two notice types, and each result becomes the notice text.
    run(event(5L, 2L, 12, 0, "{\"result\":\"renamed\"}"), event(5L, 3L, 12, 0, "{\"type\":1,\"result\":\"public\"}"), event(5L, 4L, 12, 0, "{\"type\":2,\"result\":\"500\"}"));
    assertEquals(List.of(group_info_updated, group_type_changed, group_max_member_count_changed), types());
    assertEquals(List.of("renamed", "public", "500"), notices().stream().map(EventNotificationContent::getText).toList());
    // The group info may be cached asynchronously, so the test polls up to 100 times at 50 ms,
    // five seconds in all, until gid is set.
    for (int i = 0; i < 100 && GroupStorage.queryInt(5L, "gid") == 0; i++)
    {
      Thread.sleep(50L);
    }
    assertEquals(5, GroupStorage.queryInt(5L, "gid"));
  }

  @Test
  void silenceSetAndCleared()
  {
    store(6L, 1L, 2L, ME);
    // Expected to silence member 2 and post keep_silence; the next event, which differs only in
    // operation, is expected to clear it.
    run(event(6L, 1L, 65, 1, "", 2L));
    assertTrue(member(6L, 2L).isSilenced());
    assertEquals(List.of(group_member_keep_silence), types());
    run(event(6L, 2L, 65, 2, "", 2L));
    assertFalse(member(6L, 2L).isSilenced());
    assertEquals(List.of(group_member_keep_silence_cancel), types());
  }

  @Test
  void keeperAddedAndRemoved()
  {
    store(7L, 1L, 2L, ME);
    run(event(7L, 1L, 80, 1, "", 2L));
    assertEquals(Type.group_keeper.getValue(), member(7L, 2L).getType());
    assertEquals(List.of(group_keeper_added), types());
    run(event(7L, 2L, 80, 2, "", 2L));
    assertEquals(Type.group_member.getValue(), member(7L, 2L).getType());
    assertEquals(List.of(group_keeper_removed), types());
    // An operation value outside the two above is expected to post no notice.
    run(event(7L, 3L, 80, 3, "", 2L));
    assertEquals(List.of(), types());
  }

  @Test
  void ownerChanged()
  {
    store(8L, 1L, 2L, ME);
    // Ownership moves: the old owner 1 is demoted to plain member and 2 is promoted.
    run(event(8L, 1L, 82, 0, "", 2L));
    assertEquals(Type.group_member.getValue(), member(8L, 1L).getType());
    assertEquals(Type.group_owner.getValue(), member(8L, 2L).getType());
    assertEquals(List.of(group_owner_changed), types());
  }

  @Test
  void nicknameChanged()
  {
    store(9L, 1L, 2L, ME);
    // Nickname changes are stored and reported through GroupMemNicknameChangedEvent, not as
    // notices.
    run(event(9L, 1L, 85, 0, "{\"nickname\":\"Bo\"}", 2L));
    assertEquals("Bo", member(9L, 2L).getNickname());
    assertEquals("Bo", posted(GroupMemNicknameChangedEvent.class).get(0).getChangeEntities().get(0).getNickname());
    assertEquals(List.of(), types());
  }

  @Test
  void selfJoinedFetchesGroupFirst()
  {
    SERVER.addGroup(10L, "ten", "");
    SERVER.addMember(10L, 1L, Type.group_owner.getValue());
    SERVER.addMember(10L, ME, Type.group_member.getValue());
    // Nothing is stored for group 10, so success together with owner 1 shows that the members were
    // fetched from the stub before the notice.
    assertEquals(0, run(event(10L, 1L, 10, 0, "", ME)));
    assertEquals(1L, GroupMemberStorage.getOwnerUid(10L));
    assertEquals(List.of(group_member_added), types());
    // Group 11 is unknown to the stub, which should give a nonzero code and no posted events.
    assertNotEquals(0, run(event(11L, 1L, 10, 0, "", ME)));
    assertEquals(List.of(), POSTED);
  }

  @Test
  void userNamesFetchedFirst()
    throws Exception
  {
    store(12L, 1L, ME);
    // Uid 50 has no user on the stub, so only user2's name appears.
    run(event(12L, 1L, 10, 0, "", 2L, 50L));
    assertEquals(List.of("user2"), notices().get(0).getUserNames());
    // Removing the unknown user 51 from an unstored group yields no conversation and no notice.
    run(event(13L, 1L, 11, 0, "", 51L));
    assertNull(conversation(13L));
    assertEquals(List.of(), types());
    // A stopped stub's URL makes every request fail. The previous URL is restored in finally so
    // that later tests reach the running stub.
    ImServerStub stopped = new ImServerStub();
    String url = System.setProperty("im.server.url", stopped.start());
    stopped.stop();
    store(14L, 1L, 20L, ME);
    try
    {
      assertNotEquals(0, run(event(14L, 1L, 11, 0, "", 20L)));
    }
    finally
    {
      System.setProperty("im.server.url", url);
    }
    // After the failure the member stays stored and nothing is posted.
    assertTrue(GroupMemberStorage.getMemberUids(14L).contains(20L));
    assertEquals(List.of(), POSTED);
  }

  @Test
  void jsonUtilsOnEmptyOrBadPayload()
  {
    // Empty and malformed payloads become null, and a missing owner_uid becomes 0.
    assertNull(JsonUtils.parseUpdateEntity(""));
    assertNull(JsonUtils.parseUpdateEntity("{bad"));
    assertNull(JsonUtils.parseNickname("[1]"));
    assertEquals(0L, JsonUtils.parseOwnerUid("{}"));
  }
}
