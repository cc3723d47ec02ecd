/*
 * Event listing group member nickname changes. Each ChangeEntity records who made the change,
 * which uids it applies to, the new nickname and a creation time.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class GroupMemNicknameChangedEvent
{
  private final long groupId;
  private final List<ChangeEntity> changeEntities;

  public GroupMemNicknameChangedEvent(long groupId, List<ChangeEntity> changeEntities)
  {
    this.groupId = groupId;
    this.changeEntities = changeEntities;
  }

  public List<ChangeEntity> getChangeEntities()
  {
    return this.changeEntities;
  }

  /**
   * One change: fromUid is the actor, toUidList holds the members whose nickname becomes nickname,
   * and ctime is its creation time.
   */
  public static class ChangeEntity
  {
    private final long fromUid;
    private final List<Long> toUidList;
    private final String nickname;
    private final long ctime;

    public ChangeEntity(long fromUid, List<Long> toUidList, String nickname, long ctime)
    {
      this.fromUid = fromUid;
      this.toUidList = toUidList;
      this.nickname = nickname;
      this.ctime = ctime;
    }

    public List<Long> getToUidList()
    {
      return this.toUidList;
    }

    public String getNickname()
    {
      return this.nickname;
    }
  }
}
