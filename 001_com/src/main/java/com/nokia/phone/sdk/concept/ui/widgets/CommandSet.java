/*
 * Sends command and softkey state to a remote mirror of a command set through MirrorConnection
 * streams. Each request takes connection 1 from MEMirrorConnectionPool, reserves it, writes a
 * header naming the target class and method, writes the arguments, flushes and releases the
 * connection. updateCommandSet sends a batch of addCommand requests, each command once, and ends
 * it with closeCommandSet. The softkey setters tag the command with an ID through the shared
 * CommandAccess before sending its label. Exceptions are printed and swallowed, so no method
 * reports a failed send to its caller.
 */
package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.ui.CommandAccess;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * @internal
 */
public class CommandSet
{
    private static String COMMANDSET_PATH = "com.nokia.phone.sdk.concept.mirrors.lcdui.CommandSetMirror";

    private static String emptyString = "";

    /**
     * Must be set through setCommandAccess before any command is added or given to a softkey,
     * since those paths call it for IDs and forced-position flags.
     */
    private static CommandAccess commandAccess;

    /**
     * Request headers are built once for each target method; paintMenu, dismissMenu and
     * closeCommandSet build theirs on every call instead.
     */
    private static byte[] HDR_ADD_TO_CMDSET = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "addCommand", true);
    private static byte[] HDR_REPAINT_SOFTKEYS = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "repaintSoftKeys", true);
    private static byte[] HDR_SET_RIGHT_COMMAND = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "setRightCommand", true);
    private static byte[] HDR_SET_LEFT_COMMAND = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "setLeftCommand", true);
    private static byte[] HDR_SET_MIDDLE_COMMAND = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "setMiddleCommand", true);

    /**
     * @internal
     */
    public static void setCommandAccess(CommandAccess commandAccess)
    {
        CommandSet.commandAccess = commandAccess;
    }

    /**
     * @internal
     */
    public static void updateCommandSet(Command[] internalScreenCmds, Command[] internalItemCmds, Command[] itemCommands, int numItemCommands, Command[] commands, int numCommands)
    {
        // Commands are sent in this order: internal item, internal screen, item, then screen. Each
        // one is sent once, compared with equals, and a repeat keeps the item flag of its first
        // send. Example: a Command present in both internalItemCmds and commands goes out once, as
        // an item command.
        Vector addedcmds = new Vector(10);

        if (internalItemCmds != null)
        {
            for (int i = 0; i < internalItemCmds.length; i++)
            {
                if (!addedcmds.contains(internalItemCmds[i]))
                {
                    addedcmds.addElement(internalItemCmds[i]);
                    addToCommandSet(internalItemCmds[i], true);
                }
            }
        }
        if (internalScreenCmds != null)
        {
            for (int i = 0; i < internalScreenCmds.length; i++)
            {
                if (!addedcmds.contains(internalScreenCmds[i]))
                {
                    addedcmds.addElement(internalScreenCmds[i]);
                    addToCommandSet(internalScreenCmds[i], false);
                }
            }
        }

        // Only the first numItemCommands entries are read, so the array may be longer; it may be
        // null only when the count is zero.
        for (int i = 0; i < numItemCommands; i++)
        {
            if (!addedcmds.contains(itemCommands[i]))
            {
                addedcmds.addElement(itemCommands[i]);
                addToCommandSet(itemCommands[i], true);
            }
        }

        // Likewise only the first numCommands screen commands are read.
        for (int i = 0; i < numCommands; i++)
        {
            if (!addedcmds.contains(commands[i]))
            {
                addedcmds.addElement(commands[i]);
                addToCommandSet(commands[i], false);
            }
        }
        closeCommandSet();
    }

    /**
     * @internal
     */
    public static void setLeftCommand(Command command)
    {
        // Gives the command the ID -6 before sending; with no command, the label is empty and the
        // ID sent is -100.
        String label = "";
        if (command != null)
        {
            commandAccess.setID(command, -6);
            label = command.getLabel();
        }
        label = (label == null) ? "" : label;
        // Reserve comes inside the try, so release in finally runs even if reserving or writing
        // throws.
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        try
        {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            out.write(HDR_SET_LEFT_COMMAND);
            out.writeUTF((label == null) ? "" : label);
            out.writeInt((command != null) ? commandAccess.getID(command) : -100);
            out.flush();
        }
        catch (Exception e)
        {
            // The failure is printed and not rethrown, so the caller cannot tell that the request
            // was lost.
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }

    /**
     * @internal
     */
    public static void setMiddleCommand(Command command)
    {
        String label = "";
        if (command != null)
        {
            // The middle softkey uses ID -5, with the same null handling as setLeftCommand.
            commandAccess.setID(command, -5);

            label = command.getLabel();
        }
        label = (label == null) ? "" : label;
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        try
        {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            out.write(HDR_SET_MIDDLE_COMMAND);
            out.writeUTF(label);
            out.writeInt((command != null) ? commandAccess.getID(command) : -100);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }

    /**
     * @internal
     */
    public static void setRightCommand(Command command)
    {
        String label = "";
        if (command != null)
        {
            // The right softkey uses ID -7, with the same null handling as setLeftCommand.
            commandAccess.setID(command, -7);
            label = command.getLabel();
        }
        label = (label == null) ? "" : label;
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        try
        {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            out.write(HDR_SET_RIGHT_COMMAND);
            out.writeUTF(label);
            out.writeInt((command != null) ? commandAccess.getID(command) : -100);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }

    /**
     * @internal
     */
    public static void repaintSoftKeys()
    {
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        try
        {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            // Sends only the header, with no arguments.
            out.write(HDR_REPAINT_SOFTKEYS);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }

    /**
     * @internal
     */

    public static void paintMenu()
    {
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        // Reserve sits outside the try here, so finally only releases a connection that was
        // actually reserved.
        conn.reserve();
        try
        {
            MirrorOutputStream out = conn.getMirrorOutput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "paintMenu", true);
            out.write(reqHdr);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }

    /**
     * @internal
     */
    public static void dismissMenu()
    {
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        conn.reserve();
        try
        {
            MirrorOutputStream out = conn.getMirrorOutput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "dismissMenu", true);
            out.write(reqHdr);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }

    /**
     * The order of the written fields is the message layout; label and long label become empty
     * strings when null.
     */
    private static void addToCommandSet(Command command, boolean isItemCommand)
    {
        String label = (command.getLabel() != null) ? command.getLabel() : emptyString;
        String longlabel = (command.getLongLabel() != null) ? command.getLongLabel() : emptyString;
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        try
        {
            conn.reserve();
            MirrorOutputStream out = conn.getMirrorOutput();
            out.write(HDR_ADD_TO_CMDSET);
            out.writeUTF(label);
            out.writeUTF(longlabel);
            out.writeInt(command.getCommandType());
            out.writeInt(command.getPriority());
            // The ID is read from commandAccess as is; unlike the softkey setters, no ID is
            // assigned here.
            out.writeInt(commandAccess.getID(command));
            out.writeBoolean(isItemCommand);
            out.writeBoolean(commandAccess.isForcedRight(command));
            out.writeBoolean(commandAccess.isForcedMiddle(command));
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }

    /**
     * Marks the end of an updateCommandSet batch.
     */
    private static void closeCommandSet()
    {
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        conn.reserve();
        try
        {
            MirrorOutputStream out = conn.getMirrorOutput();
            byte[] reqHdr = MirrorOutputStream.mirrorTargetToBytes(COMMANDSET_PATH, "closeCommandSet", true);
            out.write(reqHdr);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            conn.release();
        }
    }
}
