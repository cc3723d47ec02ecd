/*
 * One member's record; type holds a Type ordinal, so 0 is owner, 1 is keeper and 2 is member.
 */
package cn.jpush.im.android.api.model;

public class GroupMemberInfo
{
  protected long uid;
  protected int type;
  protected boolean silenced;
  protected String nickname;
  protected long joinTime;

  public enum Type
  {
    group_owner, group_keeper, group_member;

    /**
     * The int code is the ordinal, so reordering the constants changes stored codes and any
     * Type.values()[type] lookup.
     */
    public int getValue()
    {
      return ordinal();
    }
  }

  public long getUid()
  {
    return this.uid;
  }

  public int getType()
  {
    return this.type;
  }

  public boolean isSilenced()
  {
    return this.silenced;
  }

  public String getNickname()
  {
    return this.nickname;
  }

  public long getJoinTime()
  {
    return this.joinTime;
  }
}
