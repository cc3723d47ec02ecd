/*
 * Group details that Gson deserializes from the group endpoint's JSON.
 */
package cn.jpush.im.android.api.model;

public class GroupInfo
{
  private long gid;
  private String name;
  private String desc;
}
