/*
 * A mutable integer pair used as a size or offset, as in Rect2.getSize; add returns a new vector
 * holding the sum and leaves both arguments unchanged.
 */
package com.nokia.phone.sdk.prototype.ui.geom;

public class Vector2
{
  public static final int AXIS_X = 0;
  public static final int AXIS_Y = 1;
  public int x;
  public int y;
  public static int guard;

  public Vector2()
  {
  }

  public Vector2(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public Vector2(Vector2 other)
  {
    this.x = other.x;
    this.y = other.y;
  }

  public static final Vector2 add(Vector2 first, Vector2 second)
  {
    Vector2 sum = new Vector2(first);
    sum.x += second.x;
    sum.y += second.y;
    return sum;
  }
}
