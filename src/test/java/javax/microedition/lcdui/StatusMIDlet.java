/*
 * Steps the display through a fixed sequence of screens: start builds them into screens, with the
 * mail box and the list each appearing twice, listens for Next on every entry and shows the first.
 */
package javax.microedition.lcdui;

/**
 * A TextBox, a plain Form, a Form with a TextField, the TextBox again, a List, a red Canvas
 * and the List again, each shown by Next from the one before.
 */
public class StatusMIDlet extends JobMIDlet {
    private final Command next = new Command("Next", Command.SCREEN, 1);
    private Displayable[] screens;
    private int at;

    void start() {
        TextBox mail = new TextBox("Mail", "abc", 24, TextField.ANY);
        Form plain = new Form("Plain", new Item[] {new StringItem(null, "plain")});
        Form named = new Form("Named", new Item[] {new TextField("Name", "xy", 10, TextField.ANY)});
        List list = new List("List", List.IMPLICIT, new String[] {"a", "b"}, null);
        Canvas red = new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0xFF0000);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        screens = new Displayable[] {mail, plain, named, mail, list, red, list};
        for (int k = 0; k < screens.length; k++) {
            listen(screens[k], next);
        }
        display.setCurrent(mail);
    }

    void command(Command c, Displayable d) {
        // at starts at 0, the screen start shows, so the pre-increment makes the first Next show
        // screens[1]; which command fired, and from which screen, is ignored.
        display.setCurrent(screens[++at]);
    }
}
