/*
 * Checks that StringComparator orders by the collation of the locale it was made with, using a
 * letter the two locales place differently: German puts ö with o, before z, and Swedish puts it
 * after z.
 */
package javax.microedition.global;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringComparatorTest
{
    @Test
    public void ordersByTheLocalesCollation() {
        // German sorts ö with o, Swedish after z
        assertTrue(new StringComparator("de").compare("öl", "zoo") < 0);
        assertTrue(new StringComparator("sv-SE").compare("öl", "zoo") > 0);
    }
}
