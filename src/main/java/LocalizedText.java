/*
 * Loads fonts, a language code and localized string tables from bundled resources, and lays out
 * text with them. init must run first: it builds the fonts from resource "f", measures each font's
 * drawn glyph bounds into fontMetrics, reads the language code from "ldf" (falling back to EN),
 * and then calls refreshCache to load the string tables that are due. getString splits a packed id
 * into a kind and an index and looks them up in the cached tables. wrapText, stripEscapes and
 * replacePlaceholders prepare strings for drawing, and all three handle the '\' escape and '|'
 * hyphenation markers that the text uses.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LocalizedText
{

    /**
     * Each kind name is the middle part of a bundle file name, and a kind's position here is the
     * index used by kindLoaded, kindStrings and the kind byte of a string id.
     */
    private static String[] resourceKinds = { "MAIN", "POINTER" };


    /**
     * Load policy for each kind, read by refreshCache and getString. A kind with 1 is loaded
     * whenever its table is absent and is never dropped. A kind with 0 is never loaded by a
     * refresh. Any other value is loaded while kindLoaded is set and dropped once it is cleared,
     * and a kind with 3 is also loaded on its first lookup.
     */
    private static byte[] resourceKindFlags =
    {

            (byte)1,
            (byte)0
    };

    /**
     * Per-kind switch set through markLoaded; refreshCache loads or drops a kind's table according
     * to it.
     */
    private static boolean[] kindLoaded = new boolean[resourceKinds.length];
    /**
     * Cached string table for each kind, null while it is not loaded.
     */
    private static String[][] kindStrings = new String[resourceKinds.length][];

    /**
     * Prefix of every bundle file name, set by init before any table is loaded.
     */
    private static String languageCode = "";



    /**
     * Four font slots; the same index selects the matching packed entry in fontMetrics.
     */
    public static Font[] fonts;

    /**
     * One packed int per font, holding the glyph x offset, the y offset and the line height
     * measured by initFontMetrics, packed and unpacked through MathUtil.
     */
    private static int[] fontMetrics;




    /**
     * A character from this set ends a word, and it is dropped when it is the one that overflows a
     * line.
     */
    private static final char[] spaceChars   = { ' ', ' ', '\t' };
    /**
     * Characters after which a word may end without a space; each stays on the line with the text
     * before it.
     */
    private static final char[] breakChars   = { '-', '.', ',', '/' };




    public static void init()
    {

        // Every slot starts as the default font, so a missing or short font resource still leaves
        // usable fonts.
        fonts = new Font[4];

        for ( int i = 0; i < fonts.length; i++ )
        {
            fonts[ i ] = Font.getDefaultFont();
        }

        try
        {
            // The font resource holds a short count and then one short of attribute bits per font.
            // A read error keeps the fonts set before it.
            DataInputStream is = new DataInputStream( ( GameMidlet.instance.getClass().getResourceAsStream( "f" ) ) );

            short count = is.readShort();

            for ( int i = 0; i < count; i++ )
            {
                short attrs = is.readShort();

                int size = 0;
                int style = 0;
                int face = 0;

                // Bit 0x1 selects monospace and 0x4 proportional, and monospace wins if both are
                // set. Bits 0x10 and 0x20 pick small or large size the same way. Bits 0x40, 0x80
                // and 0x100 add bold, italic and underline. Example: 0x44 gives a bold
                // proportional font of medium size, because size 0 is SIZE_MEDIUM.
                if ( ( attrs & 0x1 ) != 0 )
                {
                    face = Font.FACE_MONOSPACE;
                }
                else if ( ( attrs & 0x4 ) != 0 )
                {
                    face = Font.FACE_PROPORTIONAL;
                }


                if ( ( attrs & 0x10 ) != 0 )
                {
                    size = Font.SIZE_SMALL;
                }
                else if ( ( attrs & 0x20 ) != 0 )
                {
                    size = Font.SIZE_LARGE;
                }


                if ( ( attrs & 0x40 ) != 0 )
                {
                    style = Font.STYLE_BOLD;
                }
                if ( ( attrs & 0x80 ) != 0 )
                {
                    style |= Font.STYLE_ITALIC;
                }
                if ( ( attrs & 0x100 ) != 0 )
                {
                    style |= Font.STYLE_UNDERLINED;
                }


                fonts[ i ] = Font.getFont( face, style, size );
            }
            is.close();
        }
        catch ( Exception e )
        {

        }



        // Runs after the fonts are final, since the metrics are measured from the fonts array.
        initFontMetrics();




        DataInputStream is = null;

        try
        {
            is = new DataInputStream( ( GameMidlet.instance.getClass().getResourceAsStream( "/" + "ldf" ) ) );

            // The language resource holds a skipped byte and a format byte. With format 1, a
            // length byte and that many bytes of language code follow; any other format means EN.
            is.readByte();

            switch ( is.readByte() )
            {
            case 1:
                // read() returns the length as 0 to 255.
                byte[] langCode = new byte[ is.read() ];

                is.readFully( langCode );

                languageCode = new String( langCode );
                break;
            default:
                languageCode = "EN";
                break;
            }

        }
        catch ( Exception e )
        {
            // A missing or truncated resource also falls back to EN.
            languageCode = "EN";

        }
        finally
        {
            try
            {
                // Closing can fail when the resource was never opened; that exception is ignored.
                is.close();
            }
            catch ( Exception e )
            {

            }
        }


        // Runs after languageCode is set, because bundle file names are built from it.
        refreshCache();
    }




    /**
     * Sets a kind's load switch and applies it at once, so a table may be loaded or dropped before
     * this returns. An invalid kind makes the array access throw.
     */
    public static void markLoaded( int kind, boolean loaded )
    {
        kindLoaded[ kind ] = loaded;
        refreshCache();
    }


    /**
     * Brings every kind's cache in line with resourceKindFlags and kindLoaded. It loads missing
     * tables that are due and drops cached ones that are no longer wanted. With the shown flags,
     * MAIN is loaded whenever absent and POINTER is never loaded.
     */
    private static int refreshCache()
    {
        for ( int i = 0; i < resourceKinds.length; i++ )
        {

            if ( ( kindStrings[ i ] == null ) )
            {
                if ( resourceKindFlags[ i ] == 1 ||
                        ( resourceKindFlags[ i ] != 0 && kindLoaded[ i ] ) )
                {

                    loadBundle( i );
                }
            }

            else if ( resourceKindFlags[ i ] != 1 && !kindLoaded[ i ] )
            {
                kindStrings[ i ] = null;
            }
        }

        return 0;
    }




    /**
     * An id packs the kind into bits 16 to 23 and the string index into the low 16 bits; for
     * example, 0x0001002A asks for entry 42 of kind 1. Any failure, such as an unloaded table or
     * an index out of range, gives an empty string.
     */
    public static String getString( int id )
    {
        try
        {
            int idx = id & 0xFFFF;
            int kind = ( id >> 16 ) & 0xFF;

            if ( kindStrings[ kind ] == null && resourceKindFlags[ kind ] == 3 )
            {
                loadBundle( kind );
            }


            return kindStrings[ kind ][ idx ];
        }

        catch ( Exception e )
        {
            return "";
        }
    }

    /**
     * Reads one kind's table from "/" + languageCode + "." + kind name + ".lng", for example
     * /EN.MAIN.lng. The layout is a short and a byte that are skipped, a short count n, a skipped
     * int, and then n strings in readUTF format.
     */
    private static int loadBundle( int kind )
    {
        DataInputStream is = null;

        try
        {
            String file = "/" + languageCode + "." + resourceKinds[ kind ] + "." + "lng";
            is = new DataInputStream( ( GameMidlet.instance.getClass().getResourceAsStream( file ) ) );


            is.readShort();
            is.readByte();


            short n = is.readShort();


            is.readInt();

            // The array is stored before the strings are read, so a read error leaves the
            // remaining entries null, and getString returns null for them.
            kindStrings[ kind ] = new String[ n ];


            for ( int i = 0; i < n; i++ )
            {
                kindStrings[ kind ][ i ] = is.readUTF();
            }
        }

        catch ( Exception e )
        {


        }
        finally
        {
            try
            {
                is.close();
            }
            catch ( Exception e )
            {

            }
        }

        return 0;
    }

    /**
     * Splits text into lines no wider than each line's width and returns them as a Vector of
     * Strings. The width comes from lineLens by line number, or from lineLen when lineLens has no
     * entry. Characters gather in wordBuff, which moves into lineBuff after a space or a break
     * character. Example with 6-pixel characters and width 30: "ab cdef" gives "ab " and "cdef",
     * because 'e' overflows and the whole word moves down.
     */
    public static Vector wrapText( String text, Font font, int lineLen, int[] lineLens )
    {
        char[] string = text.toCharArray();

        int strIdx = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        // Set by a backslash, so that the next character skips the switch and the space and break
        // checks and is laid out as plain text.
        boolean escapeChar = false;
        int lineIdx = 0;
        int currentWidth = lineWidth( lineIdx, lineLen, lineLens );


        // breakLine and breakWord record that the current character is a space or a break
        // character. canBreakWord records that the line so far ends at a '|' where a hyphen may
        // go.
        boolean breakLine = false;
        boolean breakWord = false;


        boolean canBreakWord = false;


        Vector wrappedText = new Vector();


        StringBuffer lineBuff = new StringBuffer();
        StringBuffer wordBuff = new StringBuffer();

        while ( strIdx < string.length )
        {
            if ( escapeChar )
            {
                escapeChar = false;
            }
            else
            {
                switch ( string[ strIdx ] )
                {

                // The pending word joins the line, and the line ends even when it is empty, so
                // blank lines are kept.
                case '\n':
                {
                    lineBuff = lineBuff.append( wordBuff );
                    wrappedText.addElement( lineBuff.toString() );

                    currentWidth = lineWidth( ++lineIdx, lineLen, lineLens );


                    lineBuff = lineBuff.delete( 0, lineBuff.length() );
                    wordBuff = wordBuff.delete( 0, wordBuff.length() );


                    lineWidth = 0;
                    wordWidth = 0;

                    breakLine = false;
                    breakWord = false;
                    canBreakWord = false;

                    strIdx++;
                    continue;
                }

                case '\\':
                    escapeChar = true;
                    strIdx++;
                    continue;

                // '|' marks a point where a word may be hyphenated
                case '|':

                {
                    // The hyphen's width is counted so that the word can still be broken at this
                    // point later.
                    int c = font.charWidth( '-' );

                    if ( wordBuff.length() > 0 )
                    {
                        // The word fits with a hyphen after it, so it moves onto the line and this
                        // point becomes a possible break.
                        if ( ( lineWidth + wordWidth + c ) <= currentWidth )
                        {


                            lineBuff = lineBuff.append( wordBuff );

                            lineWidth += wordWidth;


                            wordBuff = wordBuff.delete( 0, wordBuff.length() );
                            wordWidth = 0;


                            canBreakWord = true;
                        }
                        else if ( canBreakWord )
                        {


                            // The line ends with a hyphen at the earlier '|'. strIdx stays put, so
                            // this '|' is handled again on the new line with the word still
                            // pending.
                            lineBuff = lineBuff.append( '-' );

                            wrappedText.addElement( lineBuff.toString() );

                            currentWidth = lineWidth( ++lineIdx, lineLen, lineLens );


                            lineBuff.delete( 0, lineBuff.length() );


                            lineWidth = 0;
                            canBreakWord = false;

                            continue;
                        }
                    }


                    // A marker with an empty word, or one that neither fits nor follows an earlier
                    // marker, is skipped without output.
                    strIdx++;
                }
                continue;


                default:
                    break;
                }


                for ( int i = 0; i < spaceChars.length; i++ )
                {
                    if ( string[ strIdx ] == spaceChars[ i ] )
                    {
                        breakLine = true;
                        break;
                    }
                }


                for ( int i = 0; i < breakChars.length; i++ )
                {
                    if ( string[ strIdx ] == breakChars[ i ] )
                    {
                        breakWord = true;
                        break;
                    }
                }
            }


            int z = font.charWidth( string[ strIdx ] );


            // Overflow cases are tried in this order: break at a space, break with a hyphen at the
            // last '|', move the word to the next line, or split a word too long for any line.
            if ( ( lineWidth + wordWidth + z ) > currentWidth )
            {
                // The overflowing space is dropped, because strIdx advances before it reaches the
                // word.
                if ( breakLine )
                {

                    lineBuff = lineBuff.append( wordBuff );
                    wrappedText.addElement( lineBuff.toString() );


                    currentWidth = lineWidth( ++lineIdx, lineLen, lineLens );


                    lineBuff.delete( 0, lineBuff.length() );
                    wordBuff.delete( 0, wordBuff.length() );


                    wordWidth = 0;
                    lineWidth = 0;

                    breakLine = false;
                    breakWord = false;


                    canBreakWord = false;


                    strIdx++;
                    continue;


                }
                else if ( canBreakWord && ( !breakWord || wordBuff.length() > 0 ) )
                {

                    // strIdx is kept, so the current character is measured again against the new
                    // line. This case is skipped when the character is a break character and the
                    // word is empty.
                    lineBuff = lineBuff.append( '-' );

                    wrappedText.addElement( lineBuff.toString() );

                    currentWidth = lineWidth( ++lineIdx, lineLen, lineLens );

                    lineBuff.delete( 0, lineBuff.length() );

                    lineWidth = 0;
                    canBreakWord = false;

                    continue;

                }
                else if ( ( wordWidth + z ) <= currentWidth )
                {


                    wrappedText.addElement( new String( lineBuff.toString() ) );

                    currentWidth = lineWidth( ++lineIdx, lineLen, lineLens );


                    lineBuff.delete( 0, lineBuff.length() );

                    lineWidth = 0;


                }
                else
                {

                    // The word cannot fit even on a line of its own. Any line so far is emitted,
                    // then the word by itself, and the current character starts a new word.
                    if ( lineBuff.length() > 0 )
                    {
                        wrappedText.addElement( new String( lineBuff.toString() ) );

                        currentWidth = lineWidth( ++lineIdx, lineLen, lineLens );


                        lineBuff.delete( 0, lineBuff.length() );

                        lineWidth = 0;
                    }

                    if ( wordBuff.length() > 0 )
                    {


                        lineBuff = lineBuff.append( wordBuff );

                        wrappedText.addElement( new String( lineBuff.toString() ) );

                        currentWidth = lineWidth( ++lineIdx, lineLen, lineLens );


                        lineBuff.delete( 0, lineBuff.length() );
                        wordBuff.delete( 0, wordBuff.length() );


                        lineWidth = 0;
                        wordWidth = 0;
                    }
                }
            }


            wordBuff = wordBuff.append( string[ strIdx ] );
            wordWidth += font.charWidth( string[ strIdx ] );


            // A space or a break character closes the word, so it stays at the end of the line
            // with the text before it.
            if ( breakWord || breakLine )
            {


                lineBuff = lineBuff.append( wordBuff );
                lineWidth += wordWidth;


                wordBuff.delete( 0, wordBuff.length() );
                wordWidth = 0;


                breakLine = false;
                breakWord = false;


                canBreakWord = false;
            }


            strIdx++;
        }


        // Text left after the last character becomes the final line; empty input gives an empty
        // Vector.
        if ( lineBuff.length() + wordBuff.length() > 0 )
        {
            lineBuff = lineBuff.append( wordBuff );
            wrappedText.addElement( lineBuff.toString() );


            int len = wrappedText.size();


        }

        return wrappedText;
    }

    /**
     * Removes each '|' marker and turns an escaped \| into a literal '|'; other backslashes are
     * kept, and a string without '|', null included, is returned unchanged. Example: a|b\|c
     * becomes ab|c.
     */
    public static String stripEscapes( String str )
    {
        if ( str == null || str.indexOf( '|' ) == -1 )
        {
            return str;
        }

        StringBuffer sb = new StringBuffer( str );


        for ( int i = sb.length(); --i >= 0; )
        {
            switch ( sb.charAt( i ) )
            {

            case '|':
                if ( i > 0 && sb.charAt( i - 1 ) == '\\' )
                {
                    // The backslash is removed and i moves onto its position, so the kept '|' is
                    // not examined again.
                    sb = sb.deleteCharAt( --i );
                }
                else
                {
                    sb = sb.deleteCharAt( i );
                }
                break;
            }
        }

        return sb.toString();

    }

    private static int lineWidth( int index, int origLineWidth, int[] lineWidths )
    {
        if ( lineWidths != null && index < lineWidths.length )
        {
            return lineWidths[ index ];
        }
        else
        {
            return origLineWidth;
        }
    }





    public static int textWidth( String s, Font font )
    {
        return font.stringWidth( s );
    }




    // Renders sample text per font and measures the visible glyph bounds
    private static void initFontMetrics()
    {
        fontMetrics = new int[ fonts.length ];

        int imgWidth;

        int imgHeight;

        int rgbBuf[];
        // Blank margin in pixels around the sample text on each side.
        final int cd = 7;




































        // big enough for the largest font
        imgHeight = 0;
        imgWidth = 0;
        for ( int i = 0; i < fonts.length; i++ )
        {
            // A font 16 high needs 16 + 2 * 7 = 30 rows.
            imgHeight = Math.max( imgHeight, ( fonts[ i ].getHeight() ) + 2 * cd );
            imgWidth = Math.max( imgWidth, ( fonts[ i ].stringWidth( "\u00c3\u201eg)" ) ) + 2 * cd );
        }

        rgbBuf = new int[ imgHeight * imgWidth ];


        Image img = Image.createImage( imgWidth, imgHeight );



        Graphics g = img.getGraphics();


        for ( int i = 0; i < fonts.length; i++ )
        {

            // The image is cleared to white for each font, and the sample is then drawn in black
            // at (cd, cd).
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, 0, imgWidth, imgHeight );


            g.setFont( fonts[ i ] );
            g.setColor( 0 );
            g.drawString( "\u00c3\u201eg)", 0 + cd, 0 + cd, Graphics.TOP | Graphics.LEFT );


            int glyphX1 = -1;
            int glyphY1 = -1;
            int glyphY2 = -1;


            img.getRGB( rgbBuf, 0, imgWidth, 0, 0, imgWidth, imgHeight );
            // Pixel 0 lies in the margin, so it gives the background colour, with alpha masked
            // off. The scan starts at 1 and records the leftmost x and the top and bottom rows of
            // the other pixels.
            int bgColour = rgbBuf[ 0 ] & 0x00FFFFFF;


            for ( int j = 1; j < rgbBuf.length; j++ )
            {
                int y = j / imgWidth;
                int x = j % imgWidth;


                if ( ( rgbBuf[ j ] & 0x00FFFFFF ) == bgColour )
                {
                    continue;
                }


                if ( x < glyphX1 || glyphX1 == -1 )
                {
                    glyphX1 = x;
                }


                if ( y < glyphY1 || glyphY1 == -1 )
                {
                    glyphY1 = y;
                }


                if ( y > glyphY2 || glyphY2 == -1 )
                {
                    glyphY2 = y;
                }
            }


            int glyphHeight = glyphY2 - glyphY1;
            int hCentreOffset = 0;


            // A glyph box shorter than the font height is padded equally above and below. Height
            // 16 with glyph 10 gives offset 3 and height 16; a gap of 7 gives offset 3 and height
            // 15.
            if ( glyphHeight < fonts[ i ].getHeight() )
            {

                hCentreOffset = ( ( fonts[ i ].getHeight() - glyphHeight ) / 2 );
                glyphHeight += hCentreOffset * 2;
            }



            // Negated distances from the draw point to the glyph's left edge and to its padded
            // top.
            int x = cd - glyphX1;

            int y = cd - glyphY1 + hCentreOffset;


            fontMetrics[ i ] = MathUtil.packOffsetX( x, fontMetrics[ i ] );
            fontMetrics[ i ] = MathUtil.packOffsetY( y, fontMetrics[ i ] );
            fontMetrics[ i ] = MathUtil.packHeight( glyphHeight, fontMetrics[ i ] );


        }



        // Requested once the scratch image and pixel buffer are no longer used.
        System.gc();
    }

    public static int getLineHeight( int fontIndex )
    {
        return MathUtil.unpackHeight( fontMetrics[ fontIndex ] );
    }

    public static int getGlyphOffsetX( int fontIndex )
    {
        return MathUtil.unpackOffsetX( fontMetrics[ fontIndex ] );
    }

    public static int getGlyphOffsetY( int fontIndex )
    {
        return MathUtil.unpackOffsetY( fontMetrics[ fontIndex ] ) - 2;
    }

    /**
     * Replaces each {key} whose key is in table with its value and leaves unknown keys as written;
     * "Hi {name}" with name mapped to Bob gives "Hi Bob". A value that is not a String makes the
     * cast throw.
     */
    public static String replacePlaceholders( String input, Hashtable table )
    {
        if ( input.indexOf( '{' ) == -1 )
        {
            return input;
        }

        StringBuffer sb = new StringBuffer( input );


        boolean replaced = false;


        // Walking from the end means each replacement changes only text after position i, so i
        // still indexes the same '{' in input.
        for ( int i = sb.length(); --i >= 0; )
        {
            if ( sb.charAt( i ) != '{' )
            {
                continue;
            }

            int iLen = sb.length();
            int j;

            // Finds the first '}' at or after i.
            for ( j = i; j < iLen && sb.charAt( j ) != '}'; j++ )
            {

            }

            // an unterminated placeholder is left as it is
            if ( j >= iLen )
            {
                continue;
            }

            String value = ( String )table.get( input.substring( i + 1, j ) );

            if ( value != null )
            {

                sb = sb.delete( i, j + 1 );
                sb = sb.insert( i, value );
                replaced = true;
            }
        }


        // When nothing was replaced, the original String is returned.
        if ( replaced )
        {
            input = sb.toString();
        }

        return input;
    }

















}
