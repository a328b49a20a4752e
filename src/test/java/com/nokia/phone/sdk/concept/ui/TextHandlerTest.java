/*
 * Feeds key codes to a TextHandler whose TextClient is a small edit-box model, and checks both
 * what keyPressed returns and what the client receives. keyPressed returns the letter being
 * composed, or -1 when the key is entered at once. Composed letters reach the client through
 * keyEntered when another key is pressed or after COMMIT_DELAY. The client's emptiness decides
 * capitalisation in sentence mode.
 */
package com.nokia.phone.sdk.concept.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

public class TextHandlerTest
{
    /**
     * ANY and NUMERIC are the MIDP TextField constraint values. CLEAR_KEY is the key code the
     * handler treats as clear.
     */
    private static final int ANY = 0, NUMERIC = 2, CLEAR_KEY = -8;

    /** Keeps the entered text the way an edit box would, and the last mode shown. */
    static class Client implements TextClient {
        final StringBuffer text = new StringBuffer();
        int shownMode = -1;

        public synchronized void keyEntered(int code) {
            if (code == TextHandler.ENTER_BACKSPACE) {
                // Backspace on empty text leaves it empty rather than going negative.
                text.setLength(Math.max(0, text.length() - 1));
            } else if (code == TextHandler.ENTER_NEGATE) {
                // Negate puts the sign in front of digits already entered: 4, 2 and then * gives
                // "-42".
                text.insert(0, '-');
            } else {
                text.append((char) code);
            }
        }
        public synchronized String text() { return text.toString(); }
        public void showInputMode(int mode) { shownMode = mode; }
        /**
         * Empty text counts as a new sentence, word and entry, so only the first letter is
         * capitalised: 'A' first, then 'd' once "A" is in.
         */
        public boolean isNewSentence() { return text().length() == 0; }
        public boolean isNewWord() { return isNewSentence(); }
        public boolean isNewInputEntry() { return isNewSentence(); }
        public void setTextHandler(TextHandler handler) {}
        public void setInputMode(String mode) {}
        public String getInputMode() { return null; }
        public void setAllowedModes(String[] modes) {}
        public String[] getAllowedModes() { return null; }
        public int getConstraints() { return 0; }
        public boolean setConstraints(int constraints) { return true; }
        public Display getDisplay() { return null; }
        public void setCurrent(Displayable disp, Display display) {}
    }

    private TextHandler handler;
    private Client client;

    @Before
    public void setUp() {
        handler = new TextHandler();
        client = new Client();
        handler.setTextClient(client);
        // ANY constraints start the handler in sentence mode, shown to the client without any key
        // press.
        handler.setConstraints(ANY);
    }

    @Test
    public void repeatedPressesCycleTheLettersAndAnotherKeyEntersThem() {
        assertEquals('A', handler.keyPressed('2'));   // capital at the start of a sentence
        assertEquals('B', handler.keyPressed('2'));
        assertEquals('C', handler.keyPressed('2'));
        // Key 2 cycles A, B, C and then its digit before wrapping back to A, and nothing is
        // entered while it cycles.
        assertEquals('2', handler.keyPressed('2'));
        assertEquals('A', handler.keyPressed('2'));   // round again
        assertEquals("", client.text());
        assertEquals('d', handler.keyPressed('3'));   // enters the A, then lower case
        assertEquals("A", client.text());
        // Holding the key replaces the composed d with the digit 3 and enters it.
        handler.keyRepeated('3');                     // holding the key gives the digit
        handler.keyRepeated('3');
        assertEquals("A3", client.text());
        assertEquals('g', handler.keyPressed('4'));
        // Clear drops the composed g, which was never entered, so the client's text is untouched.
        handler.keyPressed(CLEAR_KEY);                // takes away only the composed letter
        assertEquals("A3", client.text());
    }

    @Test
    public void aPauseEntersTheComposedLetter() throws InterruptedException {
        handler.keyPressed('5');
        handler.keyPressed('5');
        assertEquals("", client.text());
        // The extra 500 ms gives the commit timer room to fire.
        Thread.sleep(TextHandler.COMMIT_DELAY + 500);
        assertEquals("K", client.text());
        // The pause ended the composition, and the text is no longer empty, so the next 5 starts
        // again at lower-case j.
        assertEquals('j', handler.keyPressed('5'));   // a new composition after the pause
    }

    @Test
    public void poundStepsThroughTheModesAndNumberModeEntersDigits() {
        assertEquals(TextHandler.MODE_SENTENCE, client.shownMode);
        handler.keyPressed('#');
        assertEquals(TextHandler.MODE_LOWER, client.shownMode);
        handler.keyPressed('#');
        assertEquals(TextHandler.MODE_UPPER, handler.getInputMode());
        assertEquals('P', handler.keyPressed('7'));
        handler.keyPressed('#');                      // enters the P and switches to 123
        assertEquals(TextHandler.MODE_NUMBER, client.shownMode);
        // In number mode a key is entered at once as its digit, so there is no composed letter and
        // -1 is returned.
        assertEquals(-1, handler.keyPressed('7'));
        assertEquals("P7", client.text());
        handler.keyPressed('#');
        assertEquals(TextHandler.MODE_SENTENCE, client.shownMode);
    }

    @Test
    public void numericConstraintsKeepNumberModeAndStarNegates() {
        // NUMERIC constraints switch the shown mode to number at once. Neither setInputMode nor #
        // can leave it.
        handler.setConstraints(NUMERIC);
        assertEquals(TextHandler.MODE_NUMBER, client.shownMode);
        handler.setInputMode(TextHandler.MODE_LOWER);
        handler.keyPressed('#');
        assertEquals(TextHandler.MODE_NUMBER, handler.getInputMode());
        handler.keyPressed('4');
        handler.keyPressed('2');
        handler.keyPressed('*');
        assertEquals("-42", client.text());
    }
}
