/*
 * An axis-aligned integer rectangle stored as two mutable corner Points, used for widget bounds
 * and clip areas. Width and height are always bottomRight minus topLeft, so the size, containment,
 * overlap and center methods all derive from the four corner values, and setBounds, copyFrom,
 * union, intersect and translate rewrite those values in place instead of replacing the Point
 * objects.
 */
package com.nokia.phone.sdk.prototype.ui.geom;

public class Rect2
{
  /**
   * Each constructor and copyFrom copy coordinates into this rect's own Point objects, so rects
   * built from other points or rects do not share corners with them.
   */
  public Point topLeft = new Point();

  public Point bottomRight = new Point();
  public static int guard;

  public Rect2()
  {
  }

  public Rect2(Rect2 other)
  {
    copyFrom(other);
  }

  public Rect2(Point start, Point end)
  {
    this.topLeft.x = start.x;
    this.topLeft.y = start.y;
    this.bottomRight.x = end.x;
    this.bottomRight.y = end.y;
  }

  public Rect2(Point origin, Vector2 size)
  {
    this.topLeft.x = origin.x;
    this.topLeft.y = origin.y;
    // The size is added to the origin, so origin (2,3) with size (4,5) gives bottomRight (6,8) and
    // width 4.
    this.bottomRight.x = (origin.x + size.x);
    this.bottomRight.y = (origin.y + size.y);
  }

  public void setBounds(int left, int top, int right, int bottom)
  {
    this.topLeft.x = left;
    this.topLeft.y = top;
    this.bottomRight.x = right;
    this.bottomRight.y = bottom;
  }

  public void copyFrom(Rect2 other)
  {
    this.topLeft.x = other.topLeft.x;
    this.topLeft.y = other.topLeft.y;
    this.bottomRight.x = other.bottomRight.x;
    this.bottomRight.y = other.bottomRight.y;
  }

  public int getWidth()
  {
    return this.bottomRight.x - this.topLeft.x;
  }

  public int getHeight()
  {
    return this.bottomRight.y - this.topLeft.y;
  }

  public Vector2 getSize()
  {
    return new Vector2(getWidth(), getHeight()); } 

  public boolean contains(Point p)
  {
    // Both edges are inclusive, so for (0,0)-(4,4) the point (4,4) is inside.
    return (p.x >= this.topLeft.x) && (p.y >= this.topLeft.y)
        && (p.x <= this.bottomRight.x) && (p.y <= this.bottomRight.y);
  }

  public void union(Rect2 other)
  {
    int left = this.topLeft.x;
    int top = this.topLeft.y;
    int right = this.bottomRight.x;
    int bottom = this.bottomRight.y;
    int otherLeft = other.topLeft.x;
    int otherTop = other.topLeft.y;
    int otherRight = other.bottomRight.x;
    int otherBottom = other.bottomRight.y;
    // Takes the bounding box of both rects without skipping empty ones: (0,0)-(2,2) with
    // (1,1)-(5,3) gives (0,0)-(5,3).
    left = Math.min(left, otherLeft);
    top = Math.min(top, otherTop);
    right = Math.max(right, otherRight);
    bottom = Math.max(bottom, otherBottom);
    this.topLeft.x = left;
    this.topLeft.y = top;
    this.bottomRight.x = right;
    this.bottomRight.y = bottom;

    if (com.nokia.phone.sdk.prototype.widget.Widget.guardFlag) {
      guard = (guard + 1);
    }
  }

  public boolean intersects(Rect2 other)
  {
    int width = getWidth();
    int height = getHeight();
    int otherWidth = other.getWidth();
    int otherHeight = other.getHeight();
    // A rect with zero or negative width or height never intersects anything.
    if ((otherWidth <= 0) || (otherHeight <= 0) || (width <= 0) || (height <= 0)) {
      return false;
    }
    // Edge tests are strict, so rects that only touch do not intersect: (0,0)-(2,2) and
    // (2,0)-(4,2) fail because right 2 is not greater than otherLeft 2.
    int left = this.topLeft.x;
    int top = this.topLeft.y;
    int otherLeft = other.topLeft.x;
    int otherTop = other.topLeft.y;
    int otherRight = otherLeft + otherWidth;
    int otherBottom = otherTop + otherHeight;
    int right = left + width;
    int bottom = top + height;
    // each edge test also accepts a sum that overflowed
    return ((otherRight < otherLeft) || (otherRight > left))
        && ((otherBottom < otherTop) || (otherBottom > top))
        && ((right < left) || (right > otherLeft))
        && ((bottom < top) || (bottom > otherTop));
  }

  public void intersect(Rect2 other)
  {
    int left = this.topLeft.x;
    int top = this.topLeft.y;
    int otherLeft = other.topLeft.x;
    int otherTop = other.topLeft.y;
    int right = this.bottomRight.x;
    int bottom = this.bottomRight.y;
    int otherRight = other.bottomRight.x;
    int otherBottom = other.bottomRight.y;
    // Clamps each edge to the overlap: (0,0)-(4,4) with (2,1)-(6,3) becomes (2,1)-(4,3).
    if (left < otherLeft) {
      left = otherLeft;
    }
    if (top < otherTop) {
      top = otherTop;
    }
    if (right > otherRight) {
      right = otherRight;
    }
    if (bottom > otherBottom) {
      bottom = otherBottom;
    }
    // Disjoint rects give a negative size here: (0,0)-(1,1) with (3,3)-(5,5) gives left 3, right
    // 1, width -2, so bottomRight ends left of topLeft, which intersects then treats as empty.
    int width = right - left;
    int height = bottom - top;
    if (width < Integer.MIN_VALUE) {
      width = Integer.MIN_VALUE;
    }
    if (height < Integer.MIN_VALUE) {
      height = Integer.MIN_VALUE;
    }
    this.topLeft.x = left;
    this.topLeft.y = top;
    this.bottomRight.x = left + width;
    this.bottomRight.y = top + height;
    if (guard != 0) {
      com.nokia.phone.sdk.prototype.widget.Widget.guardFlag = !com.nokia.phone.sdk.prototype.widget.Widget.guardFlag;
    }
  }

  public void translate(int dx, int dy)
  {
    // Moves both corners by the same offset, so width and height are unchanged.
    this.topLeft.x += dx;
    this.topLeft.y += dy;
    this.bottomRight.x += dx;
    this.bottomRight.y += dy;
  }

  public Point getCenter()
  {
    // Integer division truncates, so a width of 5 puts the center 2 to the right of the left edge.
    return new Point(this.topLeft.x + getWidth() / 2, this.topLeft.y + getHeight() / 2); }

  public boolean equals(Object obj)
  {
    // Any non-Rect2, including null, goes to Object.equals, an identity test, so the result here
    // is false.
    if (!(obj instanceof Rect2)) {
      return super.equals(obj);
    }
    Rect2 other = (Rect2)obj;
    return (this.topLeft.x == other.topLeft.x) && (this.topLeft.y == other.topLeft.y)
        && (this.bottomRight.x == other.bottomRight.x) && (this.bottomRight.y == other.bottomRight.y);
  }

  public String toString()
  {
    // Prints x, y, width and height, the last two derived from the corners, between encoded
    // literal pieces.
    return new StringBuffer().append(xorString("")).append(this.topLeft.x).append(xorString(""))
        .append(this.topLeft.y).append(xorString("")).append(this.bottomRight.x - this.topLeft.x)
        .append(xorString("")).append(this.bottomRight.y - this.topLeft.y).append("")
        .toString();
  }

  // Decodes a string XOR-ed with a repeating five-character key.
  private static String xorString(String str)
  {
    char[] arr = str.toCharArray();
    int len = arr.length;
    boolean flag = (len > 1);
    int i = 0;
    while (true) {
      if (flag) {
        if (i >= len)
          break;
        flag = false;
      } else {
        // For non-empty input every character is XOR-ed once with the key character at i mod 5.
        arr[i] = 
          ((char)(arr[i] ^ 
          "=a\034Ti".charAt(i % 5)));
        i++;
        flag = true;
      } 
    }
    return new String(arr);
  }
}
