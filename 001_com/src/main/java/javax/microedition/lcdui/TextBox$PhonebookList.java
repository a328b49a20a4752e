/*
 * Shows the shared phonebook as an implicit list and, on selection, copies the chosen entry's
 * phone number or a named extension attribute into the owning TextBox, picked by that box's base
 * constraint, then returns to the box. Entries are fetched once over a mirror connection and
 * cached in TextBox.phonebookEntries, so later lists reuse them. Any error or exception caches an
 * empty array instead, which also stops later retries. The constructor loads before it appends,
 * because the name loop reads that static array.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.phonebook.PhonebookEntry;

class TextBox$PhonebookList extends List implements CommandListener {
    private final TextBox textBox;

    public TextBox$PhonebookList(final TextBox textBox) {
        super(decodeString2(""), List.IMPLICIT);
        this.textBox = textBox;
        // Must run before the append loop: afterwards phonebookEntries is non-null, though
        // possibly empty, in which case the list has no rows.
        loadEntries();
        for (int i = 0; i < TextBox.phonebookEntries.length; ++i) {
            append(TextBox.phonebookEntries[i].getName(), null);
        }
        setCommandListener(this);
    }

    private synchronized void loadEntries() {
        // Returns at once once the cache is filled, so the request goes out only while
        // phonebookEntries is still null.
        if (TextBox.phonebookEntries != null) return;
        MirrorConnection mc = MEMirrorConnectionPool.getInstance().getConnection(1);
        // The connection is reserved before its streams are used; the finally block releases it on
        // every path, including exceptions.
        mc.reserve();
        try {
            MirrorOutputStream mos = mc.getMirrorOutput();
            MirrorInputStream mis = mc.getMirrorInput();
            mos.write(TextBox.phonebookRequestBytes);
            mos.flush();
            // The response header must be read before isError can be checked or the payload read.
            mis.readResponseHeader();
            if (mis.isError()) {
                System.out.println(decodeString2("")
                    + mis.getErrorClassName() + "" + mis.getErrorMsg());
                // A reported error leaves an empty cache, so no later list sends the request
                // again.
                TextBox.phonebookEntries = new PhonebookEntry[0];
            } else {
                byte[] bytes = mis.readByteArray();
                TextBox.phonebookEntries = PhonebookEntry.bytes2EntryArray(bytes);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // Exceptions are treated like a reported error: the trace is printed and the cache
            // becomes empty.
            TextBox.phonebookEntries = new PhonebookEntry[0];
        } finally {
            mc.release();
        }
    }

    public void commandAction(final Command c, final Displayable displayable) {
        if (c == List.SELECT_COMMAND) {
            final int selectedIndex = getSelectedIndex();
            // Masking drops the modifier flags so only the base constraint is compared.
            final int constraints = textBox.editBox.getConstraints() & TextField.CONSTRAINT_MASK;
            String newValue = null;
            // Phone-number boxes get the number; e-mail boxes get an extension attribute; any
            // other constraint leaves the text unchanged.
            if (constraints == TextField.PHONENUMBER) {
                newValue = TextBox.phonebookEntries[selectedIndex].getPhoneNumber();
                try {
                    textBox.setString(newValue);
                } catch (IllegalArgumentException e) {
                    // the entry does not fit the box; the current text is kept
                }
            } else if (constraints == TextField.EMAILADDR) {
                newValue = TextBox.phonebookEntries[selectedIndex]
                        .getExtensionAttribute(decodeString2(""));
                try {
                    textBox.setString(newValue);
                } catch (IllegalArgumentException e) {
                    // the entry does not fit the box; the current text is kept
                }
            }
            // Returns to the owning TextBox whether or not its text changed.
            currentDisplay.setCurrent(textBox);
        }
    }

    /**
     * Each character i is XORed with one of five fixed keys chosen by i % 5; applying the same
     * function twice gives back the input.
     */
    private static String decodeString2(String s) {
        char[] cs = s.toCharArray();
        int value = 0;
        int csLength = 0;
        // The first character is handled before the loop; value starts at 0, so it takes the
        // index-0 key, the one the loop would use for index 0.
        char c = cs[csLength];
        switch (value % 5) {
        case 0:
            value = 127;
            break;

        case 1:
            value = 8;
            break;

        case 2:
            value = 23;
            break;

        case 3:
            value = 121;
            break;

        default:
            value = 54;
        }
        cs[csLength++] = (char) (c ^ value);
        for (int csIndex = 1; csIndex < cs.length; ++csIndex) {
            c = cs[csIndex];
            switch (csIndex % 5) {
            case 0:
                value = 127;
                break;

            case 1:
                value = 8;
                break;

            case 2:
                value = 23;
                break;

            case 3:
                value = 121;
                break;

            default:
                value = 54;
            }
            cs[csIndex] = (char) (c ^ value);
        }
        return new String(cs);
    }
}
