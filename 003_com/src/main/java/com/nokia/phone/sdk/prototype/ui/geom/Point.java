/*
 * A mutable integer point used for the corners of Rect2; the copy constructor duplicates both
 * coordinates and toString joins x and y between encoded literal pieces.
 */
package com.nokia.phone.sdk.prototype.ui.geom;

public class Point
{
  public int x;
  public int y;
  public static int guard = 0;

  public Point()
  {
  }

  public Point(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public Point(Point other)
  {
    this.x = other.x;
    this.y = other.y;
  }

  public String toString()
  {
    StringBuffer stringbuffer = new StringBuffer();
    stringbuffer.append(xorString(""));
    stringbuffer.append(this.x);
    stringbuffer.append(xorString(""));
    stringbuffer.append(this.y);
    stringbuffer.append("");
    return stringbuffer.toString();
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
        // For non-empty input the loop XORs each character once with the key character at i mod 5,
        // switching the flag between bounds check and XOR.
        arr[i] = 
          ((char)(arr[i] ^ 
          "a^\013zn".charAt(i % 5)));
        i++;
        flag = true;
      } 
    }
    return new String(arr);
  }
}
