package com.nokia.phone.sdk.prototype.geometry;

/** Defines a point in two-dimesional plane. 
  */
public class Point {
    
    /** x-coordinate value of the Point. */
    public int x;
    /** y-coordinate value of the Point. */
    public int y;

	public static int counter;

    /** Creates a Point object at point (0; 0). */
    public Point() {
    }

    /** Creates a Point object at specified point.
     * @param x - point x-coordinate value.
     * @param y - point y-coordinate value.
     */
    public Point(int x, int y) {
		this.x = x;
		this.y = y;
    }

    /** Creates a deep-copy of the given Point object.
     * @param p - original Point.
     */
    public Point(Point p) {
		x = p.x;
		y = p.y;
    }

    /** Returns textual representation of Point. */
    public String toString() {
		return decodeString("") + x + decodeString("") + y + "";
    }
    
	private static String decodeString(String s)
	{
		final int k1 = 0x61;
		final int k2 = 0x2D;
		final int k3 = 0x0C;
		final int k4 = 0x11;

		char[] keyA = s.toCharArray();
		final int keyALength = keyA.length;
		int counterKey = 0;
		while (counterKey < keyALength)
		{
			int key = 0;
			switch (counterKey % 5)
			{
				case 0:
					key = k1;
					break;

				case 1:
					key = k2;
					break;

				case 2:
					key = k3;
					break;

				case 3:
					key = k4;
					break;

				default:
					key = 0x0D;
					break;
			}

			keyA[counterKey] = (char)(keyA[counterKey] ^ key);
			++counterKey;
		}

		return new String(keyA);
	}
}
