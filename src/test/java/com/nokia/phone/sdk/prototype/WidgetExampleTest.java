/*
 * WidgetMIDlet runs once on the phone, before all tests. It builds several widget trees, paints
 * each into a GDIGraphics and prints a few measured values. The tests then parse the phone's
 * request log and the output. The drawChars requests appear in the order startApp paints. drawn()
 * indexes them by position: 0 to 2 are the example list, 3 is the cut box, 4 and 5 are the
 * two-line box, and 6 is the icon frame's label. The font's ascent and line height are read from
 * the createFont1 request, so expected y positions are computed rather than fixed.
 */
package com.nokia.phone.sdk.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.phone.sdk.concept.ui.gdi.GDIGraphics;
import com.nokia.phone.sdk.concept.ui.gdi.GDIImage;
import com.nokia.phone.sdk.prototype.decor.Frame;
import com.nokia.phone.sdk.prototype.geometry.Dimension;
import com.nokia.phone.sdk.prototype.geometry.Point;
import com.nokia.phone.sdk.prototype.geometry.Rect2;
import com.nokia.phone.sdk.prototype.text.ImageWidget;
import com.nokia.phone.sdk.prototype.text.WrappedTextBox;
import com.nokia.phone.sdk.prototype.ui.event.PointerEvent;
import com.nokia.phone.sdk.prototype.widget.ItemListener;
import com.nokia.phone.sdk.prototype.widget.Widget;

import stub.phone.PhoneRun;

/** The widget library on the stand-in phone: the README example, and text widths measured by the phone. */
public class WidgetExampleTest {

    /** Runs the README example ("Widget library"), then measures and paints a box that truncates. */
    public static class WidgetMIDlet extends MIDlet {
        /**
         * Builds a 100x40 Frame at height y whose first child is the caption. Its listener sets
         * the caption underlined when it gets event 4.
         */
        static Frame item(String text, int y) {
            final WrappedTextBox caption = new WrappedTextBox();
            caption.setText(text);
            // The initializer block fills children[0] during construction, before setBounds lays
            // the Frame out.
            Frame frame = new Frame() {{ children[0] = caption; }};
            frame.setBounds(new Rect2(new Point(0, y), new Dimension(100, 40)));
            frame.setListener(new ItemListener() {
                public void onWidgetEvent(Widget w, int event) {
                    // The first test expects the item hit by the pointer, "Second", drawn with
                    // style 4.
                    if (event == 4)
                        ((Frame) w).getTextBox().setUnderlined(true);
                }
            });
            return frame;
        }

        protected void startApp() {
            // The items are stacked at y 0 and y 40, 40 pixels high each, together filling the
            // list's 80-pixel height.
            final Widget[] items = { item("First\nitem", 0), item("Second", 40) };
            Widget list = new Widget() {
                public int getChildCount() { return items.length; }
                public Widget getChild(int i) { return items[i]; }
            };
            list.refresh();
            list.setBounds(new Rect2(new Point(0, 0), new Dimension(100, 80)));
            // Both events at (10,50) fall in the second item, which spans y 40 to 80. So "Second",
            // not "First", is the item whose listener runs.
            list.dispatchPointer(new PointerEvent(0, new Point(10, 50)));
            list.dispatchPointer(new PointerEvent(1, new Point(10, 50)));
            list.paint(new GDIGraphics(128, 128));
            GDIGraphics.refresh(0, 0, 128, 128);

            WrappedTextBox box = ((Frame) items[0]).getTextBox();
            // The caption holds two lines. The first test expects the wider line's width and twice
            // the line height here.
            System.out.println("midlet content " + box.getContentBounds().width + " " + box.getContentBounds().height);
            WrappedTextBox cut = new WrappedTextBox();
            cut.setText("Hello big world");
            cut.setDirty2(true);
            // The 40-pixel limit is below the text's width, so the box cuts its line. The second
            // test expects the printed content width to be exactly 40 and the drawn line to end in
            // "...".
            cut.setWidth(40);
            cut.setBounds(new Rect2(new Point(0, 90), new Dimension(40, 20)));
            System.out.println("midlet cut " + cut.getContentBounds().width);
            cut.refresh();
            cut.paint(new GDIGraphics(128, 128));
            // The text has the same first line as cut plus a second line, "ok". The test expects
            // the first line cut exactly as cut's, only at y ascent instead of 90 + ascent.
            WrappedTextBox two = new WrappedTextBox();
            two.setText("Hello big world\nok");
            two.setBounds(new Rect2(new Point(0, 0), new Dimension(40, 40)));
            two.refresh();
            two.paint(new GDIGraphics(128, 128));

            final ImageWidget icon = new ImageWidget();
            // A 16x8 image of all-zero ints is passed as the first image, with null as the second.
            icon.setImages(new GDIImage(new int[16 * 8], 16, 8, false), null);
            final WrappedTextBox label = new WrappedTextBox();
            label.setText("Icon");
            // The label takes children[0] and the icon children[1]. The test expects the icon
            // drawn at x 0 and the label to begin at x 16, the icon's width.
            Frame both = new Frame() {{ children[0] = label; children[1] = icon; }};
            both.setBounds(new Rect2(new Point(0, 110), new Dimension(100, 16)));
            both.refresh();
            both.paint(new GDIGraphics(128, 128));

            // a list scrolled up by 4 pixels: the top rows of its icon lie above it
            final ImageWidget shifted = new ImageWidget();
            shifted.setImages(new GDIImage(new int[16 * 8], 16, 8, false), null);
            shifted.setBounds(new Rect2(new Point(100, 100), new Dimension(16, 8)));
            Widget scrolled = new Widget() {
                public int getChildCount() { return 1; }
                public Widget getChild(int i) { return shifted; }
            };
            scrolled.refresh();
            // The container is placed at y 104, but its child keeps y 100, 4 pixels above it. The
            // test expects the image drawn at (100,100) all the same.
            scrolled.setBounds(new Rect2(new Point(100, 104), new Dimension(16, 20)));
            scrolled.paint(new GDIGraphics(128, 128));

            WrappedTextBox wrap = new WrappedTextBox();
            wrap.setLocked(true);
            wrap.setWidth(40); // no text yet: nothing to wrap
            wrap.setText("aaa bb cc dd");
            int fit = 0;
            // fit is the pixel width of "bb cc". Setting the width to fit - 1 and then to fit
            // first wraps narrower, then lays out again at exactly fit. At that width "bb cc" fits
            // on one line again, giving the 3 lines "aaa|bb cc|dd" the last test expects.
            for (char c : "bb cc".toCharArray())
                fit += wrap.getFont().charWidth(c);
            wrap.setWidth(fit - 1);
            wrap.setWidth(fit);
            // Wrap breaks come back from getText as newlines. They are replaced by '|' so the
            // result stays on one output line.
            System.out.println("midlet wrap " + wrap.getLineCount() + " " + wrap.getText().replace('\n', '|'));
            // Ending through notifyDestroyed lets the run finish with exit code 0, which
            // runOnThePhone checks.
            notifyDestroyed();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * These are set once in runOnThePhone and read by every test.
     */
    private static PhoneRun run;
    private static int ascent, height;

    @BeforeClass
    public static void runOnThePhone() throws Exception {
        run = PhoneRun.run(WidgetMIDlet.class.getName(), "", 30000);
        assertEquals(run.output, 0, run.exitCode);
        // The second and third numbers of the createFont1 result are captured as ascent and line
        // height. The first number is not used.
        Matcher font = Pattern.compile("createFont1 64 0 0 -> \\[\\d+, (\\d+), (\\d+)\\]").matcher(run.requests.toString());
        assertTrue(run.requests.toString(), font.find());
        ascent = Integer.parseInt(font.group(1));
        height = Integer.parseInt(font.group(2));
    }

    /** "x y anchor text style colour" of each drawChars the phone got. */
    private static List<String> drawn() {
        List<String> out = new ArrayList<String>();
        // The groups capture style, colour, x, y, anchor and quoted text. They are put back
        // together below in the order x, y, anchor, text, style, colour.
        Pattern p = Pattern.compile("drawChars 0 \\d+ (\\d+) (0x\\w+) \\[[-\\d,]+\\] \\d+ \\d+ (-?\\d+) (-?\\d+) (\\d+) (\".*\")");
        for (String r : run.requests(".lcdui.Graphics.drawChars")) {
            Matcher m = p.matcher(r);
            assertTrue(r, m.find());
            out.add(m.group(3) + " " + m.group(4) + " " + m.group(5) + " " + m.group(6) + " " + m.group(1) + " " + m.group(2));
        }
        return out;
    }

    private static int width(String text) {
        // text goes into the regex unescaped, so it must hold no regex metacharacters. The first
        // matching request decides the width.
        Matcher m = Pattern.compile("charsWidth \\d+ \\d+ \\d+ \"" + text + "\" -> (\\d+)").matcher(run.requests.toString());
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void theExampleDrawsEachCaptionLineUnderTheLastAndTheClickedItemUnderlined() {
        List<String> drawn = drawn();
        // Each line's baseline is one line height below the last: "First" at ascent, "item" at
        // height + ascent.
        assertEquals("0 " + ascent + " 68 \"First\" 0 0xff000000", drawn.get(0));
        assertEquals("0 " + (height + ascent) + " 68 \"item\" 0 0xff000000", drawn.get(1));
        assertEquals("0 " + (40 + ascent) + " 68 \"Second\" 4 0xff0000ff", drawn.get(2));
        // The content is as wide as its wider line and two line heights tall.
        assertTrue(run.output, run.output.contains("midlet content " + Math.max(width("First"), width("item")) + " " + 2 * height));
    }

    @Test
    public void aTruncatingBoxIsAsWideAsItsLimitAndDrawsItsLineCutWithDots() {
        assertTrue(run.output, run.output.contains("midlet cut 40"));
        // Entry 3 is the first drawChars after the example list, the one from the cut box.
        String cut = drawn().get(3);
        Matcher m = Pattern.compile("0 (-?\\d+) 68 \"(.*)\\.\\.\\.\" 0 0xff000000").matcher(cut);
        assertTrue(cut, m.matches());
        assertEquals(90 + ascent, Integer.parseInt(m.group(1)));
        // What stays before the dots must be a non-empty beginning of the full text.
        assertTrue(cut, m.group(2).length() > 0 && "Hello big world".startsWith(m.group(2)));
        // a cut first line of two, and the second line under it
        assertEquals(cut.replace(" " + (90 + ascent) + " ", " " + ascent + " "), drawn().get(4));
        assertEquals("0 " + (height + ascent) + " 68 \"ok\" 0 0xff000000", drawn().get(5));
    }

    @Test
    public void aFrameWithACaptionAndAnIconDrawsTheIconAtItsWidthAndTheCaptionBesideIt() {
        assertTrue(run.requests.toString(), run.requests.toString().contains(".lcdui.Graphics.drawImage 0 1 [0,0,128,128] 0 110 0"));
        assertEquals("16 " + (110 + ascent) + " 68 \"Icon\" 0 0xff000000", drawn().get(6));
    }

    @Test
    public void anIconPartlyAboveItsListIsDrawnAtItsOwnPlace() {
        // This is the tail of the drawImage request for the shifted icon: drawn at (100,100), not
        // moved to the container's y of 104.
        assertTrue(run.requests.toString(), run.requests.toString().contains("] 100 100 0"));
    }

    @Test
    public void wrapModeBreaksEachLineAtItsLastSpaceThatFitsAgainOnARelayout() {
        assertTrue(run.output, run.output.contains("midlet wrap 3 aaa|bb cc|dd"));
    }
}
