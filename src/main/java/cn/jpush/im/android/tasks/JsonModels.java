/*
 * Gson models for group update payloads; UpdateEntity pairs a numeric type code with a result
 * string.
 */
package cn.jpush.im.android.tasks;

public class JsonModels
{
  public static class UpdateEntity
  {
    public int type;
    public String result;

    public enum Type
    {
      group_type_changed(1),
      group_max_member_count_changed(2);

      private final int value;

      Type(int value)
      {
        this.value = value;
      }

      public int getValue()
      {
        return this.value;
      }

      /**
       * Linear lookup by code. It returns null for any code without a constant, e.g. 0 when the
       * payload has no type field.
       */
      public static Type getTypeFromValue(int value)
      {
        for (Type type : values())
        {
          if (type.value == value)
          {
            return type;
          }
        }
        return null;
      }
    }
  }
}
