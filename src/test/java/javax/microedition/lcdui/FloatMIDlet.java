/*
 * Shows a form where each of two red boxes, first the plain one and then one set to LAYOUT_2,
 * follows an 8x8 image with LAYOUT_RIGHT.
 */
package javax.microedition.lcdui;

/**
 * A plain MIDP-1 and a MIDP-2 labelled item (red boxes), each after a right-floating
 * MIDP-1 image.
 */
public class FloatMIDlet extends JobMIDlet {

    void start() {
        Form form = listen(new Form("Floats"));
        Image img = Image.createImage(8, 8);
        Item two = new ItemsMIDlet.Box();
        // Only the second box gets LAYOUT_2; the first keeps its default layout.
        two.setLayout(Item.LAYOUT_2);
        Item[] items = {new ImageItem(null, img, ImageItem.LAYOUT_RIGHT, "r"), new ItemsMIDlet.Box(),
            new ImageItem(null, img, ImageItem.LAYOUT_RIGHT, "r"), two};
        for (int k = 0; k < items.length; k++) {
            form.append(items[k]);
        }
        display.setCurrent(form);
    }
}
