/*
 * Runs the SortingDemo app through PhoneRun with microedition.locale set to fi and drives it with
 * a script of commands, keys and save points. The test then checks the requests that the run
 * recorded. Labels must appear in Finnish. The list order at each save point is rebuilt from the
 * texts the list measured, then compared with a sort by the Finnish collator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

import stub.phone.PhoneRun;

/** SortingDemo through MIDPMain on the stand-in phone, in the locale fi. */
public class SortingDemoTest
{
    @Test
    public void showsTheBundlesLabelsSortsByCollationResetsAndExits() throws Exception {
        // Each save in the script marks one point that itemsBeforeEachSave turns into a list. The
        // points are: at start, after Lajittele, after Palauta, and after SELECT.
        PhoneRun r = PhoneRun.run("SortingDemo", "wait closeCommandSet\nidle\nsave start\n"
            + "command Lajittele\nidle\nsave sorted\ncommand Palauta\nidle\nsave reset\n"
            + "key SELECT\nidle\nsave selected\ncommand Lopeta\n", 60000, "-Dmicroedition.locale=fi");
        assertEquals(r.output, 0, r.exitCode);
        // SortingRes in the system locale fi; Exit (Lopeta) from the device resources
        assertFalse(r.requests(".lcdui.StatusZoneMirror.paintTitle \"Aakkosjärjestys\"").isEmpty());
        assertFalse(r.requests(".lcdui.CommandSetMirror.addCommand \"Lajittele\"").isEmpty());
        assertFalse(r.requests(".lcdui.CommandSetMirror.addCommand \"Palauta\"").isEmpty());
        assertFalse(r.requests(".lcdui.CommandSetMirror.addCommand \"Lopeta\"").isEmpty());

        List<List<String>> shown = itemsBeforeEachSave(r.requests);
        List<String> start = shown.get(0);
        List<String> sorted = new ArrayList<String>(start);
        Collections.sort(sorted, Collator.getInstance(new Locale("fi")));
        // The start order must differ from the sorted one; otherwise the Sort check below would
        // pass without any sorting.
        assertFalse(sorted.equals(start));
        assertEquals(sorted, shown.get(1)); // Sort
        assertEquals(start, shown.get(2));  // Reset
        assertEquals(sorted, shown.get(3)); // selecting an item
        assertFalse(r.requests(".lcdui.Device.exitInternal").isEmpty());
    }

    /**
     * The list's items in the order the list measured them while being filled (Font.charsWidth),
     * one list per "save" step, leaving out other text (the ellipsis, the busy alert).
     */
    private static List<List<String>> itemsBeforeEachSave(List<String> requests) {
        List<List<String>> shown = new ArrayList<List<String>>();
        Set<String> items = new LinkedHashSet<String>();
        for (String line : requests) {
            if (line.startsWith("save ")) {
                if (!shown.isEmpty())
                    items.retainAll(shown.get(0));
                shown.add(new ArrayList<String>(items));
                items.clear();
            } else if (line.startsWith(".lcdui.Font.charsWidth ")) {
                String text = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                if (!text.equals("..."))
                    items.add(text);
            }
        }
        return shown;
    }
}
