/*
 * Holds the single Theme shared by the decor classes, together with the public mode flag they
 * branch on. In mode 0 the first getInstance call loads an implementation class by name through
 * reflection and instantiates it. In any other mode the stored instance is returned as it is.
 */
package com.nokia.phone.sdk.prototype.decor;

public class ThemeFactory
{
    private static Theme instance;
    public static int mode;

    public ThemeFactory()
    {
    }

    public static Theme getInstance()
    {
        // No loading happens in this branch; the field stays null until a mode-0 call has filled
        // it.
        if (mode != 0) {
            return instance;
        }
        if (instance == null) {
            Class clazz = null;

            try {
                clazz = Class.forName(decrypt(""));
            } catch (Exception ex) {
            }

            // A second name is tried. If it loads, its class replaces the first result; if it
            // fails, the first result stands.
            try {
                clazz = Class.forName(decrypt(""));
            } catch (Exception ex) {
            }

            if (clazz == null) {
                throw new RuntimeException(decrypt(""));
            }

            // Class.newInstance needs an accessible no-argument constructor. Any failure here,
            // including the cast to Theme, becomes a RuntimeException.
            try {
                instance = (Theme)clazz.newInstance();
            } catch (Exception ex) {
                throw new RuntimeException(decrypt(""));
            }
        }

        return instance;
    }

    /**
     * Works on a copy of the characters, so the argument is not changed. Because XOR undoes
     * itself, applying this twice returns the input.
     */
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;

        // XOR each character with a key that repeats every five positions
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }
}
