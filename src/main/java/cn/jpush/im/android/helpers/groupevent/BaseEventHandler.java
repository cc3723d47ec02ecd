/*
 * Template for group-event handlers. handle runs the synchronous handleEvents pass first, then
 * handleEventsAsync, which receives the callback that reports completion.
 */
package cn.jpush.im.android.helpers.groupevent;

import cn.jpush.im.android.protocol.im.event.GroupEvent;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class BaseEventHandler
{
  protected boolean selfJoined = false;

  public void handle(String source, List<GroupEvent> events, int flag, BasicCallback callback)
  {
    handleEvents(source, events, flag);
    handleEventsAsync(events, callback);
  }

  protected abstract void handleEvents(String source, List<GroupEvent> events, int flag);

  protected abstract void handleEventsAsync(List<GroupEvent> events, BasicCallback callback);
}
