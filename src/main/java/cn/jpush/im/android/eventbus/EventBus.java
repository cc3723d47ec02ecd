/*
 * Library-owned greenrobot bus singleton, separate from greenrobot's own default instance.
 */
package cn.jpush.im.android.eventbus;

public class EventBus
  extends org.greenrobot.eventbus.EventBus
{
  private static final EventBus DEFAULT = new EventBus();

  public static EventBus getDefault()
  {
    return DEFAULT;
  }
}
