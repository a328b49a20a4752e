/*
 * Decides whether a whole text is acceptable for a constraints value. isValidString masks out the
 * kind and hands the characters to one small checker per kind; each checker makes a single pass
 * and keeps no state between calls.
 */
package com.nokia.phone.sdk.concept.ui;

/**
 * The content check of the MIDP TextField constraints. The low 16 bits of a constraints value
 * name the kind (ANY 0, EMAILADDR 1, NUMERIC 2, PHONENUMBER 3, URL 4, DECIMAL 5); the modifier
 * flags above them (PASSWORD, UNEDITABLE, SENSITIVE, NON_PREDICTIVE, INITIAL_CAPS_*) change how the
 * text is shown or entered, never which text is allowed.
 * <p>
 * The edit box checks its whole content after every insert, delete and set, so each rule also
 * accepts the text a user has typed half-way: a lone "-" for NUMERIC and DECIMAL, "-." or "1."
 * for DECIMAL. An empty text is valid for every kind.
 */
public class TextPolicy {

  /**
   * These are the kind values of the MIDP TextField constraints; CONSTRAINT_MASK clears the
   * modifier flags before any comparison.
   */
  private static final int ANY = 0;
  private static final int EMAILADDR = 1;
  private static final int NUMERIC = 2;
  private static final int PHONENUMBER = 3;
  private static final int URL = 4;
  private static final int DECIMAL = 5;

  private static final int CONSTRAINT_MASK = 0xFFFF;

  /** The characters a phone number may hold; the edit box maps 'P' and 'W' to lower case. */
  private static final String PHONE_CHARS = "0123456789+*#pw";

  /**
   * Checks chars against the kind in the low 16 bits of constraints. A null array counts as
   * empty. An unknown kind allows nothing but the empty text.
   */
  public static boolean isValidString(char[] chars, int constraints) {
    if (chars == null || chars.length == 0) {
      return true;
    }
    switch (constraints & CONSTRAINT_MASK) {
      case ANY:
        return true;
      case EMAILADDR:
        return isValidEmail(chars);
      case NUMERIC:
        return isValidNumeric(chars);
      case PHONENUMBER:
        return isValidPhoneNumber(chars);
      case URL:
        return hasNoSpace(chars);
      case DECIMAL:
        return isValidDecimal(chars);
      default:
        return false;
    }
  }

  /**
   * An optional leading minus and decimal digits. Once there are digits the value must fit an
   * int, since the MIDP spec promises that Integer.parseInt reads it.
   */
  private static boolean isValidNumeric(char[] chars) {
    // A leading minus is skipped once. A second minus falls into the digit check, so "--1" fails.
    int start = chars[0] == '-' ? 1 : 0;
    for (int i = start; i < chars.length; i++) {
      if (chars[i] < '0' || chars[i] > '9') {
        return false;
      }
    }
    // Only the minus has been typed. "-" is accepted without parsing, because Integer.parseInt
    // would reject it.
    if (start == chars.length) {
      return true;
    }
    // The parse catches overflow: "2147483647" and "-2147483648" pass, while "2147483648" fails.
    try {
      Integer.parseInt(new String(chars));
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * An optional leading minus, digits, and at most one decimal point among them.
   */
  private static boolean isValidDecimal(char[] chars) {
    boolean point = false;
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      // A minus anywhere but first is rejected by the digit check below, so "1-" fails.
      if (c == '-' && i == 0) {
        continue;
      }
      // A second point falls through to the digit check and fails: "1.2" passes, "1.2.3" does not,
      // and a lone "." passes.
      if (c == '.' && !point) {
        point = true;
        continue;
      }
      if (c < '0' || c > '9') {
        return false;
      }
    }
    return true;
  }

  private static boolean isValidPhoneNumber(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      // Case matters here: "P" fails, and only "p" and "w" pass.
      if (PHONE_CHARS.indexOf(chars[i]) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * No blank or control characters and at most one '@'.
   */
  private static boolean isValidEmail(char[] chars) {
    if (!hasNoSpace(chars)) {
      return false;
    }
    int at = 0;
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '@') {
        at++;
      }
    }
    // Only the number of '@' is checked, so "@", "a@" and "@b" all pass as half-typed addresses.
    return at <= 1;
  }

  /**
   * Addresses hold no blanks and no control characters.
   */
  private static boolean hasNoSpace(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      // The test c <= ' ' catches space and the ASCII control characters, isSpaceChar catches the
      // no-break and other Unicode spaces, and isISOControl catches 0x7F to 0x9F.
      if (c <= ' ' || Character.isSpaceChar(c) || Character.isISOControl(c)) {
        return false;
      }
    }
    return true;
  }
}
