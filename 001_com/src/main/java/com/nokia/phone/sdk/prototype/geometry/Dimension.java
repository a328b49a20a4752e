package com.nokia.phone.sdk.prototype.geometry;

/**  Defines width and height of rectangle.
  */
public class Dimension {
    public static final int ZERO = 0;
    public static final int ONE = 1;
    
	public int width;
    public int height;

	public static int counter;

    /** Creates Dimension object with width=0, height=0. */
    public Dimension() {
    }

    /** Creates Dimension with specified width and height.
     * @param width - width of the rectangle.
     * @param height - height of the rectangle.
     */
    public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
    }

    /** Creates a deep-copy of the given Dimension object.
     * @param dim - original Dimension.
     */
    public Dimension(Dimension dim) {
		width = dim.width;
		height = dim.height;
    }

    /** Returns a new Dimension holding the sum of both given ones. */
    public static final Dimension add(Dimension a, Dimension b) {
    	Dimension dim = new Dimension(a);
    	dim.width += b.width;
    	dim.height += b.height;
    	return dim;
    }
}
