/*
 * Wraps a java.text.Collator chosen from a locale string, so strings compare by that language's
 * sorting rules. The constructor splits the locale into language and country, using the runtime
 * locale when given null. compare hands both strings straight to the collator.
 */
package javax.microedition.global;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares strings by the collation rules of a locale.
 */
public class StringComparator
{
    private Collator collator;

    /**
     * @param locale a locale such as "fi" or "pt-BR", or null for the locale the runtime runs in
     * (microedition.locale)
     */
    public StringComparator(String locale) {
        if (locale == null)
            locale = ResourceManager.getSystemLocale();

        // "pt-BR" (the MIDP form) and "pt_BR" both give language pt, country BR.
        String language = locale;
        String country = "";
        int sep = indexOfSeparator(locale, 0);
        if (sep >= 0) {
            language = locale.substring(0, sep);
            // Only the text up to the next separator becomes the country. So "pt-BR-x" gives pt
            // and BR, and "fi" keeps an empty country.
            int end = indexOfSeparator(locale, sep + 1);
            country = end < 0 ? locale.substring(sep + 1) : locale.substring(sep + 1, end);
        }
        collator = Collator.getInstance(new Locale(language, country));
    }

    private static int indexOfSeparator(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-' || c == '_')
                return i;
        }
        return -1;
    }

    /**
     * @return a negative number, zero or a positive number as s1 sorts before, with or after s2
     */
    public int compare(String s1, String s2) {
        return collator.compare(s1, s2);
    }
}
