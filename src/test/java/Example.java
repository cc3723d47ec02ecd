/*
 * Runnable demo that starts a local server stub with users and a group, registers an EventBus
 * subscriber and feeds GroupEvents through GroupEventHandler. run blocks until the handler's
 * callback fires, so each batch's output prints before the next batch starts. At the end main
 * prints the stored members to show role, silence and nickname changes.
 */
import cn.jpush.im.android.IMGlobal;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.GroupMemNicknameChangedEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.helpers.groupevent.GroupEventHandler;
import cn.jpush.im.android.internal.InternalGroupMemberInfo;
import cn.jpush.im.android.protocol.im.event.GroupEvent;
import cn.jpush.im.android.storage.GroupMemberStorage;
import cn.jpush.im.api.BasicCallback;
import com.google.protobuf.ByteString;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class Example
{
  private static final long GROUP = 500L;
  private static final long ME = 100L;

  /**
   * Prints each notice's type, user names and text as they are posted.
   */
  @Subscribe
  public void onNotices(OfflineMessageEvent event)
  {
    for (Message message : event.getOfflineMessages())
    {
      System.out.println("notice: " + message.getContent().getEventNotificationType() + " " + message.getContent().getUserNames() + " " + message.getContent().getText());
    }
  }

  @Subscribe
  public void onNicknames(GroupMemNicknameChangedEvent event)
  {
    for (GroupMemNicknameChangedEvent.ChangeEntity change : event.getChangeEntities())
    {
      System.out.println("nickname of " + change.getToUidList() + ": " + change.getNickname());
    }
  }

  @Subscribe
  public void onApproval(GroupApprovedNotificationEvent event)
  {
    System.out.println("approved: " + event.getApprovedUids());
  }

  /**
   * Builds a protobuf GroupEvent. time serves as both event id and create time, and the payload is
   * sent as UTF-8 bytes.
   */
  static GroupEvent event(long gid, long time, int type, long from, int operation, String payload, Long... to)
  {
    return GroupEvent.newBuilder().setEventId(time).setEventType(type).setGroupId(gid).setFromUid(from).addAllToUid(List.of(to)).setOperation(operation).setCreateTime(time).setPayload(ByteString.copyFromUtf8(payload)).build();
  }

  /**
   * Bridges the callback to a future and waits up to 10 seconds; join throws if the callback never
   * fires.
   */
  static int run(GroupEvent... events)
  {
    CompletableFuture<Integer> result = new CompletableFuture<>();
    new GroupEventHandler().handle("example", List.of(events), 0, new BasicCallback()
    {
      @Override
      public void gotResult(int responseCode, String responseMessage)
      {
        System.out.println("callback: " + responseCode + " " + responseMessage);
        result.complete(responseCode);
      }
    });
    return result.orTimeout(10L, TimeUnit.SECONDS).join();
  }

  public static void main(String[] args)
    throws Exception
  {
    ImServerStub server = new ImServerStub();
    server.addUser(1L, "alice");
    server.addUser(2L, "bob");
    server.addUser(3L, "carol");
    server.addUser(ME, "me");
    server.addGroup(GROUP, "Book club", "Monthly reads");
    server.addMember(GROUP, 1L, GroupMemberInfo.Type.group_owner.getValue());
    server.addMember(GROUP, 2L, GroupMemberInfo.Type.group_member.getValue());
    server.addMember(GROUP, ME, GroupMemberInfo.Type.group_member.getValue());
    // The stub's base URL must be set before any handler request, because HttpUtils reads this
    // property on every call.
    System.setProperty("im.server.url", server.start());
    IMGlobal.setMyUid(ME);
    // Registers on the library's bus, the one the event classes post to.
    EventBus.getDefault().register(new Example());

    // The first event targets ME in a group that has no locally stored members yet.
    run(event(GROUP, 1000L, 10, 1L, 0, "", ME));
    // Five events handled as one batch in a single handle call.
    run(event(GROUP, 2000L, 10, 1L, 0, "", 3L), event(GROUP, 3000L, 80, 1L, 1, "", 2L), event(GROUP, 4000L, 65, 1L, 1, "", 3L),
        event(GROUP, 5000L, 85, 2L, 0, "{\"nickname\":\"Bobby\"}", 2L), event(GROUP, 6000L, 12, 1L, 0, "{\"type\":1,\"result\":\"public\"}"));
    for (InternalGroupMemberInfo info : GroupMemberStorage.getMemberInfos(GROUP).values())
    {
      // Type is stored as an ordinal, so indexing values() recovers the role name.
      System.out.println("member " + info.getUid() + ": " + GroupMemberInfo.Type.values()[info.getType()] + " silenced=" + info.isSilenced() + " nickname=" + info.getNickname());
    }
    server.stop();
  }
}
