/*
 * Process-wide static holder for the current user's uid; reads 0 until set.
 */
package cn.jpush.im.android;

public class IMGlobal
{
  private static long myUid;

  public static long getMyUid()
  {
    return myUid;
  }

  public static void setMyUid(long uid)
  {
    myUid = uid;
  }
}
