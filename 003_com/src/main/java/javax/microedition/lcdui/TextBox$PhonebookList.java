/*
 * Lists the phonebook entries cached in TextBox as an implicit list and, on selection, copies the
 * chosen entry's phone number or an extension attribute into the owning TextBox. The constructor
 * calls loadEntries first, which fetches the entries over a pooled mirror connection only while
 * the cache is still null. After the first load, later lists reuse the cached array. Choosing an
 * entry always returns the display to the owner.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.phonebook.PhonebookEntry;

class TextBox$PhonebookList extends List implements CommandListener {
    private final TextBox owner;

     public TextBox$PhonebookList(TextBox owner) {
            super(xorDecrypt(""), Choice.IMPLICIT);
            this.owner = owner;
            // Must run before the loop, because the loop reads the static cache that this call
            // fills.
            loadEntries();
            // After a failed load the cache is an empty array, so the list shows no names.
            for (int i = 0; i < TextBox.getPhonebookEntries().length; i++) {
                this.append(TextBox.getPhonebookEntries()[i].getName(), null);
            }
            this.setCommandListener(this);
        }

        /**
         * Implementation of the method declared by the
         * CommandListener interface.
         *
         * @param cmd MIDP2 Command object
         * @param d Screen object
         * @see CommandListener
         */
        public void commandAction(Command cmd, Displayable d) {
            if (cmd == List.SELECT_COMMAND) {
                int sel = this.getSelectedIndex();
                String text = null;
                // Masking drops the modifier flags, so a PHONENUMBER box with extra flags still
                // matches. Any other constraint leaves the text unchanged.
                if ((owner.editBox.getConstraints()
                        & TextField.CONSTRAINT_MASK) == TextField.PHONENUMBER) {
                    // sel indexes the cached array directly because the names were appended in the
                    // same order.
                    text = TextBox.getPhonebookEntries()[sel].getPhoneNumber();
                    try {
                        owner.setString(text);
                    } catch (IllegalArgumentException e) {
                        // the entry does not fit the box; the current text is kept
                    }
                } else if ((owner.editBox.getConstraints() & TextField.CONSTRAINT_MASK) == TextField.EMAILADDR) {
                    text = TextBox.getPhonebookEntries()[sel].getExtensionAttribute(xorDecrypt(""));
                    try {
                        owner.setString(text);
                    } catch (IllegalArgumentException e) {
                        // the entry does not fit the box; the current text is kept
                    }
                }
                // Runs after either branch, so the owner is shown again even when setString
                // rejected the text.
                currentDisplay.setCurrent(owner);
            }
        }

        /**
         * Any non-null cache, including the empty array stored after a failure, ends the method at
         * once.
         */
        private synchronized void loadEntries() {
                if (TextBox.getPhonebookEntries() != null) {
                    return;
                }
                
            MirrorConnection connection;
            connection = MEMirrorConnectionPool.getInstance().getConnection(1);
            // Reserved before use and released in the finally block, so the connection goes back
            // to the pool on every path, including the early return.
            connection.reserve();
            try {
                final MirrorOutputStream out = connection.getMirrorOutput();
                final MirrorInputStream in = connection.getMirrorInput();
                out.write(TextBox.getPhonebookRequest());
                out.flush();
                // The response header must be read before isError or the byte array can be used.
                in.readResponseHeader();

                if (in.isError()) {
                    System.out.println(xorDecrypt("") + in.getErrorClassName()  + "" + in.getErrorMsg());
                    // Storing an empty array instead of leaving null marks the load as done and
                    // lets the constructor loop run with zero entries.
                    TextBox.setPhonebookEntries(new PhonebookEntry[0]);
                    return;
                }
                TextBox.setPhonebookEntries(PhonebookEntry.bytes2EntryArray(in.readByteArray()));
            } catch (Exception e) {
                e.printStackTrace();
                TextBox.setPhonebookEntries(new PhonebookEntry[0]);
            } finally {
                connection.release();
            }
        }
        
       /**
        * XORs each character with a key chosen by its index modulo 5, so the five keys repeat
        * along the string; for example, index 6 uses case 1.
        */
       private static String xorDecrypt(String encrypted) {
        char[] chars = encrypted.toCharArray();
        int lg = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < lg);
        return new String(chars);
    }

}
