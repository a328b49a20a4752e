/*
 * Builds a Form with string, hyperlink, button, image and custom items and a trailing string. It
 * shares one Ticker with the List other and shows the form. Before that, start provokes three
 * misuse exceptions and reports each through mistake. Item commands reach commandAction(Command,
 * Item), and screen commands reach command. Help and Back switch between the two screens. Add and
 * Ok change the form's commands, the ticker text, the form's ticker and a font.
 */
package javax.microedition.lcdui;

/**
 * A Form with string, image and custom items, a ticker that a List shares,
 * screen commands of several types and priorities, and item commands.
 */
public class ItemsMIDlet extends JobMIDlet implements ItemCommandListener {
    /**
     * The commands cover the ITEM, HELP, SCREEN, OK and BACK types. Two priorities are shared:
     * Save and Del both have priority 2.
     */
    private final Command open = new Command("Open", Command.ITEM, 1);
    private final Command del = new Command("Del", Command.ITEM, 2);
    private final Command help = new Command("Help", Command.HELP, 3);
    private final Command save = new Command("Save", "Save file", Command.SCREEN, 2);
    private final Command add = new Command("Add", Command.SCREEN, 1);
    private final Command ok = new Command("Ok", Command.OK, 1);
    private final Command back = new Command("Back", Command.BACK, 1);
    private final Ticker ticker = new Ticker("News one");
    private final List other = new List("Other", List.IMPLICIT);
    private Form form;
    private StringItem end;

    /** A red box counting the keys pressed on it. */
    static class Box extends CustomItem {
        /**
         * Counts the key presses; only keyPressed changes it.
         */
        int keys;

        Box() {
            super("Box");
        }

        /**
         * The minimum content size is 40x20 and the preferred size is 60x20.
         */
        protected int getMinContentWidth() {
            return 40;
        }

        protected int getMinContentHeight() {
            return 20;
        }

        protected int getPrefContentWidth(int h) {
            return 60;
        }

        protected int getPrefContentHeight(int w) {
            return 20;
        }

        protected void paint(Graphics g, int w, int h) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, w, h);
        }

        protected void keyPressed(int keyCode) {
            keys++;
            // Each key press repaints the box and reports a state change to the form.
            repaint();
            notifyStateChanged();
        }
    }

    void start() {
        form = listen(new Form("Items"), help, save, add);
        form.append(new StringItem("Plain", "some text that wraps over more than one line"));
        StringItem link = new StringItem(null, "a link", Item.HYPERLINK);
        // open is the link's default command, and del is the button's item command. Both go to
        // commandAction(Command, Item).
        link.setDefaultCommand(open);
        link.setItemCommandListener(this);
        form.append(link);
        StringItem button = new StringItem(null, "Press", Item.BUTTON);
        button.addCommand(del);
        button.setItemCommandListener(this);
        form.append(button);
        // The mutable 20x16 image is filled green before the ImageItem wraps it.
        Image img = Image.createImage(20, 16);
        Graphics g = img.getGraphics();
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 20, 16);
        form.append(new ImageItem("Img", img, ImageItem.LAYOUT_CENTER, "green"));
        form.append(new Box());
        form.append("tail one");
        form.append(end = new StringItem("End", "last"));
        form.setTicker(ticker);
        listen(other, back).setTicker(ticker);
        try {
            // The form holds 7 items, at indexes 0 to 6, so index 9 is expected to throw.
            form.get(9);
        } catch (IndexOutOfBoundsException e) {
            mistake("form", e);
        }
        try {
            new Ticker(null);
        } catch (NullPointerException e) {
            mistake("ticker", e);
        }
        try {
            new Command("Bad", 9, 1);
        } catch (IllegalArgumentException e) {
            mistake("command", e);
        }
        display.setCurrent(form);
    }

    public void commandAction(Command c, Item item) {
        // Only the link and the button have item commands, and both are StringItems, so the cast
        // holds.
        out("item", c.getLabel() + " on " + ((StringItem) item).getText());
        if (c == del) { // an item put in above the focused one
            // Inserting at index 0 puts the new item above the focused button and shifts every
            // other index by one.
            form.insert(0, new StringItem(null, "new"));
        }
    }

    void command(Command c, Displayable d) {
        // Help and Back move between the form and Other, which share the ticker
        if (c == help || c == back) {
            display.setCurrent(c == help ? other : form);
            return;
        }
        out("command", c.getLabel());
        if (c == add) {
            // Ok replaces Help among the form's commands. The new ticker text shows on both
            // screens, since they share the ticker.
            form.addCommand(ok);
            form.removeCommand(help);
            ticker.setString("News two");
        } else if (c == ok) {
            // Only the form drops the ticker; other keeps it.
            form.setTicker(null);
            end.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        }
    }
}
