package javax.microedition.lcdui;

/**
 * A plain MIDP-1 and a MIDP-2 labelled item (red boxes), each after a right-floating
 * MIDP-1 image; then two centred images that share the first row.
 */
public class FloatMIDlet extends JobMIDlet {
    private final Command centre = new Command("Centre", Command.SCREEN, 1);

    void start() {
        Form form = listen(new Form("Floats"), centre);
        Image img = Image.createImage(8, 8);
        Item two = new ItemsMIDlet.Box();
        two.setLayout(Item.LAYOUT_2);
        Item[] items = {new ImageItem(null, img, ImageItem.LAYOUT_RIGHT, "r"), new ItemsMIDlet.Box(),
            new ImageItem(null, img, ImageItem.LAYOUT_RIGHT, "r"), two};
        for (int k = 0; k < items.length; k++) {
            form.append(items[k]);
        }
        display.setCurrent(form);
    }

    void command(Command c, Displayable d) {
        Image img = Image.createImage(20, 8);
        display.setCurrent(listen(new Form("Centred", new Item[] {new ImageItem(null, img, ImageItem.LAYOUT_CENTER, "a"),
            new ImageItem(null, img, ImageItem.LAYOUT_CENTER, "b")})));
    }
}
