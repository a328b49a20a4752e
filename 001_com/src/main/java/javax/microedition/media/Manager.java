/*
 * Implements the media manager's static entry points by reading the current configuration from
 * MMAConfigAccess and by forwarding player creation and tone playback to a remote mirror over a
 * pooled connection. The createPlayer methods resolve a locator or type to a player class name.
 * createPlayerDirect then sends the class name, initial bytes and locator, reads back an int
 * player id, wraps it in a SimulatorPlayer and registers it in PlayerTable. Both remote calls
 * reserve a connection and release it in a finally block. Stream input is fully buffered by
 * toByteArray before it is sent.
 */
package javax.microedition.media;

import com.nokia.mmedia.MMAConfigAccess;
import com.nokia.mmedia.PlayerTable;
import com.nokia.mmedia.SimulatorPlayer;
import com.nokia.mmedia.config.ContentTypeConfig;
import com.nokia.mmedia.config.ControlConfig;
import com.nokia.mmedia.config.DeviceLocatorConfig;
import com.nokia.mmedia.config.MMAConfig;
import com.nokia.mmedia.config.PlayerConfig;
import com.nokia.mmedia.config.ProtocolConfig;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/*
 * The hub of the Mobile Media API, Manager is used to access media system resources such as players.
 */
public final class Manager {

    /**
     * Remote class named in the request header of both createPlayerDirect and playTone.
     */
    private final static String classPacket = "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager";
    private final static boolean DEBUG = false;
    /**
     * Chunk size, in bytes, for each read in toByteArray.
     */
    private final static int BUFFER = 2048;
    private static String DS_ERR = "Cannot create a DataSource for: ";
    private static String PL_ERR = "Cannot create a Player for: ";
    public final static String TONE_DEVICE_LOCATOR = "device://tone";

    /**
     * All members are static, so no instance is ever needed.
     */
    private Manager() {
    }

    /**
     * A null protocol returns the default MIME of every configured content type. Otherwise it
     * returns only the types tied to that protocol's config. Order follows the configuration.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        MMAConfig cnf = MMAConfigAccess.getCurrentConfig();
        ContentTypeConfig ctypes[] = null;
        if (protocol == null) {
            Vector v = cnf.getContentTypes();
            ctypes = new ContentTypeConfig[v.size()];
            // copyInto needs an array at least as long as the vector, so the array is sized from
            // v.size() just before.
            v.copyInto(ctypes);
        } else {
            ProtocolConfig pconf = cnf.getProtocolConfig(protocol);
            ctypes = cnf.getContentTypesForProtocol(pconf);
        }
        String mimes[] = new String[ctypes.length];
        for (int i = 0; i < ctypes.length; i++) {
            mimes[i] = ctypes[i].getDefaultMIME();
        }
        return mimes;
    }

    /**
     * Mirrors getSupportedContentTypes: null gives every configured protocol name, otherwise only
     * the protocols tied to that MIME type.
     */
    public static String[] getSupportedProtocols(String content_type) {
        MMAConfig cnf = MMAConfigAccess.getCurrentConfig();
        ProtocolConfig ctypes[] = null;
        if (content_type == null) {
            Vector v = cnf.getProtocols();
            ctypes = new ProtocolConfig[v.size()];
            v.copyInto(ctypes);
        } else {
            ContentTypeConfig ctypeconf = cnf.getContentTypeForMIME(content_type);
            ctypes = cnf.getProtocolsForContentType(ctypeconf);
        }
        String names[] = new String[ctypes.length];
        for (int i = 0; i < ctypes.length; i++) {
            names[i] = ctypes[i].name;
        }
        return names;
    }

    /**
     * The request carries the class name, the initial data and the locator, in that order, and the
     * reply carries an int id. A remote error becomes a RuntimeException that is rethrown. A
     * checked exception is printed and sp is returned as it stands, which is null if the failure
     * came before the id was read; callers turn null into a MediaException.
     */
    private static SimulatorPlayer createPlayerDirect(String locatorName, byte[] initialData, String className) {
        SimulatorPlayer sp = null;
        MirrorConnection mcon = null;
        try {
            // The connection is reserved before use; the finally block releases it on every path,
            // including the error paths.
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "createPlayer", false);
            mout.writeUTF(className);
            mout.writeByteArray(initialData);
            mout.writeUTF(locatorName);
            mout.flush();
            // The response header is read first so the error status can be checked before the id
            // is read.
            min.readResponseHeader();
            if (min.isError()) {
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
            int playerId = min.readInt();
            sp = new SimulatorPlayer(playerId);
            PlayerTable.getInstance().registerPlayer(sp);
            // Controls come from the local configuration for className, not from the remote reply.
            sp.setSupportedControls(Manager.getSupportedControls(className));
        } catch (Exception ex) {
            System.out.println("MMA : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            return sp;
        } finally {
            if(mcon != null) mcon.release();
        }
        return sp;
    }

    /**
     * Maps each configured ControlConfig to its name, in configuration order.
     */
    private static String[] getSupportedControls(String className) {
        ControlConfig[] cc = MMAConfigAccess.getCurrentConfig().getSupportedControls(className);
        String[] supCont = new String[cc.length];
        for (int i = 0; i < supCont.length; i++) {
            supCont[i] = cc[i].getName();
        }
        return supCont;
    }

    /**
     * Only a locator matching a configured device gives a player. The device's content MIME, not
     * the locator itself, is sent as the locator name, with empty initial data.
     */
    public static Player createPlayer(String locator)
            throws IOException, MediaException {

        if (locator == null) {
            throw new IllegalArgumentException("locator: null");
        }
        String tmpStr = locator.toLowerCase();
        MMAConfig cnf = MMAConfigAccess.getCurrentConfig();
        DeviceLocatorConfig dconf = cnf.getDeviceLocatorForURL(tmpStr);
        if ( dconf != null ) {
            PlayerConfig plconf = cnf.getPlayerConfigForDevice(dconf);
            if ( plconf == null ) {
                throw new MediaException("No player found for url:" + tmpStr);
            }
            String className = plconf.playerClassName;
            String cntType = dconf.contentMIME;
            Player p = createPlayerDirect(cntType, new byte[0], className);
            if (p == null) {
                throw new MediaException(PL_ERR + locator);
            }
            return p;
        }
        // Only locators matching a configured device produce a player. Any other locator is
        // refused.
        throw new MediaException(PL_ERR + locator);
    }

    /**
     * The type may be a device locator URL or a MIME type. The device lookup is tried first, and
     * the whole stream is read into memory before the remote call.
     */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {

        if (stream == null) {
            throw new IllegalArgumentException("stream: null");

        }
        if (type == null) {
            throw new MediaException(PL_ERR + "cannot determine the media type");
        }
        type = type.toLowerCase();

        String className =  null;
        PlayerConfig plc;

        MMAConfig cnf = MMAConfigAccess.getCurrentConfig();
        if( cnf.getDeviceLocatorForURL(type) != null ) {
            DeviceLocatorConfig dlc = cnf.getDeviceLocatorForURL(type);
            plc = cnf.getPlayerConfigForDevice(dlc);
            className = plc.playerClassName;
        } else if( cnf.isMimeSupported(type)) {
            ContentTypeConfig cntf = cnf.getContentTypeForMIME(type);
            plc = cnf.getPlayerConfigForContent(cntf);
            className = plc.playerClassName;
        } else {
            className = null;
        }
        if (className == null) {
            throw new MediaException(PL_ERR + type);
        }
        // The lowercased type is sent as the locator name, together with the buffered stream
        // bytes.
        Player p = createPlayerDirect(type, toByteArray(stream), className);
        if (p == null) {
            throw new MediaException(PL_ERR + type);
        }
        return p;
    }

    /**
     * The note must be 0 to 127 and the duration positive. Volume is clamped rather than rejected,
     * so 150 is sent as 100 and -5 as 0.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        if ((note < 0) || (note > 127) || (duration <= 0)) {
            throw new IllegalArgumentException("playTone");
        }
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;
        MirrorConnection mcon = null;
        try {
            mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
            mcon.reserve();
            MirrorInputStream min = mcon.getMirrorInput();
            MirrorOutputStream mout = mcon.getMirrorOutput();
            mout.writeRequestHeader(classPacket, "playTone", false);
            mout.writeInt(note);
            mout.writeInt(duration);
            mout.writeInt(volume);
            mout.flush();
            min.readResponseHeader();
            if (min.isError()) {
                throw new RuntimeException(min.getErrorClassName() + ":" + min.getErrorMsg());
            }
        } catch (Exception ex) {
            System.out.println("MMA : Exception during remote invocation");
            System.out.flush();
            ex.printStackTrace();
            if (ex instanceof RuntimeException) {
                throw new MediaException(ex.getMessage());
            }
            return;
        } finally {
            if(mcon != null) mcon.release();
        }
    }

    /**
     * A null stream gives null. Otherwise the stream is read in 2048-byte chunks until read
     * returns -1, and it is not closed here.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] readedBytes = new byte[BUFFER];
        int readed = 0;
        // A read that returns 0 writes nothing and the loop continues, so only end of stream ends
        // it.
        while ((readed = inputStream.read(readedBytes)) >= 0) {
            baos.write(readedBytes, 0, readed);
        }
        baos.flush();
        return baos.toByteArray();
    }
}
