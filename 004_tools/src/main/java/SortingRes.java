/*
* This class provides static constant values that refer to contents
* in the SortingRes resource bundle.
*/

public final class SortingRes {
    /**
     * Holds only resource ids for ResourceManager.getString, so it is never instantiated.
     */
    private SortingRes () {    }

    // Resource ids...

    /**
    * menuitem sort .
    */
    public static final int MENUITEM_SORT = 1;
    /**
    * menuitem reset .
    */
    public static final int MENUITEM_RESET = 2;
    /**
    * title of the collation list .
    */
    public static final int TITLE_COLLATION = 10;

}
