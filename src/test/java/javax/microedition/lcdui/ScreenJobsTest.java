package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

import org.junit.Test;

import stub.phone.PhoneRun;

/**
 * Form, items, TextBox, TextField, List, ChoiceGroup, Alert, Gauge, DateField, Ticker and
 * commands, each run from a test MIDlet through MIDPMain on the stand-in phone with scripted input.
 * The MIDlets print what they read back as "read KEY=VALUE"; the phone logs what it was sent.
 */
public class ScreenJobsTest {

    private static final Map<Class<?>, Run> RUNS = new HashMap<Class<?>, Run>();

    /** One run of a MIDlet, shared by the tests that look at it. */
    private static synchronized Run run(Class<?> midlet, String script, String... options) throws Exception {
        Run r = RUNS.get(midlet);
        if (r == null) {
            r = new Run(PhoneRun.run(midlet.getName(), script.replace('|', '\n') + "\n", 90000, options));
            assertEquals(r.run.output, 0, r.run.exitCode);
            RUNS.put(midlet, r);
        }
        return r;
    }

    private static final String START = "wait closeCommandSet|idle|";

    private static Run items() throws Exception {
        return run(ItemsMIDlet.class, START + "save first|command Help|idle|command Back|idle|menu|idle|command Open"
            + "|key SELECT|key DOWN|idle|command Del|idle|command Del"
            + "|key DOWN|idle|save img|key DOWN|key 5|key DOWN|key DOWN"
            + "|key DOWN|idle|save last|command Add|idle|command Ok|idle|command Save file|command Exit");
    }

    private static Run text() throws Exception {
        return run(TextMIDlet.class, START + "key 4|key 4|key 3|key 3|key 5|key 5|key 5|sleep 1300|idle|key #"
            + "|key 2|sleep 1300|idle|command Clear|idle|key *|idle|command Back|idle|command Read|command Edit"
            + "|command Fill|idle|key 2|sleep 1300|idle|command Done|idle|command Hide|idle|command Read"
            + "|command Next|idle|command Search|idle|key DOWN|command Select|idle|key 1|key SEND|idle"
            + "|command Next|idle|command Search|idle|command Select|idle|key 0|sleep 1300|idle|command Next|idle"
            + "|command Search|idle|key DOWN|command Select|idle|command Next|idle"
            + "|key 2|key 3|key 4|sleep 1300|idle|command Next|idle|key SELECT|idle|key 3|key a|command Save|idle"
            + "|command Read|command Exit",
            "--set", "phonebook.1=Ann|+3581|email=a@b", "--set", "phonebook.2=Bob|+4955577|email=bob@x.org");
    }

    private static Run choices() throws Exception {
        return run(ChoiceMIDlet.class, START + "key DOWN|key DOWN|key SELECT|idle|command Select|idle"
            + "|command Next|idle|key DOWN|command Select|idle|command Next|idle|command Mark|key DOWN|key DOWN"
            + "|idle|command Mark|idle|command Next|idle|key DOWN|key SELECT|key DOWN|key DOWN|key SELECT"
            + "|key DOWN|idle|key SELECT|idle|key DOWN|key DOWN|key SELECT|idle|key #|idle|command |idle|key DOWN|idle"
            + "|key DOWN|idle|key DOWN|idle|key DOWN|idle|command View|idle|command |idle|key DOWN|idle|command Next"
            + "|idle|key DOWN|idle|command Tall|idle|key UP|idle|command Clear|idle|key DOWN|idle|key UP|idle"
            + "|command Add|idle|key SELECT|idle|save tall|command Exit");
    }

    /**
     * The indefinite gauges keep the phone busy, so this script waits by time, not for idleness; the
     * timed alert has ended at the fifth title (Gauges, Vol, Gauges, Wait, Gauges).
     */
    private static Run alerts() throws Exception {
        return run(AlertMIDlet.class, "wait paintTitle|sleep 800|key DOWN|sleep 300|key SELECT|sleep 500"
            + "|key RIGHT|key RIGHT|sleep 500|command |sleep 500|key DOWN|sleep 300|command Read|command Timed"
            + "|wait paintTitle 5|idle|command Modal|sleep 1200|save modal|command Done|sleep 500|command Exit");
    }

    private static Run dates() throws Exception {
        return run(DateMIDlet.class, START + "key 5|idle|save day|key UP|key RIGHT|key UP|idle|command |idle|key DOWN"
            + "|idle|key 5|idle|key UP|key RIGHT|key UP|idle|command |idle|key DOWN|idle|key DOWN|idle|key 5"
            + "|idle|key UP|idle|command |idle|command Read|key UP|idle|key UP|idle|key 5|idle|key 3|key 0|idle|command |idle"
            + "|command Read|command Exit");
    }

    private static Run status() throws Exception {
        return run(StatusMIDlet.class, START + "save mail|command Next|idle|save plain|command Next|idle|save named"
            + "|command Edit|idle|save editor|key 2|sleep 1300|idle|save edited|command Save|idle|save saved"
            + "|command Next|idle|save again|key 3|idle|save more|command Next|idle|save list|command Next|idle"
            + "|save canvas|command Next|idle|save list2|command Exit");
    }

    /** What came of a run: the values read back, and the requests in order. */
    static final class Run {
        final PhoneRun run;

        Run(PhoneRun run) {
            this.run = run;
        }

        List<String> reads(String key) {
            List<String> found = new ArrayList<String>();
            for (String line : run.output.split("\n")) {
                if (line.startsWith("read " + key + "=")) {
                    found.add(line.substring(key.length() + 6));
                }
            }
            return found;
        }

        String read(String key) {
            List<String> all = reads(key);
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }

        /** Index of the first request from index from on that starts with prefix, or -1. */
        int find(String prefix, int from) {
            for (int k = Math.max(0, from); k < run.requests.size(); k++) {
                if (run.requests.get(k).startsWith(prefix)) {
                    return k;
                }
            }
            return -1;
        }

        /** The requests that start with prefix, each with the prefix cut off. */
        List<String> args(String prefix) {
            List<String> found = new ArrayList<String>();
            for (String r : run.requests(prefix)) {
                found.add(r.substring(prefix.length()).trim());
            }
            return found;
        }

        /** x and y of the first drawChars of exactly this text, or null if it was never drawn. */
        int[] drawn(String text) {
            for (String r : run.requests(".lcdui.Graphics.drawChars ")) {
                if (r.endsWith(" \"" + text + "\"")) {
                    String[] w = r.split(" ");
                    return new int[] {Integer.parseInt(w[8]), Integer.parseInt(w[9])};
                }
            }
            return null;
        }

        BufferedImage screen(String name) throws Exception {
            return ImageIO.read(new File(run.dir, name + ".png"));
        }
    }

    /** Asserts that the requests with these prefixes came in this order. */
    private static void inOrder(Run r, String... prefixes) {
        int at = -1;
        for (String p : prefixes) {
            int next = r.find(p, at + 1);
            assertTrue(p + " after request " + at, next > at);
            at = next;
        }
    }

    private static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                n += (img.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void formLaysOutItemsInRowsTraversesScrollsAndTellsTheListener() throws Exception {
        Run r = items();
        int[] plain = r.drawn("some text that wraps "), more = r.drawn("over more than one ");
        int[] link = r.drawn("a link"), button = r.drawn("Press"), tail = r.drawn("tail one");
        assertTrue(more[1] > plain[1] && link[1] > more[1]);
        assertTrue("link and button share a row", Math.abs(link[1] - button[1]) < 8 && button[0] > link[0]);
        assertTrue(r.drawn("Img") != null && r.drawn("last") != null && tail[1] > plain[1]);
        assertTrue(count(r.screen("last"), 0xFF0000) > 1000);
        assertEquals(0, count(r.screen("first"), 0xFF0000));
        assertTrue(count(r.screen("img"), 0x00FF00) > 100);
        // the scroll position grows as the keys move down the form
        List<String> scroll = r.args(".lcdui.ScrollbarMirror.paint");
        int last = -1;
        for (String s : scroll) {
            int pos = Integer.parseInt(s.split(" ")[4]);
            assertTrue(s, pos >= last);
            last = pos;
        }
        assertTrue(last > 50);
        assertEquals(Arrays.asList("Box"), r.reads("changed"));
        // Ok gives End a large font: its text is laid out again in the taller line
        assertTrue(r.find(".lcdui.Graphics.drawChars 0 1 0 0xff000000 [1,80,27,17] 0 4 1 80 20 \"last\"", 0) > 0);
    }

    @Test
    public void tickerIsSentSetChangedAndRemoved() throws Exception {
        Run r = items();
        inOrder(r, ".lcdui.TickerMirror.setTicker \"News one\"", ".lcdui.TickerMirror.removeTicker",
            ".lcdui.TickerMirror.setTicker \"News two\"", ".lcdui.TickerMirror.removeTicker");
        assertEquals(2, r.run.requests(".lcdui.TickerMirror.setTicker").size());
        // nothing is removed or set while the form and Other, which share the ticker, change places
        int from = r.find("save first", 0), to = r.find(".lcdui.StatusZoneMirror.paintTitle \"Items\"", from);
        int other = r.find(".lcdui.StatusZoneMirror.paintTitle \"Other\"", from);
        assertTrue(other > from && other < to);
        assertTrue(r.find(".lcdui.TickerMirror.", from) > to);
    }

    @Test
    public void formItemsGoBelowTheTickerAndBackUpWhenItGoes() throws Exception {
        Run r = items();
        assertEquals(29, r.drawn("Plain:")[1]);
        inOrder(r, ".lcdui.ScrollbarMirror.setScrollBounds 124 30 4 80", ".lcdui.ScrollbarMirror.paint false true 82 ",
            ".lcdui.TickerMirror.setTicker \"News two\"", ".lcdui.TickerMirror.removeTicker",
            ".lcdui.ScrollbarMirror.setScrollBounds 124 12 4 96", ".lcdui.ScrollbarMirror.paint false true 96 ");
    }

    @Test
    public void labelledItemsAfterRightFloatingImagesGoBelowThemUnderTheirLabels() throws Exception {
        Run r = run(FloatMIDlet.class, START + "save floats|command Centre|idle|command Exit");
        // the images end at 27 and 73: each label starts there, its box under it at the left edge
        assertEquals(Arrays.asList("[1,27,28,14] 0 4 1 27 20 \"Box:\"", "[1,73,29,14] 0 4 1 73 20 \"Box:\""),
            r.args(".lcdui.Graphics.drawChars 0 2 1 0xff000000"));
        assertEquals(Arrays.asList("[1,41,60,20] 1 41 60 20", "[1,87,60,20] 1 87 60 20"),
            r.args(".lcdui.Graphics.fillRect 0 0xffff0000"));
        assertEquals(2400, count(r.screen("floats"), 0xFF0000));
        // two centred images in the first row sit side by side, around the middle of the row
        String centred = r.run.requests.subList(r.find(".lcdui.StatusZoneMirror.paintTitle \"Centred\"", 0),
            r.run.requests.size()).toString();
        assertTrue(centred, centred.contains("[42,15,20,12] 52 21 3") && centred.contains("[62,15,20,12] 72 21 3"));
    }

    @Test
    public void commandsGoToSoftKeysMenuAndItemsAndChangeWhileShown() throws Exception {
        Run r = items();
        String add = ".lcdui.CommandSetMirror.addCommand ";
        inOrder(r, add + "\"Open\" \"\" 8 1 4 true", add + "\"Exit\" \"\" 7 1 0 false", add + "\"Help\" \"\" 5 3 1",
            add + "\"Save\" \"Save file\" 1 2 2", add + "\"Add\" \"\" 1 1 3", ".lcdui.CommandSetMirror.closeCommandSet",
            ".lcdui.CommandSetMirror.paintMenu", add + "\"Del\" \"\" 8 2 4 true");
        // the second Del follows an item put in above Press, and still goes to Press
        assertEquals(Arrays.asList("Open on a link", "Open on a link", "Del on Press", "Del on Press"),
            r.reads("item"));
        assertEquals(Arrays.asList("Add", "Ok", "Save"), r.reads("command"));
        // Ok was added and Help removed while the form was shown: the last set with Ok lacks Help
        String set = "", withOk = null;
        for (String q : r.run.requests) {
            set += q.startsWith(add) ? q : "";
            if (q.equals(".lcdui.CommandSetMirror.closeCommandSet")) {
                withOk = set.contains("\"Ok\"") ? set : withOk;
                set = "";
            }
        }
        assertTrue(withOk, withOk != null && !withOk.contains("\"Help\""));
    }

    @Test
    public void textBoxTakesMultiTapModesClearSymbolsEditsAndItsMaximum() throws Exception {
        Run r = text();
        assertTrue(r.drawn("Hel") != null && r.drawn("Hela") != null);
        inOrder(r, ".lcdui.StatusZoneMirror.paintInputMode 0", ".lcdui.StatusZoneMirror.paintSpaceIndicatorText \"5\"",
            ".lcdui.StatusZoneMirror.paintInputMode 1", ".lcdui.StatusZoneMirror.paintInputMode 4",
            ".lcdui.CommandSetMirror.addCommand \"Use\" \"\" 4", ".lcdui.CommandSetMirror.addCommand \"Back\" \"\" 6",
            ".lcdui.StatusZoneMirror.paintInputMode 1", ".lcdui.AlertMirror.playAlertSound 2");
        assertEquals(Arrays.asList("Hel caret 3 size 3", "12345678 caret 8 size 8"), r.reads("note").subList(0, 2));
        assertEquals("XYel caret 4", r.read("edited"));
        assertTrue(r.drawn("Maximum ") != null);
        assertTrue(r.drawn("********") != null);
    }

    @Test
    public void textFieldIsEditedFullScreenAndReadBackInTheForm() throws Exception {
        Run r = text();
        inOrder(r, ".lcdui.StatusZoneMirror.paintTitle \"Field\"", ".lcdui.StatusZoneMirror.paintTitle \"Num\"",
            ".lcdui.CommandSetMirror.addCommand \"Save\"", ".lcdui.StatusZoneMirror.paintTitle \"Field\"");
        assertTrue(r.drawn("123") != null);
        assertEquals(Arrays.asList("Num"), r.reads("changed"));
        assertTrue(r.read("numbers"), r.read("numbers").endsWith(" 123"));
    }

    @Test
    public void phonebookFillsNumberAndAddressAndSendDials() throws Exception {
        Run r = text();
        assertEquals(1, r.run.requests(".phonebook.PhonebookMirror.getPhonebookEntries").size());
        inOrder(r, ".lcdui.StatusZoneMirror.paintTitle \"Phonebook\"", ".lcdui.StatusZoneMirror.paintTitle \"Number\"",
            ".lcdui.StatusZoneMirror.paintTitle \"Phonebook\"", ".lcdui.StatusZoneMirror.paintTitle \"Mail\"",
            // Bob's number does not fit Short, which keeps its text and comes back
            ".lcdui.StatusZoneMirror.paintTitle \"Phonebook\"", ".lcdui.StatusZoneMirror.paintTitle \"Short\"");
        assertTrue(r.drawn("Bob") != null);
        assertTrue(r.run.output.contains("phoneNumber is call +49555771\n"));
        assertEquals("+49555771 a@b 123", r.read("numbers"));
    }

    @Test
    public void listsSelectImplicitlyExclusivelyAndMultiplyWithIndexNumbers() throws Exception {
        Run r = choices();
        assertEquals(Arrays.asList("Implicit 3:Zero,Uno,Three,Four*", "Implicit 3:Zero,Uno,Three,Four*"),
            r.reads("select"));
        assertEquals(Arrays.asList("Implicit 3:Zero,Uno,Three,Four*", "Exclusive 1:A,B*,C", "Multiple -1:X*,Y,Z*"),
            r.reads("list"));
        inOrder(r, ".lcdui.StatusZoneMirror.paintIndexNumber 2", ".lcdui.StatusZoneMirror.paintIndexNumber 4",
            ".lcdui.StatusZoneMirror.paintTitle \"Exclusive\"", ".lcdui.StatusZoneMirror.paintIndexNumber 2",
            ".lcdui.CommandSetMirror.addCommand \"Mark\"", ".lcdui.CommandSetMirror.addCommand \"UnMark\"");
        assertTrue(r.drawn("Uno") != null && r.drawn("Two") == null);
    }

    @Test
    public void choiceGroupsInAFormSelectPopUpAndShowTheFullText() throws Exception {
        Run r = choices();
        assertEquals(Arrays.asList("Ex", "Mu", "Po"), r.reads("changed"));
        assertEquals("1:A,B* -1:X,Y* 2:Red,Green,Blue*", r.read("groups"));
        inOrder(r, ".lcdui.StatusZoneMirror.paintTitle \"Choices\"", ".lcdui.StatusZoneMirror.paintTitle \"Select\"",
            ".lcdui.CommandSetMirror.addCommand \"OK\"", ".lcdui.StatusZoneMirror.paintTitle \"Choices\"",
            ".lcdui.StatusZoneMirror.paintTitle \"\"", ".lcdui.StatusZoneMirror.paintTitle \"Choices\"");
        assertTrue(r.drawn("Blue") != null && r.drawn("cut") != null);
        assertTrue("an element appended to an empty group is drawn", r.drawn("Late") != null);
    }

    @Test
    public void aTallListEmptiedAndFilledAgainShowsItsNewElementsFromTheTop() throws Exception {
        Run r = choices();
        assertTrue(r.run.output, !r.run.output.contains("IndexOutOfBoundsException"));
        // the focus highlight of New A, at the top of the list
        assertTrue(count(r.screen("tall").getSubimage(0, 14, 120, 18), 0x0000FF) > 500);
    }

    @Test
    public void popUpShowsItsSelectedTextCutTextOffersViewAndImplicitFlagsFollowTheFocus() throws Exception {
        Run r = choices();
        assertEquals(Arrays.asList("1:---*", "1:---*"), r.reads("flags"));
        // # on the popup group shows Blue, its selected element; View shows the cut element whole
        String title = ".lcdui.StatusZoneMirror.paintTitle ";
        String text = ".lcdui.Graphics.drawChars 0 1 0 0xff000000 [1,15,";
        inOrder(r, title + "\"\"", text + "25,14] 0 4 1 15 20 \"Blue\"", title + "\"Choices\"",
            ".lcdui.CommandSetMirror.addCommand \"View\"", title + "\"\"",
            text + "78,14] 0 14 1 15 20 \"A rather long \"");
    }

    @Test
    public void alertsPlayTheirSoundAndEndByTimeOrByDone() throws Exception {
        Run r = alerts();
        String title = ".lcdui.StatusZoneMirror.paintTitle ";
        inOrder(r, title + "\"Wait\"", ".lcdui.AlertMirror.playAlertSound 1",
            ".lcdui.CommandSetMirror.addCommand \"Done\"", title + "\"Gauges\"", title + "\"Oops\"",
            ".lcdui.AlertMirror.playAlertSound 3", title + "\"Gauges\"");
        // the modal alert's five short lines are cut to the three that fit, its text still drawn
        assertTrue(r.drawn("Working") != null && r.drawn("until") != null);
        // the modal alert was still up when its screen was saved, 1200 ms after it came
        int oops = r.find(title + "\"Oops\"", 0);
        assertTrue(r.find("save modal", oops) < r.find(title + "\"Gauges\"", oops));
    }

    @Test
    public void gaugesAreEditedShowProgressAndAnimate() throws Exception {
        Run r = alerts();
        // the editor's bar for 3, 4 and 5 of 10
        String bar = ".lcdui.Graphics.fillRect 0 0xff0000ff [0,14,128,96] 4 74 ";
        inOrder(r, ".lcdui.StatusZoneMirror.paintTitle \"Vol\"", bar + "36 ", bar + "48 ", bar + "60 ");
        assertEquals(Arrays.asList("Vol"), r.reads("changed"));
        assertEquals("5", r.read("volume"));
        assertTrue(r.drawn("40") != null);
        // the indefinite gauges of the form and of the alert were drawn frame after frame
        Set<String> frames = new HashSet<String>();
        for (String d : r.args(".lcdui.Graphics.drawImage 0 ")) {
            frames.add(d.split(" ")[0]);
        }
        assertTrue(frames.toString(), frames.size() >= 10);
    }

    @Test
    public void dateFieldsAreEditedInTheirEditScreenAndReadBack() throws Exception {
        Run r = dates();
        inOrder(r, ".lcdui.StatusZoneMirror.paintTitle \"Dates\"", ".lcdui.StatusZoneMirror.paintTitle \"Day\"",
            ".lcdui.CommandSetMirror.addCommand \"\" \"\" 5", ".lcdui.StatusZoneMirror.paintTitle \"Dates\"",
            ".lcdui.StatusZoneMirror.paintTitle \"Time\"", ".lcdui.StatusZoneMirror.paintTitle \"Both\"");
        // day, month and year, and hours and minutes, as the field writes them
        assertTrue(r.drawn("1532009") != null && r.drawn("1642009") != null);
        assertTrue(r.drawn("915") != null && r.drawn("1016") != null);
        assertEquals(Arrays.asList("Day", "Time", "Both", "Time"), r.reads("changed"));
        // 2009-04-16 and 10:16; the DATE_TIME field has only its time, which is no date yet; then the
        // hour 30 typed into the time is taken as 0, on the same day
        assertEquals(Arrays.asList("1239840000000 36960000 null", "1239840000000 960000 null"), r.reads("dates"));
    }

    @Test
    public void dateAndTimeEditorsDrawTheirValueCentredInTheBox() throws Exception {
        Run r = dates();
        String box = ".lcdui.Graphics.drawChars 0 1 0 0xff000000 [0,14,128,96] 0 ";
        assertEquals(1, r.run.requests(box + "7 39 72 20 \"1532009\"").size());
        assertEquals(1, r.run.requests(box + "4 51 72 20 \" 915\"").size());
        // the day's digits on the blue of the editing highlight
        assertTrue(count(r.screen("day"), 0x0000FF) > 50);
        assertTrue(r.run.output, !r.run.output.contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void constraintsRefuseTextOutsideTheirKindAndKeepTheOldText() throws Exception {
        Run r = text();
        String[] expected = {"numeric", "-42", "insert", "123", "constraints", "[]", "maxSize", "2 12", "tooLong", "12"};
        for (int k = 0; k < expected.length; k += 2) {
            assertEquals(expected[k], expected[k + 1], r.read("rule." + expected[k]));
        }
    }

    @Test
    public void listTypesKeepTheirSelectionRules() throws Exception {
        Run r = choices();
        assertEquals("0:a*,b,c 2:a,b,c* 2:a,b,c* 0:a*,b", r.read("rule.exclusive"));
        assertEquals("-1:a,b,c -1:a*,b,c* -1:a,b,c* 1", r.read("rule.multiple"));
        assertEquals("1:a,b*", r.read("rule.implicit"));
    }

    @Test
    public void gaugeValuesStayWithinTheirBounds() throws Exception {
        assertEquals("10 0 5 indefinite 1 interactive", alerts().read("rule.gauge"));
    }

    @Test
    public void dateFieldModesKeepTheirPartOfTheDate() throws Exception {
        // DATE at midnight, none, TIME of 90 minutes, none for more than a day
        assertEquals("1237075200000 null 5400000 null", dates().read("rule.date"));
    }

    @Test
    public void eachScreenRefusesAHarmlessMistake() throws Exception {
        String[][] expected = {{"form", "IndexOutOfBoundsException"}, {"ticker", "NullPointerException"},
            {"command", "IllegalArgumentException"}, {"textbox", "IllegalArgumentException"},
            {"textfield", "IllegalArgumentException"}, {"list", "IllegalArgumentException"},
            {"choicegroup", "IllegalArgumentException"}, {"gauge", "IllegalArgumentException"},
            {"alert", "IllegalArgumentException"}, {"datefield", "IllegalArgumentException"}};
        Run[] runs = {items(), items(), items(), text(), text(), choices(), choices(), alerts(), alerts(), dates()};
        for (int k = 0; k < expected.length; k++) {
            assertEquals(expected[k][0], expected[k][1], runs[k].read("mistake." + expected[k][0]));
        }
    }

    /** The screen the phone saved at the first refresh after the request that starts with prefix. */
    private static BufferedImage shownAfter(Run r, String prefix) throws Exception {
        String shot = r.run.requests.get(r.find(".lcdui.Graphics.refresh", r.find(prefix, 0)));
        return r.screen(shot.substring(shot.indexOf("-> ") + 3, shot.length() - 4));
    }

    @Test
    public void textBoxStartsInTheInitialInputModeItWasGiven() throws Exception {
        Run r = text();
        assertEquals("234", r.read("typed"));
        assertTrue(r.drawn("234") != null);
    }

    @Test
    public void keyWhoseCharacterTheConstraintsRefuseIsRefusedWithTheWarningSound() throws Exception {
        Run r = text();
        // key 0 offers a space, which an e-mail address can't hold
        assertEquals("a@b", r.reads("typed").get(2));
        inOrder(r, ".lcdui.StatusZoneMirror.paintTitle \"Mail\"", ".lcdui.AlertMirror.playAlertSound 2",
            ".lcdui.StatusZoneMirror.paintTitle \"Digits\"");
        assertFalse(r.run.output.contains("Content violates"));
    }

    @Test
    public void listTakesItsIndexNumberAlongWhenItLeaves() throws Exception {
        Run r = choices();
        String form = ".lcdui.StatusZoneMirror.paintTitle \"Choices\"";
        assertEquals(".lcdui.StatusZoneMirror.paintIndexNumber 0",
            r.run.requests.get(r.find(".lcdui.StatusZoneMirror.paintIndexNumber", r.find(form, 0))));
        // nothing drawn at the right end of the form's title bar
        assertEquals(0, count(shownAfter(r, form).getSubimage(100, 0, 28, 14), 0));
    }

    @Test
    public void phoneClearsTheScrollBarStripWhenTheFormShowsNoBar() throws Exception {
        // the Field form follows a TextBox, whose border the strip held
        BufferedImage field = shownAfter(text(), ".lcdui.StatusZoneMirror.paintTitle \"Field\"");
        assertEquals(4 * 96, count(field.getSubimage(124, 14, 4, 96), 0xFFFFFF));
        // below the List's bar, which ends 2 pixels above the soft keys, nothing of the red Canvas stays
        assertEquals(0, count(status().screen("list2").getSubimage(124, 14, 4, 96), 0xFF0000));
    }

    @Test
    public void charactersLeftFollowTheTextBoxOrFocusedTextFieldOnScreen() throws Exception {
        String sent = ".lcdui.StatusZoneMirror.paintSpaceIndicatorText ", count = "";
        List<String> shown = new ArrayList<String>();
        for (String q : status().run.requests) {
            count = q.startsWith(sent) ? q.substring(sent.length()) : count;
            if (q.startsWith("save ")) {
                shown.add(q.substring(5) + " " + count);
            }
        }
        assertEquals(Arrays.asList("mail \"21\"", "plain \"\"", "named \"8\"", "editor \"8\"", "edited \"7\"",
            "saved \"7\"", "again \"21\"", "more \"20\"", "list \"\"", "canvas \"\"", "list2 \"\""), shown);
    }
}
