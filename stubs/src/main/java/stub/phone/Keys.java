/*
 * STAND-IN for the phone host, which can't be had here. It is not part of the runtime.
 *
 * The stand-in phone's keypad: key codes (the runtime's Device constants; digits, '*' and '#' by
 * their characters), game actions and key names.
 */
package stub.phone;

final class Keys {
    static final String[] NAMES = {"UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2", "CLEAR", null,
        "SEND", "END", "POWER"};
    private static final String[] LABELS = {"Up", "Down", "Left", "Right", "Select", "Left soft key",
        "Right soft key", "Clear", null, "Send", "End", "Power"};
    /** Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A..D 9..12, by key. */
    private static final int[][] ACTIONS = {
        {-1, 1}, {-2, 6}, {-3, 2}, {-4, 5}, {-5, 8},
        {'2', 1}, {'8', 6}, {'4', 2}, {'6', 5}, {'5', 8}, {'1', 9}, {'3', 10}, {'7', 11}, {'9', 12},
    };

    private Keys() {
    }

    static int gameAction(int code) {
        for (int[] a : ACTIONS) {
            if (a[0] == code) {
                return a[1];
            }
        }
        return 0;
    }

    /** The key of a game action (the first in the table), 0 if there is none. */
    static int keyCode(int action) {
        for (int[] a : ACTIONS) {
            if (a[1] == action && (a[0] < 0 || action >= 9)) {
                return a[0];
            }
        }
        return 0;
    }

    static String name(int code) {
        if (code < 0 && -code <= LABELS.length) {
            return LABELS[-code - 1];
        }
        return code > ' ' && code < 0xFFFF ? String.valueOf((char) code) : null;
    }

    /** A key from a script: a single character is that character's key, else a name or a number. */
    static int parse(String s) {
        if (s.length() == 1) {
            return s.charAt(0);
        }
        for (int k = 0; k < NAMES.length; k++) {
            if (s.equalsIgnoreCase(NAMES[k])) {
                return -k - 1;
            }
        }
        if (s.equalsIgnoreCase("FIRE")) {
            return -5;
        }
        return Integer.parseInt(s);
    }
}
