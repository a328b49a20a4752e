/*
 * Declares the element contract that List and ChoiceGroup share. Each element pairs a string with
 * an optional image and is addressed by its index. Selection state means different things
 * depending on the EXCLUSIVE, MULTIPLE, IMPLICIT or POPUP type, and the interface adds a text fit
 * policy and per-element fonts.
 */
package javax.microedition.lcdui;

/**
 * A set of elements to choose from, shared by List and ChoiceGroup.
 */
public interface Choice {

    /** Exactly one element is selected. */
    public static final int EXCLUSIVE = 1;

    /** Any number of elements may be selected. */
    public static final int MULTIPLE = 2;

    /** The focused element is the selection, chosen with the select command (List only). */
    public static final int IMPLICIT = 3;

    /** Exactly one element is selected, and only it is shown (ChoiceGroup only). */
    public static final int POPUP = 4;

    /** The implementation decides how long text is shown. */
    public static final int TEXT_WRAP_DEFAULT = 0;

    /** Long text wraps onto further lines. */
    public static final int TEXT_WRAP_ON = 1;

    /** Long text is cut to one line. */
    public static final int TEXT_WRAP_OFF = 2;

    int size();

    String getString(int elementNum);

    Image getImage(int elementNum);

    /**
     * As MIDP defines it, append returns the index the new element was given, which is the size
     * before the call.
     */
    int append(String stringPart, Image imagePart);

    void insert(int elementNum, String stringPart, Image imagePart);

    void delete(int elementNum);

    void deleteAll();

    void set(int elementNum, String stringPart, Image imagePart);

    boolean isSelected(int elementNum);

    int getSelectedIndex();

    /**
     * As MIDP defines it, this fills the caller's array with one flag per element and returns how
     * many elements are selected. The array must be at least size() long.
     */
    int getSelectedFlags(boolean[] selectedArray_return);

    void setSelectedIndex(int elementNum, boolean selected);

    /**
     * The array holds one flag per element. For the single-selection types, MIDP lets only one
     * selected element take effect.
     */
    void setSelectedFlags(boolean[] selectedArray);

    void setFitPolicy(int fitPolicy);

    int getFitPolicy();

    void setFont(int elementNum, Font font);

    Font getFont(int elementNum);
}
