/*
 * Font hands out font objects that wrap a GDIFont and forward every metric query to it. The
 * three-argument getFont builds a font for a face, style and size triple on its first request, and
 * the constructor checks the values. The font is then stored in a static Hashtable, so later
 * requests for that triple get the stored object. The default font comes straight from GDIFont and
 * never enters the table.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.gdi.GDIFont;

import java.util.Hashtable;

/**
  * Font class implementation relies on GDI wrapper library
  *
  */
public final class Font
{
    public final static int STYLE_PLAIN = 0;
    public final static int STYLE_BOLD = 1;
    public final static int STYLE_ITALIC = 2;
    public final static int STYLE_UNDERLINED = 4;
    public final static int SIZE_SMALL = 8;
    public final static int SIZE_MEDIUM = 0;
    public final static int SIZE_LARGE = 16;
    public final static int FACE_SYSTEM = 0;
    public final static int FACE_MONOSPACE = 32;
    public final static int FACE_PROPORTIONAL = 64;
    public final static int FONT_STATIC_TEXT = 0;
    public final static int FONT_INPUT_TEXT = 1;

    /**
     * This uses the GDIFont constructor, so it does not need the table declared below. It is never
     * put in the table, so getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM) builds a separate
     * object.
     */
    private final static Font DEFAULT_FONT = new Font(GDIFont.getDefaultFont());

    private GDIFont impl = null;

    public static Font getDefaultFont()
    {
        return DEFAULT_FONT;
    }

    public static Font getFont(int fontSpecifier)
    {
        // Input text maps to bold system medium, static text to plain system medium, and any other
        // specifier throws.
        if (fontSpecifier == FONT_INPUT_TEXT)
        {
            return Font.getFont(FACE_SYSTEM, STYLE_BOLD, SIZE_MEDIUM);
        }
        else if (fontSpecifier == FONT_STATIC_TEXT)
        {
            return Font.getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    private static Hashtable table = new Hashtable();

    public static Font getFont(int face, int style, int size)
    {
        // The key is the three numbers joined by colons, e.g. face 32, style 1, size 8 gives
        // "32:1:8". The constructor throws before put, so invalid triples are never stored.
        String post = String.valueOf(face) + ":" + String.valueOf(style) + ":" + String.valueOf(size);
        Font f = (Font) table.get(post);
        if (f == null)
        {
            f = new Font(face, style, size);
            table.put(post, f);
        }
        return f;
    }

    Font(int face, int style, int size)
    {
        if ((size != SIZE_SMALL) && (size != SIZE_MEDIUM) && (size != SIZE_LARGE))
        {
            throw new IllegalArgumentException();
        }

        // Only the bold, italic and underlined bits may be set. Style 3 and style 0 pass, while
        // style 8 gives 8 & 7 = 0, which differs from 8 and throws.
        if ((style & (STYLE_BOLD | STYLE_ITALIC | STYLE_UNDERLINED)) != style)
        {
            throw new IllegalArgumentException();
        }

        if ((face != FACE_SYSTEM) && (face != FACE_MONOSPACE) && (face != FACE_PROPORTIONAL))
        {
            throw new IllegalArgumentException();
        }

        this.impl = new GDIFont(face, style, size);
    }

    Font(GDIFont f)
    {
        if (f == null)
        {
            throw new NullPointerException();
        }
        this.impl = f;
    }

    public int getStyle()
    {
        return impl.getStyle();
    }

    public int getSize()
    {
        return impl.getSize();
    }

    public int getFace()
    {
        return impl.getFace();
    }

    public boolean isPlain()
    {
        // Plain only when no style bit is set, so an underlined-only font is not plain.
        return impl.getStyle() == STYLE_PLAIN;
    }

    public boolean isBold()
    {
        return ((impl.getStyle() & STYLE_BOLD) == STYLE_BOLD);
    }

    public boolean isItalic()
    {
        return ((impl.getStyle() & STYLE_ITALIC) == STYLE_ITALIC);
    }

    public boolean isUnderlined()
    {
        return ((impl.getStyle() & STYLE_UNDERLINED) == STYLE_UNDERLINED);
    }

    public int getHeight()
    {
        return impl.getHeight();
    }

    public int getBaselinePosition()
    {
        return impl.getBaselinePosition();
    }

    public int charWidth(char ch)
    {
        return impl.charWidth(ch);
    }

    public int charsWidth(char[] ch, int offset, int length)
    {
        if (ch == null)
        {
            throw new NullPointerException();
        }

        // The sum-below-zero test catches int overflow when offset and length are both large. With
        // ch.length 4, offset 2 and length 3 sum to 5 and throw.
        if ((offset < 0) || (offset > ch.length) || (length < 0) || (length > ch.length) || ((offset + length) < 0) || ((offset + length) > ch.length))
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        return impl.charsWidth(ch, offset, length);
    }

    public int stringWidth(String str)
    {
        if (str == null)
        {
            throw new NullPointerException();
        }
        return impl.stringWidth(str);
    }

    public int substringWidth(String str, int offset, int len)
    {
        if (str == null)
        {
            throw new NullPointerException();
        }

        // Same range rules as charsWidth, checked against the string length.
        if ((offset < 0) || (offset > str.length()) || (len < 0) || (len > str.length()) || ((offset + len) < 0) || ((offset + len) > str.length()))
        {
            throw new StringIndexOutOfBoundsException();
        }

        return impl.substringWidth(str, offset, len);
    }

    /**
     * Package-private, so only classes in this package can reach the wrapped GDIFont.
     */
    GDIFont getImpl()
    {
        return impl;
    }

}
