/*
 * A mutable pair of long screen coordinates. cross gives x1·y2 − x2·y1, which is positive when v2
 * turns counterclockwise from v1 with y up.
 */
package racing;

public final class Vector2
{
  public long xCoord;
  public long yCoord;

  public static long cross(Vector2 v1, Vector2 v2)
  {
    return v1.xCoord * v2.yCoord - v2.xCoord * v1.yCoord;
  }

  public final void copyFrom(Vector2 v) {
    this.xCoord = v.xCoord;
    this.yCoord = v.yCoord;
  }

  public final void set(long x, long y) {
    this.xCoord = x;
    this.yCoord = y;
  }
}
