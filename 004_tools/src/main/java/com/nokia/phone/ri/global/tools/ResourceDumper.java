package com.nokia.phone.ri.global.tools;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Tool to read resource files and dump contents to stdout.
 */

public class ResourceDumper
{
    public static final int SIGNATURE = 0xEE4D4910;

    private static final boolean DEBUG = false;

    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;
    public static final int INTERNAL_VERSION = 0;
    
    public static final String COPYRIGHT = "Copyright © 2004-2005 Example Vendor Ltd. All rights reserved.";

    private long[] offsets;
    private String fileName;


    public ResourceDumper(String filename)
    {
        fileName = filename;
    }

    /**
     * Read resource offsets from resource file.
     * @return True if reading was successful
     */
    private boolean readOffsets()
    {
        FileInputStream fis = null;
        DataInputStream dis = null;

        int version = 0;
        int headerLength = 0;
                        
        try
        {
            fis = new FileInputStream(fileName);
            if (fis==null)
            {
                return true;
            }
            dis = new DataInputStream(fis);
            if (dis==null)
            {
                System.err.println("Can't open the DataInputStream");            
            }
            
            // read signature
            version = dis.readInt();

            // On a mismatch, offsets stays null and the caller stops.
            if (version==SIGNATURE)
            {                
                // read header length
                headerLength = dis.readInt();

                // allocate offset table
                offsets = new long[headerLength/8];
                              
                for (int i=0; i<offsets.length; i++)
                {
                    offsets[i] = dis.readLong();
                }
            }
            else
            {
                System.out.println("Wrong resource file signature! "+
                                   "(expected "+Integer.toHexString(SIGNATURE)+", got "+Integer.toHexString(version));
                return false;
            }
            
        }
        catch (IOException ioe)
        {
            System.out.println(ioe+": "+ioe.getMessage());
            ioe.printStackTrace();
            return false;
        }
        catch (ClassCastException cce)
        {
            System.err.println();
            cce.printStackTrace();
            return false;
        }
        catch (Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (dis!=null)
            {
                // A failed close returns false even when reading succeeded, because a return in
                // finally overrides the earlier one.
                try { dis.close(); dis=null; } catch (Exception ex) { return false; }
            }
            if (fis!=null)
            {
                try { fis.close(); fis=null; } catch (Exception ex) { return false; }
            }                      
        }
        return true;
    }
    

    private void printOffsets()
    {
        long resID;
        int resType;
        int resOffset;
        int temp;

        System.out.println();
        System.out.println("Offset table:");
        System.out.println("Offset #  Res. ID   Type  File offset");
        System.out.println("=====================================");
                
        for (int i=0; i<offsets.length; i++)
        {
            // extract resource id
            resID = (offsets[i] & 0xffffffffffff0000L) >> 32;
            
            // extract resource data type and offset (lowest 32 bits)
            temp = (int)(offsets[i] & 0x00000000ffffffffL);
            
            // extract resource data type from high byte
            resType = temp >> 24;

            // extract offset from low 24 bits
            resOffset = temp & 0x00ffffff;

            // print file offset table 
            System.out.println(pad(Integer.toString(i),8)+"  "+
                               getHexString((int)resID)+"  "+
                               pad(Integer.toHexString(resType),4)+"  "+
                               getHexString(resOffset));

        }         
        System.out.println("Total number of offsets = "+offsets.length);
    }
    
    /**
     * Read a resource from the resource file.
     * @param id the resouce id to read
     * @return Reference to the resource data. In case of a data resource, 
     * a byte[] array of data is returned. In case of a String resource, 
     * the string is returned. In case the resource can't be read, 
     * null is returned.
     */
    private Object readResource(int id)
    {
        FileInputStream fis = null;
        DataInputStream dis = null;
        
        Object obj = null;
        
        int version = 0;
        int headerLength = 0;
        
        long resID = 0;
        int resType = 0;
        int resOffset = 0;
        int resLength = 0;
        int temp;
        int i;

        try
        {
            fis = new FileInputStream(fileName);
            if (fis==null)
            {
                return obj;
            }
            dis = new DataInputStream(fis);
            
            if (dis==null)
            {
                System.err.println("Can't open DataInputStream");
            }
            
            // find resource

            int idx = -1;

            // This is a linear search, and the first entry with a matching id wins.
            for (i=0; i<offsets.length; i++)
            {
                // extract resource id
                resID = (offsets[i] & 0xffffffffffff0000L) >> 32L;
                
                // find ID match
                if (resID==id)
                {
                    idx = i;
                    break;
                }
            }
            
            if (idx<0)
                return obj;
            
            // extract resource data type and offset (lowest 32 bits)
            temp = (int)(offsets[idx] & 0x00000000ffffffffL);
            
            // extract resource data type from high byte
            resType = temp >> 24;
            // extract offset from low 24 bits
            resOffset = temp & 0x00ffffff;
                            
            // extract length from next offset
            resLength = (int)(offsets[idx+1] & 0x0000000000FFFFFFL) - 
                (int)(offsets[idx] & 0x0000000000FFFFFFL);

            // read resource content from file
            dis.skipBytes(resOffset);
            byte[] resbuf = new byte[resLength];
            dis.read(resbuf,0,resLength);
                        
            // Type 0x01 is decoded as UTF-8 text and 0x10 is kept as raw bytes. Any other type
            // gives null, which main prints as "???".
            switch (resType)
            {
                case 0x01:
                    obj = new String(resbuf,"UTF-8");
                    break;
                case 0x10:
                    obj = resbuf;
                    break;
                default:
                    obj = null;
                    break;
            }
            
        }
        catch (IOException ioe)
        {
            System.out.println(ioe+": "+ioe.getMessage());
            ioe.printStackTrace();
        }
        catch (ClassCastException cce)
        {
            System.err.println();
            cce.printStackTrace();
        }
        catch (Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
        }
        finally
        {
            if (dis!=null)
            {
                try { dis.close(); dis=null; } catch (Exception ex) { }
            }
            if (fis!=null)
            {
                try { fis.close(); fis=null; } catch (Exception ex) { }
            }            
        }
        
        return obj;
    } 
    
    
    /**
     * Get the resource IDs from the given resource file.
     * @return An int[] array that contains resource IDs, in file order.
     */
    private int[] getIDs()
    {
        // The final offset entry is only the end marker, so it gets no id.
        int[] ids = new int[offsets.length-1];
        
        int i;
        
        for (i=0; i<offsets.length-1; i++)
        {
            // extract resource id
            ids[i] = (int)((offsets[i] & 0xffffffffffff0000L) >> 32L);                
        }
        return ids;
    }
        
    /**
     * Main method for resource file dumping tool.
     */
    public static void main(String[] argv)
    {
        // The banner is printed before the arguments are checked, so it also appears on a usage
        // error.
        printBanner(new OutputStreamWriter(System.out));

        if (argv.length!=3)
        {
            System.out.println("usage: java ResourceDumper baseDir baseName locale");
            return;
        }
        
        String baseDir = argv[0];
        String baseName = argv[1];
        String locale = argv[2];

        String filename;
        
        System.out.println("Base directory = "+baseDir);
        System.out.println("Base name = "+baseName);
        System.out.println("Locale = "+locale);
        
        // "common" selects the root file. Example: res, SortingRes, fi gives
        // res/global/fi/SortingRes.res, while common gives res/global/SortingRes.res.
        if (locale.equals("common"))
            locale = "";
        
        String slash = System.getProperty("file.separator");
        
        filename = baseDir + slash + "global" + slash + 
            locale + (locale.length()!=0 ? slash : "") +
            baseName + ".res";

        System.out.println("Input filename = "+filename);
                
        ResourceDumper rd = new ResourceDumper(filename);
                
        if (!rd.readOffsets())
        {
            System.err.println("Error reading resource offsets");
            return;
        }
        
        rd.printOffsets();
        
        System.out.println();
        System.out.println("Resources in file:");
        System.out.println("ID        Type    Length  Content");
        System.out.println("=================================");
        
        int ids[] = rd.getIDs();
        Object obj;
        
        for (int i=0; i<ids.length; i++)
        {
            System.out.print(getHexString(ids[i])+"  ");
            // Each resource reopens the file and reads it from the start.
            obj = rd.readResource(ids[i]);
            int ulen;
            if (obj instanceof String)
            {
                System.out.print("STRING  ");
                String s = (String)obj;
                // Shows the UTF-8 byte count, which matches the stored length, not the char count.
                ulen = getUTF8Length(s);
                System.out.print(pad(Integer.toString(ulen),6)+"  ");
                System.out.print(s);
            }
            else if (obj instanceof byte[])
            {
                System.out.print("DATA    ");
                byte[] arr = (byte[])obj;
                System.out.print(pad(Integer.toString(arr.length),6)+"  ");
                System.out.print("(not shown)");
            }
            else 
            {
                System.out.print("???     ");
                System.out.print("        ");
            }
            System.out.println();
        }
    }
    
        
    private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );
    /**
     * Print a tool banner.
     * @param out The Writer for the banner output.
     */
    public static void printBanner( Writer out )
    {
        StringBuffer buf = new StringBuffer();
    	buf.append("ResourceDumper v");
        buf.append(MAJOR_VERSION).append(".")
            .append(MINOR_VERSION).append(".")
            .append(INTERNAL_VERSION);
        buf.append(" for Mobile Internationalization API (JSR-238)").append(LINE_SEPARATOR);
        buf.append(COPYRIGHT).append(LINE_SEPARATOR);
        buf.append(LINE_SEPARATOR);

        try {
            out.write(buf.toString());
            out.flush();
        }
        catch (IOException ioe)
        {
            System.err.println(ioe);
        }
    }


    /* Convert int to zero-padded 8 digit hexadecimal number.
     * @param n the number to convert
     * @return The converted number
     */
    public static String getHexString(int n)
    {
        // Negative values already have 8 hex digits, so no padding is added.
        return pad(Integer.toHexString(n),8);
    }

    /* Zero-pad a string
     * @param s The string to pad
     * @param len The length of the resulting padded string
     * @return The zero-padded string
     */
    public static String pad(String s, int len)
    {
        StringBuffer sb = new StringBuffer(s);
        // Strings already len or longer are returned unchanged, not truncated. Example:
        // pad("1f",8) gives "0000001f".
        for (int i=0; i<len-s.length(); i++)
        {
            sb.insert(0,"0");
        }
        return sb.toString();
    }


    /**
     * Get length of UTF-8 data when written to UTF-8 encoded file, 
     * as a number of bytes.
     * @param s The UTF-8 string in question
     * @return Number of bytes in UTF-8 file
     */
    private static int getUTF8Length(String s)
    {
        byte[] buf = null;
        try 
        { 
            // UTF-8 is a charset every Java platform must support.
            buf = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            System.err.println(uee);
        }
        return buf.length;
    }
}
