/*
 * Unchecked exception thrown by getManager when none of the wanted locales is listed.
 */
package javax.microedition.global;

/**
 * Thrown when none of the locales asked for is listed in a base name's meta-information file.
 */
public class UnsupportedLocaleException extends RuntimeException
{
    public UnsupportedLocaleException(String message) {
        super(message);
    }
}
