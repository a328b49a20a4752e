/*
 * Shows a fixed set of multilingual words in an implicit List and lets the user sort them by
 * locale collation, restore the original order, or exit. The constructor loads localized labels
 * through two JSR-238 resource managers, builds the commands and the list, and fills the list with
 * the unsorted data. A sort copies the list's strings into an array and orders them with a
 * recursive quicksort that uses a StringComparator, built on the first sort and then reused. It
 * then refills the list. Timing and comparison counts are printed to standard output.
 */
import javax.microedition.global.ResourceException;
import javax.microedition.global.ResourceManager;
import javax.microedition.global.StringComparator;
import javax.microedition.global.UnsupportedLocaleException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/** A demo application that demonstrates sorting of
 * text following a certain collation order, that comes
 * with the ResourceBundle.
 */
public final class SortingDemo extends MIDlet implements CommandListener
{

    private Command exitCommand;
    private Display display;
    private List collationList;
    private Command sortCommand;
    private Command resetCommand;
    /**
     * Looks up the demo's own labels by the ids in SortingRes, trying the system locale first and
     * then English.
     */
    private ResourceManager res;
    /**
     * Manager opened with an empty base name; only the exit label is read from it.
     */
    private ResourceManager dev;
    /**
     * The system locale. Resources are looked up for this locale first.
     */
    private final String systemLocale = 
        System.getProperty("microedition.locale");

    private Alert busyAlert;
    /**
     * Unsorted sample words in several scripts, with accented forms and digraph-like starts such
     * as "ch" and "ll". They are shown in this order at start and after each reset.
     */
    private String[] collationData = {
        "andere",
        "ändere",
        "chaque",
        "chemin",
        "cote",
        "coté",
        "côte",
        "côté",
        "čučēt",  // Latvian
        "Czar",
        "Chico",
        "Hermosa",
        "Zapata",
        "Czech",  // czech
        "hiša",   // slovene
        "Интернет",
        "irdisch",
        "lävi",
        "lie",
        "lire",
        "llama",
        "lõug",
        "Löwen",
        "lòza",
        "Lübeck",
        "luč",   // slovene
        "luck",
        "lye",
        "память",
        "Männer",
        "màšta",  // croatian
        "mîr",
        "пароль",
        "möchten",
        "myndig",
        "oder",
        "Oulu",
        "péché",
        "pêche",
        "pécher",
        "pêcher",
        "piña",
        "pint",
        "pylon",
        "ручной",
        "sämtlich",
        "šàran",  // croatian
        "savoir",
        "Šerbūra",
        "Sietla",
        "ślub",  // Polish
        "subtle",
        "symbol",
        "Tod",
        "Töne",
        "Tofu",
        "Ton",
        "телефон",
        "väga",
        "verkehrt",
        "вирус",
        "vox",
        "waffle",
        "веб",
        "wood",
        "yen",
        "yuan",
        "yucca",
        "žal",
        "žena",  // Croatian
        "Ženēva", //Latvian
        "zoo",
        "Zürich",
        "Zviedrija",
        "zysk",
        "öljysäiliö", // finnish
        "πόλιϛ",
        "τηλέφωνο",
        "Φιλλανδία",
        "αεροπλάνο",
        "πρόεδρος",
        "\u0435\u043b\u0435\u043a\u0442\u0440\u045d\u0447\u0435\u0441\u0442\u0432\u043e",
        "\u0442\u0430\u043a\u0441\u045d",
        "\u043c\u0435\u043bo\u0300\u0434\u0438\u044f",  // Serbian
        "\u0432\u044a\u0300\u0442\u0440\u0435\u0448\u0435\u043d",  // Bulgarian
        "понеділок", // Ukranian
        "Київ", // Ukraine
        "Киров", // Russia
        
        "ølkagge",
        "ætting",
        "bøye",
        "Åna-Sira",
        "Aalborg",
        "Árni",
        "Arnþór",
        "Ævar",
        "Þorbjörg",
        "Íris",
        "Iris",
        "Ögmundur",
        "Ólafur",
        "Olgeir",
        "Unnur",
        "Úlfar"
    };
    
    /**
     * Null until the first sort; once created it is kept for every later sort.
     */
    private StringComparator comp;
    
    // for counting the number of string comparisons
    private int compareCount;


    public SortingDemo()
    {
        display = Display.getDisplay(this);
        
        // Find the resource files for the primary and secondary locales
        try {
            // Both managers must be created before any command is built, because each label below
            // is read from one of them.
            res = ResourceManager.getManager("SortingRes", new String[] { systemLocale, "en" });
            dev = ResourceManager.getManager("");
        } catch (ResourceException e) {
            System.out.println(e.getMessage() + " (" + e.getErrorCode() + ")");
        } catch (UnsupportedLocaleException e) {
            System.out.println(e.getMessage());
        }


        sortCommand = new Command( res.getString(SortingRes.MENUITEM_SORT),
                                   Command.ITEM,
                                   1);

        resetCommand = new Command( res.getString(SortingRes.MENUITEM_RESET),
                                   Command.ITEM,
                                   2);

        exitCommand = new Command( dev.getString(6),
                                   Command.EXIT,
                                   1);        

        collationList = new List(res.getString(SortingRes.TITLE_COLLATION), List.IMPLICIT);
        collationList.setCommandListener(this);
        collationList.addCommand(sortCommand);
        collationList.addCommand(resetCommand);
        collationList.addCommand(exitCommand);
        // Makes selecting an item in the implicit list act the same as choosing the sort command.
        collationList.setSelectCommand(sortCommand);

        // populate the list with some test data, unsorted
        if (collationList.size() == 0)
        {
            // The list was just created, so it is empty here and always gets the sample data.
            populateCollationList(collationData);
        }

        display.setCurrent(collationList);
    }


    /** MIDlet event handler, not implemented
     */
    protected void startApp()
    {
    }


    /** MIDlet event handler, not implemented
     */
    protected void pauseApp()
    {
    }

    /** MIDlet event handler, not implemented
     */
    public void destroyApp(boolean unconditional)
    {
    }

    /** Application exit method, used by exitCommand
     */
    private void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Commands are matched by object identity against the three fields set in the constructor, so
     * only those instances trigger an action.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == exitCommand)
        {
            exit();
        }
        else if (command == sortCommand)
        {
            sortList();
        }
        else if (command == resetCommand)
        {
            populateCollationList(collationData);
        }
    }

    /**
     * Clears the list and appends given items
     * @param items A String array containing items to append to list
     */
    private void populateCollationList(String[] items)
    {
        // Clearing first makes the list hold exactly the given items, so a reset after a sort
        // replaces the sorted words rather than appending to them.
        collationList.deleteAll();
        for (int i=0; i<items.length; i++)
            collationList.append(items[i],null);
    }

    /**
     * Sorts the list according to current collation. 
     * the list shall contain Strings only.
     */
    private void sortList()
    {
        long start = 0;
        long end = 0;
        
        // The comparator is built only once, so the busy alert and its setup time appear only on
        // the first sort.
        if (comp == null)
        {
            // Creating the comparator may take a while, so show a busy indicator meanwhile
            busyAlert = new Alert("Busy", "Preparing StringComparator, please wait...", null, null);
            
            Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            
            busyAlert.setIndicator(gauge);
            display.setCurrent(busyAlert);
            
            start = System.currentTimeMillis();
            // A null locale is passed, so the collation is not taken from the locale given to res.
            comp = new StringComparator(null);
            end = System.currentTimeMillis();
            System.out.println("Setting up the StringComparator took " + (end-start) + " ms");
            // restores the list
            display.setCurrent(collationList);
        }

        // copy list strings into array for sorting
        String[] items = new String[collationList.size()];
        // Sorting works on a copy, because the List has no in-place reordering; the sorted copy is
        // then written back with populateCollationList.
        for (int i=0; i<items.length; i++)
        {
            items[i] = collationList.getString(i);
        }
        
        System.out.println("Sorting...");

        // Reset before every sort so the printed count covers this run only.
        compareCount = 0;
        start = System.currentTimeMillis();

        // Sorts the whole array, index 0 through length-1; for an empty list high is -1, and
        // quicksort returns at once.
        quicksort( comp, items, 0, items.length-1 );

        end = System.currentTimeMillis();
        System.out.println("Done, with "+compareCount+" comparisons, time = "+(end-start)+" ms");
        populateCollationList(items);
    }
    
    /**
     * Recursive Quick Sort algorithm implementation utilizing the JSR-238 StringComparator.
     */
    private void quicksort(StringComparator comparator, String[] items, int low, int high)
    {
        // Ranges of zero or one element are already sorted and end the recursion.
        if (low >= high) return;

        // The midpoint pivot candidate, e.g. low 0 and high 4 give index 2.
        int mid = (low+high)/2;
        String pivot = items[mid];
        
        compareCount++;
        // These steps put the low, mid and high elements in order, leaving the median at mid as
        // the pivot. Example: if the comparator orders c < l < z, then "zoo", "lie", "cote"
        // becomes "cote", "lie", "zoo" with pivot "lie".
        if (comparator.compare(items[low], pivot)>0) {
            items[mid]=items[low]; items[low]=pivot;
            pivot = items[mid];
        }
        compareCount++;
        // If high was smaller than the pivot, it moves to mid, so low must be checked against the
        // new mid again.
        if (comparator.compare(pivot, items[high])>0) {
            items[mid]=items[high]; items[high]=pivot;
            pivot = items[mid];
            
            compareCount++;
            if (comparator.compare(items[low], pivot)>0) {
                items[mid]=items[low]; items[low]=pivot;
                pivot = items[mid];
            }
        }
        // The ends are already on the correct side of the pivot, so the scan covers only the inner
        // elements.
        int i = low+1, j = high-1;
        // With three or fewer elements the median-of-three step has already sorted the range.
        if (i>=j) return;

        while (true) {
            compareCount++;
            // No bound check is needed: items[low] is not greater than the pivot, so j stops there
            // at the latest.
            while (comparator.compare(items[j],pivot)>0) { j--; }
            // Advances i past elements not greater than the pivot, and never beyond j.
            while (i < j && comparator.compare(items[i],pivot)<=0) { compareCount++; i++; }
                
            // Here items[i] is greater than the pivot and items[j] is not, so swapping them puts
            // both on the correct side.
            if (i<j) {
                String tmp = items[i]; items[i] = items[j]; items[j] = tmp;
                j--;
            }
            else break;
        }

        // When the loop ends, i equals j, everything up to i is not greater than the pivot and
        // everything after it is greater, so the two halves are sorted separately.
        quicksort(comparator, items, low, i);
        quicksort(comparator, items, i+1, high);
    }
}
