/*
 * Checks TextPolicy.isValidString for each constraint kind. Text that could still become valid is
 * accepted ("-" as a number, "-." as a decimal). NUMERIC keeps to the int range: -2147483648
 * passes and 2147483648 fails. The modifier bits above the kind are ignored, while an unlisted
 * kind such as 6 accepts only empty text.
 */
package com.nokia.phone.sdk.concept.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPolicyTest
{
    /**
     * The MIDP TextField constraint values. PASSWORD and UNEDITABLE are modifier flags that are
     * OR-ed onto a kind.
     */
    private static final int ANY = 0, EMAILADDR = 1, NUMERIC = 2, PHONENUMBER = 3, URL = 4,
            DECIMAL = 5, PASSWORD = 0x10000, UNEDITABLE = 0x20000;

    private static boolean valid(String text, int constraints) {
        return TextPolicy.isValidString(text.toCharArray(), constraints);
    }

    @Test
    public void eachKindAcceptsItsTextAndWhatIsHalfTyped() {
        assertTrue(valid("any text, 1.2 @ \n", ANY));
        assertTrue(valid("first.last@example.com", EMAILADDR));
        assertTrue(valid("-2147483648", NUMERIC));
        assertTrue(valid("-", NUMERIC));
        assertTrue(valid("+358*#p12w3", PHONENUMBER));
        assertTrue(valid("http://example.com/a?b=1", URL));
        assertTrue(valid("-0.25", DECIMAL));
        assertTrue(valid("-.", DECIMAL));
    }

    @Test
    public void eachKindRejectsTextOutsideIt() {
        assertFalse(valid("a@b@c", EMAILADDR));
        assertFalse(valid("1-2", NUMERIC));
        assertFalse(valid("2147483648", NUMERIC));
        assertFalse(valid("555 12a", PHONENUMBER));
        assertFalse(valid("http://exa mple.com", URL));
        assertFalse(valid("1.2.3", DECIMAL));
    }

    @Test
    public void modifierFlagsDoNotChangeTheCheckButUnknownKindsAllowNothing() {
        assertTrue(valid("42", NUMERIC | PASSWORD | UNEDITABLE));
        assertFalse(valid("a", 6));
        assertTrue(valid("", 6));
    }
}
