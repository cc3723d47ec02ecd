/*
 * Singleton that accumulates group events per group id, appending each saved batch in order to a
 * copy-on-write list.
 */
package cn.jpush.im.android.storage;

import cn.jpush.im.android.protocol.im.event.GroupEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventStorage
{
  private static final EventStorage INSTANCE = new EventStorage();
  private final Map<Long, List<GroupEvent>> events = new ConcurrentHashMap<>();

  public static EventStorage getInstance()
  {
    return INSTANCE;
  }

  public void saveEvents(long groupId, List<GroupEvent> events)
  {
    // computeIfAbsent makes list creation atomic, so concurrent first saves for a group share one
    // list.
    this.events.computeIfAbsent(groupId, id -> new CopyOnWriteArrayList<>()).addAll(events);
  }
}
