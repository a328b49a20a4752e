/*
 * Exercises TextBox and TextField. rules runs first and prints, through out, what the text classes
 * do with refused or mismatched input. start then builds five TextBoxes and a Form holding a
 * NUMERIC TextField. Next on each box prints its text and moves along a fixed chain that ends at
 * the Form, while the other commands on the note box read, edit, fill and mask its text.
 */
package javax.microedition.lcdui;

/**
 * A TextBox typed into from the keypad, phone-number and e-mail boxes
 * that look up the phonebook, and a TextField in a Form; first the constraint rules.
 */
public class TextMIDlet extends JobMIDlet {
    private final Command read = new Command("Read", Command.SCREEN, 2);
    private final Command edit = new Command("Edit", Command.SCREEN, 3);
    private final Command fill = new Command("Fill", Command.SCREEN, 4);
    private final Command hide = new Command("Hide", Command.SCREEN, 5);
    private final Command next = new Command("Next", Command.SCREEN, 6);
    private TextBox note, number, mail, small, digits;
    private TextField field;
    private Form form;

    void start() {
        // Runs before any screen is built or shown, so its out lines come ahead of anything
        // printed from user commands.
        rules();
        note = listen(new TextBox("Note", "", 8, TextField.ANY), read, edit, fill, hide, next);
        number = listen(new TextBox("Number", "", 20, TextField.PHONENUMBER), next);
        mail = listen(new TextBox("Mail", "", 30, TextField.EMAILADDR), read, next);
        small = listen(new TextBox("Short", "", 5, TextField.PHONENUMBER), next);
        digits = listen(new TextBox("Digits", "", 10, TextField.ANY), next);
        digits.setInitialInputMode("IS_LATIN_DIGITS");
        field = new TextField("Num", "12", 6, TextField.NUMERIC);
        form = listen(new Form("Field"), read);
        form.append(field);
        display.setCurrent(note);
    }

    /**
     * A refused text keeps the old one; then insert, new constraints that the uneditable box's text
     * breaks, and a smaller maximum.
     */
    private void rules() {
        TextBox numeric = new TextBox(null, "-42", 20, TextField.NUMERIC);
        try {
            numeric.setString("1.5");
        } catch (IllegalArgumentException e) {
            out("rule.numeric", numeric.getString());
        }
        TextBox phone = new TextBox(null, "123", 20, TextField.PHONENUMBER);
        try {
            phone.insert("x", 1);
        } catch (IllegalArgumentException e) {
            out("rule.insert", phone.getString());
        }
        TextBox words = new TextBox(null, "abc", 5, TextField.ANY | TextField.UNEDITABLE);
        words.setConstraints(TextField.NUMERIC);
        // The brackets make an empty result visible: NUMERIC cannot hold abc, so whatever the box
        // keeps, even nothing, shows between them.
        out("rule.constraints", "[" + words.getString() + "]");
        words.setString("123");
        // setMaxSize returns the size actually set, printed ahead of the text left after three
        // characters are squeezed into two.
        out("rule.maxSize", words.setMaxSize(2) + " " + words.getString());
        try {
            words.setString("123");
        } catch (IllegalArgumentException e) {
            out("rule.tooLong", words.getString());
        }
        try {
            new TextBox("T", "", 0, TextField.ANY);
        } catch (IllegalArgumentException e) {
            mistake("textbox", e);
        }
        try {
            // 6 is past DECIMAL (5), the highest constraint value MIDP defines, so the constructor
            // is expected to refuse it; the box above is refused for its zero maximum.
            new TextField("F", "", 5, 6);
        } catch (IllegalArgumentException e) {
            mistake("textfield", e);
        }
    }

    void command(Command c, Displayable d) {
        if (c == read) {
            out("note", note.getString() + " caret " + note.getCaretPosition() + " size " + note.size());
            out("numbers", number.getString() + " " + mail.getString() + " " + field.getString());
        } else if (c == edit) {
            // Example: with note holding ab, insert gives aXYb and delete(0, 1) then drops the a,
            // printing XYb.
            note.insert("XY", 1);
            note.delete(0, 1);
            out("edited", note.getString() + " caret " + note.getCaretPosition());
        } else if (c == fill) {
            // Exactly fills the box's maximum of 8.
            note.setString("12345678");
        } else if (c == hide) {
            note.setConstraints(TextField.ANY | TextField.PASSWORD);
        } else if (c == next) {
            // The cast holds because only TextBoxes listen for next; the Form listens only for
            // read.
            out("typed", ((TextBox) d).getString());
            // The cast gives the innermost conditional a Displayable type, since its branches are
            // a TextBox and a Form.
            display.setCurrent(d == note ? number : d == number ? mail : d == mail ? small
                : d == small ? (Displayable) digits : form);
        }
    }
}
