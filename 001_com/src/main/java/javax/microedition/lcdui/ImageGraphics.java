package javax.microedition.lcdui;

/**
 * A specialized, threadsafe version of <code>Graphics</code> used for offscreen image rendering.
 */
class ImageGraphics extends Graphics {

    /**
     * Set the image for which graphics rendering object is to be created.
     */
    ImageGraphics(Image owner) {
        // The owner is kept so drawRegion can reject drawing the destination image onto itself.
        // The comparison is by reference.
        super(owner.getImpl().getGraphics());
        destination = owner;
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#translate(int, int)
     */
    public void translate(int x, int y) {
        // Every state change, query and drawing call locks on this instance, not on
        // Display.LCDUILock. Calls from different threads on one ImageGraphics therefore run one
        // at a time, and a translate or setColor cannot land halfway through another thread's
        // drawing call.
        synchronized (this) {
            super.translate(x, y);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#setColor(int, int, int)
     */
    public void setColor(int red, int green, int blue) {
        synchronized (this) {
            super.setColor(red, green, blue);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#setColor(int)
     */
    public void setColor(int RGB) {
        synchronized (this) {
            super.setColor(RGB);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#setGrayScale(int)
     */
    public void setGrayScale(int value) {
        synchronized (this) {
            super.setGrayScale(value);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#getClipX()
     */
    public int getClipX() {
        // The clip is read under the same lock as setClip and clipRect, so a reader sees the clip
        // before or after a change, never during one.
        synchronized (this) {
            return super.getClipX();
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#getClipY()
     */
    public int getClipY() {
        synchronized (this) {
            return super.getClipY();
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#clipRect(int, int, int, int)
     */
    public void clipRect(int x, int y, int width, int height) {
        synchronized (this) {
            super.clipRect(x, y, width, height);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#setClip(int, int, int, int)
     */
    public void setClip(int x, int y, int width, int height) {
        synchronized (this) {
            super.setClip(x, y, width, height);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawLine(int, int, int, int)
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        synchronized (this) {
            super.drawLine(x1, y1, x2, y2);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#fillRect(int, int, int, int)
     */
    public void fillRect(int x, int y, int width, int height) {
        synchronized (this) {
            super.fillRect(x, y, width, height);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawRect(int, int, int, int)
     */
    public void drawRect(int x, int y, int width, int height) {
        synchronized (this) {
            super.drawRect(x, y, width, height);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawRoundRect(int, int, int, int, int, int)
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        synchronized (this) {
            super.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#fillRoundRect(int, int, int, int, int, int)
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        synchronized (this) {
            super.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#fillArc(int, int, int, int, int, int)
     */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        synchronized (this) {
            super.fillArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawArc(int, int, int, int, int, int)
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        synchronized (this) {
            super.drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawString(java.lang.String, int, int, int)
     */
    public void drawString(String str, int x, int y, int anchor) {
        synchronized (this) {
            super.drawString(str, x, y, anchor);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawSubstring(java.lang.String, int, int, int, int, int)
     */
    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        synchronized (this) {
            super.drawSubstring(str, offset, len, x, y, anchor);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawChar(char, int, int, int)
     */
    public void drawChar(char character, int x, int y, int anchor) {
        synchronized (this) {
            super.drawChar(character, x, y, anchor);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawChars(char[], int, int, int, int, int)
     */
    public void drawChars(char[] data, int offset, int len, int x, int y, int anchor) {
        synchronized (this) {
            super.drawChars(data, offset, len, x, y, anchor);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawImage(javax.microedition.lcdui.Image, int, int, int)
     */
    public void drawImage(Image img, int x, int y, int anchor) {
        synchronized (this) {
            super.drawImage(img, x, y, anchor);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawRegion(javax.microedition.lcdui.Image, int, int, int, int, int, int, int, int)
     */
    public void drawRegion(Image src, int x_src, int y_src, int width, int height,
            int transform, int x_dest, int y_dest, int anchor) {
        // Drawing a region of the destination image into itself throws before the lock is taken.
        // An ImageGraphics made for any other Image still accepts that image.
        if (this.destination == src) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            super.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#copyArea(int, int, int, int, int, int, int)
     */
    public void copyArea(int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor) {
        // copyArea copies within the destination itself, so there is no source image to check
        // against it.
        synchronized (this) {
            super.copyArea(x_src, y_src, width, height, x_dest, y_dest, anchor);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#drawRGB(int[], int, int, int, int, int, int, boolean)
     */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        synchronized (this) {
            super.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Graphics#fillTriangle(int, int, int, int, int, int)
     */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        synchronized (this) {
            super.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
    }

}
