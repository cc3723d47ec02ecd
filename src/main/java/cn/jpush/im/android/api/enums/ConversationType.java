/*
 * Conversation kinds; group is the only constant, used when creating conversations.
 */
package cn.jpush.im.android.api.enums;

public enum ConversationType
{
  group
}
