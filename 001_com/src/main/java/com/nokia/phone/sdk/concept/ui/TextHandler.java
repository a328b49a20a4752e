/*
 * Sits between raw key events and a TextClient, and keeps the input mode, the constraints and at
 * most one character being composed. keyPressed, keyRepeated and keyTyped are the entry points;
 * each extends or ends the composition through compose and commitPending. Every change reaches the
 * client only through enter and showMode, which do nothing while no client is set. A composition
 * is closed by the next key or by a TimerTask on a shared daemon Timer, and the generation counter
 * makes a task from an already ended composition do nothing.
 */
package com.nokia.phone.sdk.concept.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import com.nokia.phone.sdk.concept.ui.widgets.SymbolTable;

/**
 * Turns keypad presses into text for a TextClient: multi-tap letters, direct digits, the input
 * modes and the symbol table.
 * <p>
 * How it talks to the client: keyPressed returns the character a key stands for while it is
 * still being composed (the client shows it in place, without moving on), or -1. Every other
 * change goes through TextClient.keyEntered: a character replaces the one being composed, or
 * is added when none is; the codes ENTER_BACKSPACE, ENTER_CLEAR and ENTER_NEGATE ask the client
 * to delete, clear or negate. A composed character is entered when another key is pressed or
 * when no key comes for COMMIT_DELAY ms. The input mode in use is passed to
 * TextClient.showInputMode whenever it changes.
 * <p>
 * Keys, by constraint kind (the low 16 bits of the constraints):
 * <ul>
 * <li>ANY, EMAILADDR, URL: 2..9 cycle through their letters and then the digit, 1 through
 * punctuation, 0 through space and 0; holding a key gives its digit. '#' steps through the modes
 * Abc, abc, ABC, 123; '*' opens the symbol table.</li>
 * <li>NUMERIC: digits; '*' negates the number.</li>
 * <li>DECIMAL: digits; '*' types the point and '#' the minus sign.</li>
 * <li>PHONENUMBER: digits; '*' cycles through * + p w; '#' types itself.</li>
 * </ul>
 * The clear key deletes the character left of the caret, or the one being composed; holding
 * it clears the whole text.
 */
public class TextHandler {

  /** Upper case at the start of a sentence (or of a word with INITIAL_CAPS_WORD), else lower. */
  public static final int MODE_SENTENCE = 0;
  /**
   * MODE_SENTENCE to MODE_NUMBER are consecutive, so the '#' key can cycle them with (mode + 1) %
   * MODE_SYMBOL.
   */
  public static final int MODE_LOWER = 1;
  public static final int MODE_UPPER = 2;
  public static final int MODE_NUMBER = 3;
  /** While the symbol table is open; SymbolTable shows this number in the status zone. */
  public static final int MODE_SYMBOL = 4;

  /** Codes passed to TextClient.keyEntered besides characters (EditBoxImpl.callKeyEntered). */
  public static final int ENTER_BACKSPACE = -2;
  public static final int ENTER_CLEAR = -3;
  public static final int ENTER_NEGATE = -4;

  /** Milliseconds after the last press of a key at which its character is entered. */
  public static final int COMMIT_DELAY = 1000;

  /**
   * These are the kind values and flag bits of the MIDP TextField constraints; kinds are compared
   * after masking with CONSTRAINT_MASK, and flags are tested bit by bit.
   */
  private static final int EMAILADDR = 1;
  private static final int NUMERIC = 2;
  private static final int PHONENUMBER = 3;
  private static final int URL = 4;
  private static final int DECIMAL = 5;
  private static final int PASSWORD = 0x10000;
  private static final int INITIAL_CAPS_WORD = 0x100000;
  private static final int INITIAL_CAPS_SENTENCE = 0x200000;

  /** No key: key code 0 is never sent. */
  private static final int NO_KEY = 0;

  /** The characters of keys 0 to 9 in the text modes, in the order a key repeats them. */
  private static final String[] KEY_CHARS = {
    " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
  };
  /**
   * In PHONENUMBER fields '*' cycles this string instead of opening the symbol table: presses give
   * '*', '+', 'p', 'w', then '*' again.
   */
  private static final String PHONE_STAR_CHARS = "*+pw";

  /** One timer thread serves the commit delay of every handler. */
  private static Timer timer;

  private TextClient client;
  private int constraints;
  /**
   * Lets the first setConstraints call apply even when its value equals the field's initial zero
   * (ANY with no flags).
   */
  private boolean constraintsSet;
  private int mode = MODE_SENTENCE;
  /**
   * Saved only on entering MODE_SYMBOL, so it survives while the table is open.
   */
  private int modeBeforeSymbols = MODE_SENTENCE;
  /** The client's character subset (TextClient.getInputMode) last turned into a mode. */
  private String appliedSubset;
  /**
   * When set, it is passed as the second argument of SymbolTable.invokeSYM.
   */
  private Displayable forcedReturnScreen;
  /**
   * Made by the first '*' that opens the table and reused afterwards.
   */
  private SymbolTable symbolTable;

  /** The key being composed, or NO_KEY. */
  private int pendingKey = NO_KEY;
  /**
   * Position in the pending key's character string; it grows by one per repeated press and wraps
   * to zero.
   */
  private int pendingIndex;
  /**
   * Fixed at the first press of a key, so cycling through its characters keeps one case even if
   * the client's sentence state changes meanwhile.
   */
  private boolean pendingUpper;
  private char pendingChar;
  /** Bumped whenever a composition ends, so a late timer task does nothing. */
  private int generation;
  private TimerTask commitTask;
  /** The key whose long press was handled; its further repeats are ignored. */
  private int repeatedKey = NO_KEY;

  public TextHandler() {
  }

  public synchronized void setTextClient(TextClient client) {
    this.client = client;
  }

  /**
   * Handles a key press. Returns the character now being composed, or -1 when the key was
   * entered at once or was not one for text.
   */
  public synchronized int keyPressed(int keyCode) {
    // Any new press ends a hold, so the next long press of the same key is handled again.
    repeatedKey = NO_KEY;
    // Checked on every press, so a subset the client was given since the last key takes effect
    // before this key is read.
    applyClientSubset();
    int kind = constraints & TextField.CONSTRAINT_MASK;

    if (keyCode == Device.KEY_CLEAR) {
      // A composed character is entered first, so the backspace takes exactly it away.
      commitPending();
      enter(ENTER_BACKSPACE);
      return -1;
    }
    if (keyCode >= '0' && keyCode <= '9') {
      // In 123 mode, including an ANY field after '#' has reached it, a digit is entered at once
      // and never composed.
      if (mode == MODE_NUMBER) {
        commitPending();
        enter(keyCode);
        return -1;
      }
      // Example in abc mode: '7' pressed five times in a row shows 'p', 'q', 'r', 's', '7', and a
      // sixth press wraps back to 'p'.
      return compose(keyCode, KEY_CHARS[keyCode - '0']);
    }
    if (keyCode == '*') {
      switch (kind) {
        case NUMERIC:
          commitPending();
          enter(ENTER_NEGATE);
          return -1;
        case DECIMAL:
          commitPending();
          enter('.');
          return -1;
        case PHONENUMBER:
          return compose(keyCode, PHONE_STAR_CHARS);
        default:
          commitPending();
          openSymbolTable();
          return -1;
      }
    }
    if (keyCode == '#') {
      switch (kind) {
        // In a NUMERIC field '#' only ends any composition.
        case NUMERIC:
          commitPending();
          return -1;
        case DECIMAL:
          commitPending();
          enter('-');
          return -1;
        case PHONENUMBER:
          commitPending();
          enter('#');
          return -1;
        default:
          switchToNextInputMode(false);
          return -1;
      }
    }
    // Any other key ends the composition.
    commitPending();
    return -1;
  }

  public synchronized void keyReleased(int keyCode) {
    // Releasing the held key re-arms its long press; releasing another key leaves the guard alone.
    if (keyCode == repeatedKey) {
      repeatedKey = NO_KEY;
    }
  }

  /**
   * A held key: the digit key being composed gives its digit in place of the letter, and the
   * clear key clears the text. Once per hold.
   */
  public synchronized void keyRepeated(int keyCode) {
    // Repeats keep arriving while a key is held; only the first one acts.
    if (keyCode == repeatedKey) {
      return;
    }
    if (keyCode == Device.KEY_CLEAR) {
      repeatedKey = keyCode;
      commitPending();
      enter(ENTER_CLEAR);
    } else if (keyCode == pendingKey && keyCode >= '0' && keyCode <= '9') {
      // Only a digit key that is still being composed gives its digit. A key held after its
      // character was committed, or one held in 123 mode, does nothing here.
      repeatedKey = keyCode;
      // The composition stops without a commit, so the letter shown in place is never entered; the
      // digit sent next replaces it in the client.
      stopComposition();
      enter(keyCode);
    }
  }

  /**
   * A character typed as such (a full keyboard, or the symbol table) is entered as it is;
   * a typed backspace deletes.
   */
  public synchronized void keyTyped(char c) {
    commitPending();
    enter(c == '\b' ? ENTER_BACKSPACE : c);
  }

  /**
   * Ends the composition now: with commit the composed character is entered, without it the
   * character is taken away again.
   */
  public synchronized void endComposition(boolean commit) {
    if (pendingKey == NO_KEY) {
      return;
    }
    // A cancel enters the character and then deletes it. The client therefore sees the same two
    // calls as for a commit followed by the clear key.
    commitPending();
    if (!commit) {
      enter(ENTER_BACKSPACE);
    }
  }

  /**
   * With fromSymbols (the symbol table closing) the mode in use before the table comes back;
   * otherwise the next mode that the constraints allow is taken.
   */
  public synchronized void switchToNextInputMode(boolean fromSymbols) {
    commitPending();
    // Leaving the symbol table always restores the saved mode, whether or not fromSymbols is set.
    if (mode == MODE_SYMBOL) {
      mode = modeBeforeSymbols;
    } else if (!fromSymbols) {
      // Numeric kinds allow only 123, so '#' keeps them there. Otherwise the modes 0 to 3 cycle:
      // ABC (2) becomes 123 (3), and 123 becomes Abc (0). With fromSymbols outside symbol mode,
      // the mode is kept and only shown again.
      mode = isNumericKind() ? MODE_NUMBER : (mode + 1) % MODE_SYMBOL;
    }
    showMode();
  }

  public synchronized int getInputMode() {
    return mode;
  }

  /**
   * Sets one of MODE_SENTENCE..MODE_NUMBER; a mode the constraints do not allow is ignored.
   */
  public synchronized void setInputMode(int newMode) {
    // MODE_SYMBOL never passes this check; only openSymbolTable enters it.
    if (!isAllowed(newMode)) {
      return;
    }
    commitPending();
    mode = newMode;
    showMode();
  }

  /**
   * Takes new constraints. When they differ from the last ones the input mode goes back to the
   * default for them: 123 for NUMERIC, DECIMAL and PHONENUMBER, abc for EMAILADDR, URL and
   * PASSWORD, Abc otherwise or with an INITIAL_CAPS flag. Returns false for a kind this handler
   * does not know.
   */
  public synchronized boolean setConstraints(int newConstraints) {
    if ((newConstraints & TextField.CONSTRAINT_MASK) > DECIMAL) {
      return false;
    }
    // Setting the same constraints again keeps the mode the user picked.
    if (constraintsSet && newConstraints == constraints) {
      return true;
    }
    commitPending();
    constraints = newConstraints;
    constraintsSet = true;
    mode = defaultMode();
    showMode();
    return true;
  }

  public synchronized void setForcedReturnScreen(Displayable screen) {
    forcedReturnScreen = screen;
  }

  private int compose(int keyCode, String chars) {
    // A repeated press moves on in the string. The timer is restarted below, so each press allows
    // another COMMIT_DELAY ms.
    if (keyCode == pendingKey) {
      pendingIndex = (pendingIndex + 1) % chars.length();
    } else {
      // A different key first enters whatever the previous key composed.
      commitPending();
      pendingKey = keyCode;
      pendingIndex = 0;
      pendingUpper = mode == MODE_UPPER || (mode == MODE_SENTENCE && startsCapital());
    }
    char c = chars.charAt(pendingIndex);
    pendingChar = pendingUpper ? Character.toUpperCase(c) : c;
    scheduleCommit();
    return pendingChar;
  }

  private boolean startsCapital() {
    if (client == null) {
      return false;
    }
    // With INITIAL_CAPS_WORD every word starts upper case; otherwise only a sentence does.
    if ((constraints & INITIAL_CAPS_WORD) != 0) {
      return client.isNewWord();
    }
    return client.isNewSentence();
  }

  /** Enters the composed character, if any. */
  private void commitPending() {
    if (pendingKey == NO_KEY) {
      return;
    }
    // The composition is ended before the client is called. A call back into the handler from
    // keyEntered then finds nothing pending and cannot enter the character twice.
    char c = pendingChar;
    stopComposition();
    enter(c);
  }

  private void stopComposition() {
    pendingKey = NO_KEY;
    // Every end of composition bumps generation. This is what stops a timer task that has already
    // started, which cancel can no longer prevent.
    generation++;
    if (commitTask != null) {
      commitTask.cancel();
      commitTask = null;
    }
  }

  private void enter(int code) {
    if (client != null) {
      client.keyEntered(code);
    }
  }

  private void showMode() {
    if (client != null) {
      client.showInputMode(mode);
    }
  }

  private void scheduleCommit() {
    if (commitTask != null) {
      commitTask.cancel();
    }
    // The task captures the new generation. If a press or commit bumps it first, timedOut or
    // commitIfCurrent sees the mismatch and returns.
    final int gen = ++generation;
    commitTask = new TimerTask() {
      public void run() {
        timedOut(gen);
      }
    };
    getTimer().schedule(commitTask, COMMIT_DELAY);
  }

  /**
   * Runs on the timer thread. The commit is handed to the event thread when the client is on a
   * display, so it does not run between the steps of a key event.
   */
  private void timedOut(final int gen) {
    TextClient c;
    // The client is read under the handler's lock and then used from a local, so the display calls
    // below run without holding the lock.
    synchronized (this) {
      if (gen != generation || client == null) {
        return;
      }
      c = client;
    }
    Runnable commit = new Runnable() {
      public void run() {
        commitIfCurrent(gen);
      }
    };
    Display display = c.getDisplay();
    if (display != null) {
      display.callSerially(commit);
    } else {
      // Without a display, the commit runs right here on the timer thread; commitIfCurrent takes
      // the lock itself.
      commit.run();
    }
  }

  private synchronized void commitIfCurrent(int gen) {
    // Checked again because a key may have been handled between the task firing and this runnable
    // running.
    if (gen == generation) {
      commitPending();
    }
  }

  private void openSymbolTable() {
    // The table needs a display to show on. While the client is not shown, '*' does nothing beyond
    // the commit already done.
    if (client == null || client.getDisplay() == null) {
      return;
    }
    if (symbolTable == null) {
      symbolTable = new SymbolTable(client, this);
    }
    // A second '*' while the table is open must not overwrite the saved mode with MODE_SYMBOL.
    if (mode != MODE_SYMBOL) {
      modeBeforeSymbols = mode;
    }
    mode = MODE_SYMBOL;
    showMode();
    if (forcedReturnScreen != null) {
      symbolTable.invokeSYM(constraints & TextField.CONSTRAINT_MASK, forcedReturnScreen);
    } else {
      symbolTable.invokeSYM(constraints & TextField.CONSTRAINT_MASK);
    }
  }

  /**
   * Turns the character subset the client was given (TextField.setInitialInputMode) into a
   * mode, once per new subset, so a mode the user chose later stays.
   */
  private void applyClientSubset() {
    String subset = client == null ? null : client.getInputMode();
    // A null subset is recorded as well, so a subset set again after being cleared is applied
    // anew.
    if (subset == null || subset.equals(appliedSubset)) {
      appliedSubset = subset;
      return;
    }
    // An unrecognised or disallowed subset is still recorded, so later keys do not examine it
    // again.
    appliedSubset = subset;
    int subsetMode = -1;
    if (subset.equals("MIDP_UPPERCASE_LATIN")) {
      subsetMode = MODE_UPPER;
    } else if (subset.equals("MIDP_LOWERCASE_LATIN")) {
      subsetMode = MODE_LOWER;
    } else if (subset.equals("IS_LATIN_DIGITS")) {
      subsetMode = MODE_NUMBER;
    } else if (subset.equals("UCB_BASIC_LATIN") || subset.equals("IS_LATIN")) {
      subsetMode = MODE_SENTENCE;
    }
    // For example, IS_LATIN_DIGITS switches an ANY field to 123; a NUMERIC field is already in
    // 123, so nothing happens.
    if (subsetMode != -1 && subsetMode != mode && isAllowed(subsetMode)) {
      commitPending();
      mode = subsetMode;
      showMode();
    }
  }

  private boolean isNumericKind() {
    int kind = constraints & TextField.CONSTRAINT_MASK;
    return kind == NUMERIC || kind == DECIMAL || kind == PHONENUMBER;
  }

  private boolean isAllowed(int m) {
    if (isNumericKind()) {
      return m == MODE_NUMBER;
    }
    return m >= MODE_SENTENCE && m <= MODE_NUMBER;
  }

  private int defaultMode() {
    if (isNumericKind()) {
      return MODE_NUMBER;
    }
    // The INITIAL_CAPS flags win over the e-mail, URL and password default, so EMAILADDR with
    // INITIAL_CAPS_WORD starts in Abc.
    if ((constraints & (INITIAL_CAPS_WORD | INITIAL_CAPS_SENTENCE)) != 0) {
      return MODE_SENTENCE;
    }
    int kind = constraints & TextField.CONSTRAINT_MASK;
    if (kind == EMAILADDR || kind == URL || (constraints & PASSWORD) != 0) {
      return MODE_LOWER;
    }
    return MODE_SENTENCE;
  }

  private static synchronized Timer getTimer() {
    if (timer == null) {
      // A daemon timer, so a pending commit never keeps the virtual machine running. It is made
      // once, under the class lock, and shared by every handler.
      timer = new Timer(true);
    }
    return timer;
  }
}
