/*
 * Mutable member record. A new member starts as a plain group_member, unsilenced and with no
 * nickname; the setters change role, silence and nickname.
 */
package cn.jpush.im.android.internal;

import cn.jpush.im.android.api.model.GroupMemberInfo;

public class InternalGroupMemberInfo
  extends GroupMemberInfo
{
  public InternalGroupMemberInfo(long uid, long joinTime)
  {
    this.uid = uid;
    this.joinTime = joinTime;
    this.type = Type.group_member.getValue();
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public void setSilenced(boolean silenced)
  {
    this.silenced = silenced;
  }

  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }
}
