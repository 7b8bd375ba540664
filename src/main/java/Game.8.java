import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static. Helpers without a Graphics parameter draw on currentGraphics, which must be
 * set first.
 */
public final class Game extends Canvas implements GameData, Runnable
{
    private static       Display   display;
    public static        Graphics   currentGraphics = null;
    public static        Sprite                   currentScreen;

    public static        Sprite                   buttonSprite;
    public static        int                      colorIndex;

    private static       int[]                    levelList;

    public static        int                      menuScrollTimer;

    public static        int                      playerSex;

    private static       byte[]                   rawData;

    static               boolean                  dialogActive;

    static               int  gravity;

    public static        FrameImage[] sprites2;

    public static        Actor     currentFont;

    public static        String    currentLabel;

    public static        short[]   textWidths;


    // Double buffering
    static               Image      backBuffer;
    static               Graphics   backGraphics;

    private static       long      startTime; 

    

    
    private static void setRgbColor(int r, int g, int b)
    {
        // Each component must be 0 to 255, or it spills into its neighbour's bits.
        currentGraphics.setColor(0xFF000000 | (r << 16) | (g << 8) | b);
    }

    
    //  --- Core Abstraction Wrappers ---
    //

    static final void setClipRect(int i_0, int i_1, int i_2, int i_3)
    {
        setClipArea(currentGraphics, i_0, i_1, i_2, i_3);
    }
    
    static final int getClipX(Graphics g) {
        return g.getClipX();
    }
    
    static final int getClipY(Graphics g) {
        return g.getClipY();
    }
    
    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }
    
    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }
    
    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    static final void setClipArea(Graphics g, int i_0, int i_1, int i_2, int i_3)
    {
        g.setClip(i_0, i_1, i_2, i_3);
    }

    static final boolean isNotNull(Graphics g)
    {
        return g != null;
    }
    
    private static void drawLineAt(int x1, int y1, int x2, int y2)
    {
        Game.drawLine(currentGraphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRectAt(int x, int y, int width, int height)
    {
        Game.fillRect(currentGraphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height)
    {
        g.drawRect(x, y, width, height);
    }

    static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        currentGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        currentGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawImageSafe(Graphics g, Image image, int x, int y, int anchor)
    {
        // Any exception from the draw, such as one caused by a null image, is dropped, and nothing
        // is drawn.
        try
        {
            g.drawImage(image, x, y, anchor);
        }
        catch (Exception exception)
        {
        }
    }

    static final void fillTriangle(int i_0, int i_1, int i_2, int i_3, int i_4, int i_5)
    {
        currentGraphics.fillTriangle(i_0, i_1, i_2, i_3, i_4, i_5);
    }
    
    static final Image createImageFromRgb(int[] rgbData, int width, int height, boolean processAlpha)
    {
        return Image.createRGBImage(rgbData, width, height, processAlpha);
    }
    
    
    // Draw a pixel array using drawRGB
    static final void drawPixels(Graphics g, int[] rgbData, int offset, int scanlength, 
            int x, int y, int width, int height, boolean processAlpha, 
            boolean flipHorizontally, int transform)
    {
        int effectiveWidth;
        int effectiveHeight;
        
        if (transform == 0)
        {
            effectiveWidth = width;
            effectiveHeight = height;
        }
        else
        {
            // Bit 4 of the transform swaps width and height
            if ((transform & 4) != 0) {
                effectiveWidth = height;
                effectiveHeight = width;
            } else {
                effectiveWidth = width;
                effectiveHeight = height;
            }
            rgbData = FrameImage.applyTransform(rgbData, effectiveWidth, effectiveHeight, transform);
            
            if ((transform & 4) != 0) {
                // When the axes are swapped, the stride becomes the swapped width. Otherwise the
                // caller's scanlength is kept.
                scanlength = effectiveWidth;
            }
        }

        g.drawRGB(rgbData, offset, scanlength, x, y, effectiveWidth, effectiveHeight, processAlpha);
    }
    
    // Create an image from encoded bytes; the offset argument is not used
    public static final Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }
    
    
    private static int bytesRead = 0;
    private static InputStream resourceStream;

    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            // The header byte holds the element width in the high nibble (0 byte, 1 short,
            // otherwise int), the container kind in the low three bits, and bit 3 selects a 16-bit
            // rather than an 8-bit length. Example: 0x2A is an int[] of int elements with a 16-bit
            // length.
            int firstByte = readByte(stream);
            int elementType = firstByte >> 4;
            int containerType = firstByte & 7;
            // At end of stream an 8-bit length reads as -1. The allocation then throws, the
            // exception is caught, and null is returned.
            int size = (firstByte & 8) != 0 ? readShort(stream) : readByte(stream);

            switch (containerType) {
                case 0: // Byte Array
                    byte[] byteArr = new byte[size];
                    for (int i = 0; i < size; i++) byteArr[i] = (byte)readByte(stream);
                    result = byteArr;
                    break;
                case 1: // Short Array
                    short[] shortArr = new short[size];
                    if (elementType == 0) {
                        // Byte elements are sign-extended, so 0xFF is stored as -1.
                        for (int i = 0; i < size; i++) shortArr[i] = (byte)readByte(stream);
                    } else {
                        for (int i = 0; i < size; i++) shortArr[i] = (short)readShort(stream);
                    }
                    result = shortArr;
                    break;
                case 2: // Int Array
                    int[] intArr = new int[size];
                    if (elementType == 0) {
                        for (int i = 0; i < size; i++) intArr[i] = (byte)readByte(stream);
                    } else if (elementType == 1) {
                        for (int i = 0; i < size; i++) intArr[i] = (short)readShort(stream);
                    } else {
                        for (int i = 0; i < size; i++) intArr[i] = readInt(stream);
                    }
                    result = intArr;
                    break;
                default: // Object Arrays
                    Object[] objArr;
                    // Containers 3 to 7 are nested arrays. (containerType & 3) picks byte, short
                    // or int, with 3 treated as int. Element type 2 means one level of nesting and
                    // any other value means two.
                    switch (containerType & 3) {
                        case 0:
                            objArr = (elementType == 2) ? new byte[size][] : new byte[size][][];
                            break;
                        case 1:
                            objArr = (elementType == 2) ? new short[size][] : new short[size][][];
                            break;
                        default:
                            objArr = (elementType == 2) ? new int[size][] : new int[size][][];
                            break;
                    }
                    // Each child is read recursively and must be an array of exactly the declared
                    // element type. A mismatch throws ArrayStoreException, which is caught, and
                    // the whole value comes back null.
                    for (int i = 0; i < size; i++) objArr[i] = readValue(stream);
                    result = objArr;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    private static int readByte(InputStream stream) throws IOException {
        int b = stream.read();
        // Only bytes actually returned are counted, so a read at end of stream leaves the counter
        // unchanged.
        if (b >= 0) bytesRead++;
        return b;
    }
    
    private static int readShort(InputStream stream) throws IOException {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. At end of stream each missing byte becomes
        // 0xFF after masking.
        return (readByte(stream) & 0xFF) | ((readByte(stream) & 0xFF) << 8);
    }
    
    private static int readInt(InputStream stream) throws IOException {
        return (readByte(stream) & 0xFF) |
               ((readByte(stream) & 0xFF) << 8) |
               ((readByte(stream) & 0xFF) << 16) |
               ((readByte(stream) & 0xFF) << 24);
    }

    // Reads into the buffer from its start; the offset argument is not used
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int totalRead = 0;
        int remaining = length;
        try {
            while(remaining > 0) {
                // This local shadows the static counter only inside the loop. The counter is
                // advanced once below by the full requested length, whatever was read.
                int bytesRead = stream.read(buffer, totalRead, remaining);
                totalRead += bytesRead;
                remaining -= bytesRead;
            }
        } catch (Exception e) {
        }
        bytesRead += length;
        return length; // Always returns the length
    }
    
    
    private static String localeEn = "EN"; // Locale EN
    private static String localeDe = "DE"; // Locale DE
    private static String localeFr = "FR"; // Locale FR
    private static String localeIt = "IT"; // Locale IT
    private static String localeEs = "ES"; // Locale ES
    private static String localeBr = "BR"; // Locale BR
    private static String localePt = "PT"; // Locale PT
    private static String localeJp = "JP"; // Locale JP
    private static String localeCn = "CN"; // Locale CN
    private static String localeKr = "KR"; // Locale KR
    private static String localeRu = "RU"; // Locale RU
    private static String localeTr = "TR"; // Locale TR
    private static String localePl = "PL"; // Locale PL
    private static String localeCz = "CZ"; // Locale CZ
    private static String localeNl = "NL"; // Locale NL
    /**
     * Ids 0 to 14 map to two-letter codes. Any other id gives null.
     */
    private static String getLocaleCode(int id)
    {
        switch (id)
        {
            case 0: return localeEn;
            case 1: return localeDe;
            case 2: return localeFr;
            case 3: return localeIt;
            case 4: return localeEs;
            case 5: return localeBr;
            case 6: return localePt;
            case 7: return localeJp;
            case 8: return localeCn;
            case 9: return localeKr;
            case 10: return localeRu;
            case 11: return localeTr;
            case 12: return localePl;
            case 13: return localeCz;
            case 14: return localeNl;
            default: return null;
        }
    }
    
    /**
     * The id's previous slot is released before anything is read. On first use this creates
     * 32-slot tables with every id marked -1, so ids and slot numbers must be below 32.
     */
    private static void loadResource(String resName, int id)
    {
        releaseEntry(id);
        openResource(resName);
        seekTo(id);
    
        if (charWidths == null)
        {
            charWidths = new int[32];
            for (int i = 0; i < 32; i++)
            {
                charWidths[i] = -1;
            }

            charRows = new byte[32][];
            charMap = new int[32][];
            charOffsets = new int[32];
        }
        
        charWidths[id] = loadPlainEntry(resourceStream);
        closeResource();
    }
    
    /**
     * Reads a table like loadPlainEntry, then keeps only the entries named by the low 11 bits of
     * charMapping. They are repacked in list order, so afterwards entry i is list element i.
     */
    private static int loadIndexedEntry(InputStream stream, short[] charMapping)
    {
        int id = 0;
        try
        {
            id = readByte(stream);
            charOffsets[id] = readInt(stream);
            if (charOffsets[id] > MAX_CHARS)
            {
                charOffsets[id] = MAX_CHARS;
            }
    
            charMap[id] = new int[charOffsets[id] + 1];
            for (int i = 1; i < charOffsets[id] + 1; i++)
            {
                charMap[id][i] = readInt(stream);
            }
    
            charRows[id] = new byte[charMap[id][charOffsets[id]]];
            readFully(stream, charRows[id], 0, charRows[id].length);
    
            // Keep only the listed entries, packed in list order
            int offset = 0;
            // The first pass sizes the new blob and builds its offsets, and the second copies.
            // Example: offsets {0, 2, 5, 9, 14} with list indices 3, 1 give lengths 5 and 3 and
            // new offsets {0, 5, 8}.
            int[] newOffsets = new int[charMapping.length + 1];
            for (int i = 0; i < charMapping.length; i++)
            {
                int charLen = charMap[id][(charMapping[i] & 0x7ff) + 1] - charMap[id][charMapping[i] & 0x7ff];
                newOffsets[i] = offset;
                offset += charLen;
            }
            newOffsets[charMapping.length] = offset;
    
            byte[] temp = new byte[offset];
            offset = 0;
            for (int i = 0; i < charMapping.length; i++)
            {
                int charLen = Game.charMap[id][(charMapping[i] & 0x7ff) + 1] - Game.charMap[id][charMapping[i] & 0x7ff];
                System.arraycopy(charRows[id], Game.charMap[id][charMapping[i] & 0x7ff], temp, offset, charLen);
                offset += charLen;
            }
    
            Game.charMap[id] = newOffsets;
            charRows[id] = temp;
        }
        catch (Exception e)
        {
            // If repacking fails, the slot keeps the unpacked table read above.
            e.printStackTrace();
        }
    
        return id;
    }
        
    /**
     * Layout: one slot byte, a little-endian int count capped at MAX_CHARS, count int end offsets,
     * then the bytes. charMap[slot][0] stays 0. Example: count 3 with offsets 5, 9, 9 gives {0, 5,
     * 9, 9} and a 9-byte blob in which entry 2 is empty.
     */
    private static int loadPlainEntry(InputStream stream)
    {
        int id = 0;
        try
        {
            // At end of stream the slot byte is -1. Indexing with it throws, the exception is
            // caught, and -1 is returned, which is the "not loaded" mark. If the read itself
            // throws, 0 is returned.
            id = readByte(stream);
            charOffsets[id] = readInt(stream);
            if (charOffsets[id] > MAX_CHARS)
            {
                charOffsets[id] = MAX_CHARS;
            }

            charMap[id] = new int[charOffsets[id] + 1];
            for (int i = 1; i < charOffsets[id] + 1; i++)
            {
                charMap[id][i] = readInt(stream);
            }

            charRows[id] = new byte[charMap[id][charOffsets[id]]];
            readFully(stream, charRows[id], 0, charRows[id].length);
        }
        catch (Exception exception)
        {
        }
        
        return id;
    }
    
    /**
     * Equals the size of the 11-bit index field of an id, so a table never holds more entries than
     * an id can address.
     */
    public static final int MAX_CHARS = 2048; // Maximum number of entries in one table

    // Start ids of the blocks loaded for entry 2, one row per variant; 4732 starts a block of 25
    private static int[][] charRanges = {{4096, 4108, 4144, 4156, 4180, 4264, 4312, 4732},
            {4204, 4228, 4276, 4372, 4408, 4552, 4732}, {4288, 4384, 4420, 4432, 4540, 4588, 4732},
            {4240, 4468, 4480, 4504, 4648, 4672, 4696, 4732}};

    private static void reloadResource(String resName, int id)
    {
        // Does nothing until loadResource has created the tables. Unlike loadResource, it does not
        // release the id's previous slot first.
        if (charWidths == null || charRows == null)
        {
            return;
        }

        openResource(resName);
        seekTo(id);

        if (id == 2)
        {
            // Each start except the final 4732 names a 12-entry block, and 4732 names 25 entries.
            // Row 0, with 8 starts, gives 25 + 7 * 12 = 109 ids. playerSex must be 0 to 3 here
            // because it indexes charRanges.
            int total = 25 + (charRanges[playerSex].length - 1) * 12;
            short[] charMapping = new short[total];

            int index = 0;
            for (int i = 0; i < charRanges[playerSex].length; i++)
            {
                int count = (charRanges[playerSex][i] == 4732) ? 25 : 12;
                for (int j = 0; j < count; j++)
                {
                    charMapping[index] = (short)(charRanges[playerSex][i] + j);
                    index++;
                }
            }
            
            switch (playerSex)
            {
                case 0:
                    charWidths[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                case 1:
                    charWidths[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                case 2:
                    charWidths[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                case 3:
                    charWidths[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                default:
                    charWidths[id] = loadPlainEntry(resourceStream);
                    break;
            }
        }
        // Entry 1 keeps only the ids listed for the current variant
        if (id == 1)
        {
            switch (playerSex)
            {
                case 0:
                    charWidths[id] = loadIndexedEntry(resourceStream, spriteRefsA);
                    break;
                case 1:
                    charWidths[id] = loadIndexedEntry(resourceStream, spriteRefsB);
                    break;
                case 2:
                    charWidths[id] = loadIndexedEntry(resourceStream, spriteRefsC);
                    break;
                case 3:
                    charWidths[id] = loadIndexedEntry(resourceStream, spriteRefsD);
                    break;
                default:
                    charWidths[id] = loadPlainEntry(resourceStream);
                    break;
            }
        }
        else
        {
            charWidths[id] = loadPlainEntry(resourceStream);
        }

        closeResource();
    }
    
    // Decodes UTF-8 bytes; returns an empty string on malformed input.
    private static String decodeUtf8(byte[] buffer, int offset, int length) 
    {
        // Each char takes at least one byte, so length chars always suffice. destIndex trims the
        // unused tail.
        char[] result = new char[length];
        int destIndex = 0;
        
        try 
        {
            int i = offset;
            int endIndex = offset + length;
            
            // The three-byte test has to come before the two-byte one, because a 1110xxxx lead
            // byte also passes the two-byte mask. A lone continuation byte 10xxxxxx fails both
            // tests and makes the whole result empty.
            while (i < endIndex) 
            {
                // 1-byte character (ASCII)
                if ((buffer[i] & 0x80) == 0) 
                {
                    result[destIndex++] = (char) buffer[i++];
                } 
                // 3-byte character
                else if ((buffer[i] & 0xE0) == 0xE0 && i + 2 < endIndex && 
                         (buffer[i+1] & 0xC0) == 0x80 && (buffer[i+2] & 0xC0) == 0x80) 
                {
                    // Combine 3 bytes into one character (16 bits)
                    int byte1 = (buffer[i] & 0x0F) << 12;
                    int byte2 = (buffer[i+1] & 0x3F) << 6;
                    int byte3 = (buffer[i+2] & 0x3F);
                    // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                    result[destIndex++] = (char) (byte1 | byte2 | byte3);
                    i += 3;
                }
                // 2-byte character
                else if ((buffer[i] & 0xC0) == 0xC0 && i + 1 < endIndex && 
                         (buffer[i+1] & 0xC0) == 0x80) 
                {
                    // Combine 2 bytes into one character
                    int byte1 = (buffer[i] & 0x1F) << 6;
                    int byte2 = (buffer[i+1] & 0x3F);
                    // Example: C3 A9 gives 0xC0 | 0x29 = 0xE9.
                    result[destIndex++] = (char) (byte1 | byte2);
                    i += 2;
                }
                else 
                {
                    // Malformed sequence
                    return "";
                }
            }
        }
        catch (Exception e)
        {
            // Array access past the end on malformed data
            return "";
        }
        
        return new String(result, 0, destIndex);
    }

    // Returns the position of value in values, or -1
    private static int findIndex(short[] values, int value)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    static String getString2(int id)
    {
        String result = "";
        // Ids pack a table number above bit 11 and an entry index in the low 11 bits. For example
        // 4108 is 0x100C: table 2, index 12.
        int category = id >> 11;
        int charIndex = id & 0x7ff;
        try
        {
            if (category == 1)
            {
                switch (playerSex)
                {
                    case 0:
                        // Category-1 tables are repacked in list order by loadIndexedEntry. The
                        // position of the full id in the variant's list is therefore the entry
                        // index, and an id not in the list yields null. For playerSex outside 0 to
                        // 3 the low 11 bits are used as they are.
                        charIndex = findIndex(spriteRefsA, id);
                        break;
                    case 1:
                        charIndex = findIndex(spriteRefsB, id);
                        break;
                    case 2:
                        charIndex = findIndex(spriteRefsC, id);
                        break;
                    case 3:
                        charIndex = findIndex(spriteRefsD, id);
                        break;
                    default:
                        break;
                }
                
                if (charIndex == -1)
                {
                    return null;
                }
            }
            else if (category == 2)
            {
                // 636 is 4732 - 4096, the index where the 25-entry shared block starts.
                if (charIndex < 636)
                {
                    for (int i = 0; i < charRanges[playerSex].length - 1; i++)
                    {
                        // Every block start is 4096 plus a multiple of 12, so this gives the level
                        // the block belongs to; 4108 gives level 1. The last start, 4732, is left
                        // out because it is the shared block.
                        int level = (charRanges[playerSex][i] - 0x1000) / 12;
                        if (level == StageScreen.levelIndex)
                        {
                            // Only the position within a 12-entry block is kept, and the block
                            // used is the current level's. An id from any level resolves inside
                            // that block. With row 0, level 1 is at i = 1, so index 100 maps to
                            // 100 % 12 + 12 = 16. If no start matches the level, the raw index is
                            // used unchanged.
                            charIndex = (charIndex % 12) + (i * 12);
                            break;
                        }
                    }
                }
                else
                {
                    // The shared block is packed after the per-level blocks. Row 0 has seven of
                    // them, so index 640 maps to 4 + 7 * 12 = 88.
                    charIndex = charIndex - 636 + ((charRanges[playerSex].length - 1) * 12);
                }
            }
            
            // Entry k spans charMap[k] to charMap[k + 1] in charRows. An empty entry returns null
            // rather than "". An out-of-range table or index throws, is caught below, and also
            // gives null.
            int charLen = charMap[category][charIndex + 1] - charMap[category][charIndex];
            
            if (charLen == 0)
            {
                return null;
            }
            
            // Non-UTF-8 charsets use the platform decoder
            if (!charset.equals("UTF-8"))
            {
                // An unsupported charset name throws UnsupportedEncodingException, which is caught
                // below, so the call returns null.
                result = new String(charRows[category], charMap[category][charIndex], charLen, charset);
            }
            else
            {
                result = decodeUtf8(charRows[category], charMap[category][charIndex], charLen);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        
        return result;
        }
    
    private static void releaseEntry(int id)
    {
        if (charWidths == null)
        {
            return;
        }

        // The stored value is a slot number read from the data and may differ from id.
        int entry = charWidths[id];
        if (entry == -1)
        {
            return;
        }

        charMap[entry] = null;
        charRows[entry] = null;
        charOffsets[entry] = 0;
        charWidths[id] = -1;
    }
    
    private static RecordStore recordStore;
    
    /**
     * A placeholder is %s followed by one digit, and the digit indexes a one-element array, so
     * only %s0 can be filled. Example: "Level %s0!" with "3" gives "Level 3!". Any other '%' is
     * copied as it is.
     */
    private static String formatMessage(String format, String value)
    {
        String[] strings = {value};
        
        String result = "";
        if (format.indexOf('%') < 0)
        {
            return format;
        }
        
        int index = 0;
        int index2 = 0;
        do
        {
            index = format.indexOf('%', index);
            // A '%' as the last character ends the scan and is kept in the output.
            if (index < 0 || index == format.length() - 1)
            {
                result += format.substring(index2);
                index = -1;
            }
            else if (format.charAt(index + 1) == 's')
            {
                int number = -1;
                if (index + 2 < format.length())
                {
                    number = format.charAt(index + 2) - 0x30;
                }
                
                if (number >= 0 && number <= 9)
                {
                    result += format.substring(index2, index);
                    result += strings[number];
                    index = index + 3;
                    index2 = index;
                }
                else
                {
                    index++;
                }
            }
            else
            {
                index++;
            }
        } while (index >= 0);
        
        return result;
    }
    
    private static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }
        
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
        }
        // Cleared even when closing failed, so the next open starts fresh.
        recordStore = null;
    }
    
    private static void openStore(String storeName) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(storeName, true);
    }
    
    /**
     * Only one record is used, with id 1, the id RMS gives the first record added to a store. The
     * store is created if missing and is closed before returning. Null means no record or an
     * error.
     */
    private static byte[] readRecord(String storeName)
    {
        byte[] buffer = null;
        try
        {
            openStore(storeName);

            int count = recordStore.getNumRecords();
            if (count > 0)
            {
                int id = 1;
                buffer = recordStore.getRecord(id);
            }
        }
        catch (RecordStoreException rse)
        {
            buffer = null;
        }

        closeStore();
        return buffer;
    }
    
    /**
     * The offset argument is ignored: bytes are written from index 0. Errors are swallowed.
     */
    private static void writeRecord(String storeName, byte[] data, int offset, int length)
    {
        try
        {
            openStore(storeName);
            
            int count = recordStore.getNumRecords();
            if (count > 0)
            {
                int id = 1;
                recordStore.setRecord(id, data, 0, length);
            }
            else
            {
                recordStore.addRecord(data, 0, length);
            }
        }
        catch (RecordStoreException rse)
        {
        }
        
        closeStore();
    }
    
    /**
     * charWidths maps a resource id to the slot its table went into, or -1 if none. The other
     * three arrays are indexed by slot and hold end offsets, packed bytes and entry counts.
     */
    private static int[] charWidths;
    private static byte[][] charRows;
    private static int[] charOffsets;
    private static int[][] charMap;
    
    /**
     * getString2 uses decodeUtf8 only when this is exactly "UTF-8". Any other name goes to the
     * platform decoder.
     */
    private static String charset = "UTF-8";

    private static int colorValue;

    /**
     * Sets the color used by fillRectWithColor.
     */
    public static void setDrawColor(int color) 
    {
        colorValue = color;
    }
    
    /**
     * Fills a rectangle with the color set via setDrawColor.
     */
    public static void fillRectWithColor(Graphics g, int x, int y, int w, int h) 
    {
        g.setColor(colorValue);
        fillRect(g, x, y, w, h);
    }
    
    /**
     * Draws a color gradient within a specified rectangle.
     * @param mode 4=Right-to-Left, 8=Left-to-Right, 16=Bottom-to-Top, 32=Top-to-Bottom
     */
    public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int mode)
    {
        // Decompose colors
        int sR = (startColor >> 16) & 0xFF;
        int sG = (startColor >> 8) & 0xFF;
        int sB = startColor & 0xFF;
        
        int eR = (endColor >> 16) & 0xFF;
        int eG = (endColor >> 8) & 0xFF;
        int eB = endColor & 0xFF;
        
        int dR = eR - sR;
        int dG = eG - sG;
        int dB = eB - sB;
        
        int right = x + width - 1;
        int bottom = y + height - 1;
        
        int i;
        
        // Use fixed-point arithmetic for color components for precision
        int cR = sR << 16;
        int cG = sG << 16;
        int cB = sB << 16;

        // Width must be at least 2 for modes 4 and 8, and height at least 2 for modes 16 and 32,
        // or the step division throws. Any other mode draws nothing. Afterwards the current color
        // is left at the last line's color.
        if (mode == 4) // Right to Left
        {
            // The step is in 16.16 fixed point and is divided by the span minus one, so the last
            // line lands on the end color. Example: 0 to 255 over 256 columns gives a step of
            // 65536, one level per column.
            int rStep = (dR << 16) / (right - x);
            int gStep = (dG << 16) / (right - x);
            int bStep = (dB << 16) / (right - x);

            for (i = right; i >= x; i--)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(i, y, i, bottom);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
        else if (mode == 8) // Left to Right
        {
            int rStep = (dR << 16) / (right - x);
            int gStep = (dG << 16) / (right - x);
            int bStep = (dB << 16) / (right - x);

            for (i = x; i <= right; i++)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(i, y, i, bottom);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
        else if (mode == 16) // Bottom to Top
        {
            int rStep = (dR << 16) / (bottom - y);
            int gStep = (dG << 16) / (bottom - y);
            int bStep = (dB << 16) / (bottom - y);

            for (i = bottom; i >= y; i--)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(x, i, right, i);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
        else if (mode == 32) // Top to Bottom
        {
            int rStep = (dR << 16) / (bottom - y);
            int gStep = (dG << 16) / (bottom - y);
            int bStep = (dB << 16) / (bottom - y);

            for (i = y; i <= bottom; i++)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(x, i, right, i);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
    }
    
    static String replaceText(String text, String findStr, String replaceStr)
    {
        // The scan restarts from the beginning after each replacement, so replaced text can
        // combine with its neighbours into a new match: "aab" with "ab" to "b" gives "ab", then
        // "b". findStr must be non-empty and replaceStr must not contain it, or the loop never
        // ends.
        int index = text.indexOf(findStr);
        while (index != -1)
        {
            text = text.substring(0, index) + replaceStr + text.substring(index + findStr.length());
            index = text.indexOf(findStr);
        }
        
        return text;
    }
}
