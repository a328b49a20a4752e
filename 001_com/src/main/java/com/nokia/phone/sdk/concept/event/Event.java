package com.nokia.phone.sdk.concept.event;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Event class handles the setting up of object events.  The event 
 * data is read through a java.io.DataInputStream.
 */
public class Event
{
   /**
    * Both fields stay -1 when the data is too short to hold them.
    */
   private int   handlerslot = -1;

   private int   id = -1;
   
   private ByteArrayInputStream bin;
   private DataInputStream      din;

   /**
    * Allows a event to be setup with the array of bytes that reflects the data
    * in the event
    * 
    * @param data
    *            The array of bytes for the event
    */
   public Event(byte[] data)
   {
      // The first two big-endian ints are the handler slot and the id. All other reads continue
      // from there, in order.
      bin = new ByteArrayInputStream(data);
      din = new DataInputStream(bin);
      handlerslot = readInt();
      id = readInt();
   }

   /**
    * Returns the event handler slot
    * 
    * @return The slot, the slot will be -1 if it could not be read
    */
   public int getHandlerSlot()
   {
      return handlerslot;
   }

   /**
    * Get the event id
    * 
    * @return The id of the event, the id will be -1 if it could not be read
    */
   public int getID()
   {
      return id;
   }

   /**
    * Reads an int
    * 
    * @return The int, or -1 if it could not be read
    */
   public int readInt()
   {
      // A real value of -1 cannot be told apart from a failed read. Failures are printed, not
      // thrown.
      int r = -1;

      try
      {
         r = din.readInt();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return r;
   }

   /**
    * Reads String
    * 
    * @return The String read, or null if it could not be read
    */
   public String readUTF()
   {
      // A failed read returns null silently, with no stack trace.
      String r = null;

      try
      {
         r = din.readUTF();
      }
      catch (Exception e)
      {
      }

      return r;
   }
   
   /**
    * Reads the required bytes into the byte array
    * @param dst  The byte array to read into
    * @param offset  The offset of the byte array
    * @param length  The length to read
    * @throws IOException
    */
   public void readFully(byte[] dst, int offset, int length) throws IOException
   {
      // Unlike the other readers, this one throws on short data rather than returning a marker
      // value.
      din.readFully(dst, offset, length);
   }
}
