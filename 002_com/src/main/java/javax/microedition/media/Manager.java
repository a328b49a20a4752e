package javax.microedition.media;

import com.nokia.mmedia.MMAConfigAccess;
import com.nokia.mmedia.PlayerTable;
import com.nokia.mmedia.SimulatorPlayer;
import com.nokia.mmedia.SystemTimeBase;
import com.nokia.mmedia.config.ContentTypeConfig;
import com.nokia.mmedia.config.ControlConfig;
import com.nokia.mmedia.config.DeviceLocatorConfig;
import com.nokia.mmedia.config.MMAConfig;
import com.nokia.mmedia.config.PlayerConfig;
import com.nokia.mmedia.config.ProtocolConfig;
import com.nokia.mmedia.protocol.BasicDataSource;
import com.nokia.mmedia.protocol.CommonDataSource;
import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;
import com.nokia.phone.sdk.concept.midlet.MIDletSuite;
import com.nokia.phone.sdk.concept.midlet.Scheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.media.protocol.DataSource;

 final public class Manager {


/**

    Connections to the mirror classes are released in finally blocks.
*/

 private static final String classPacket = "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager";
 private static final boolean DEBUG = false;



 /**
  * A locator string used to construct a media
  * processor capable of playing tones.
  * See the {@link #playTone playTone} method.
  */

 public static final String TONE_DEVICE_LOCATOR = "device://tone";

 /**
  * A locator string used to construct a media
  * processor capable of playing MIDI content.
  * <p>
  * This Locator can be provided in a call to the {@link javax.microedition.media.Manager#createPlayer(String) } method.</p> */


 public static final String MIDI_DEVICE_LOCATOR = "device://midi";

 /**
  * Prefixes for exception messages; the offending locator or detail is appended.
  */
 private static String DS_ERR = "Cannot create a DataSource for: ";
 private static String PL_ERR = "Cannot create a Player for: ";
 private static String TONE_ERR = "Cannot play tone.";


 /**
  * All members are static, so instances are never needed.
  */
 private Manager() {  }

 /* Checks if the player requires a permission to be opened, before opening it */
 private static void checkPermission( String locatorName )
 throws SecurityException, InterruptedIOException {
                if ( locatorName != null &&
                        locatorName.startsWith( "capture://video" ) ) {
                        Scheduler     scheduler = Scheduler.getScheduler();
                        MIDletSuite   midletSuite = scheduler.getMIDletSuite();
                        try {
                                midletSuite.checkForPermission(
                                        22, "capture://video" );
                        } catch ( SecurityException se ) {
                                throw se;
                        } catch ( InterruptedException ie ) {
                                throw new
                                InterruptedIOException( "Interrupted while trying to ask the user permission" );
                        }
                } else if( locatorName != null &&
                        locatorName.startsWith( "capture://audio" ) ) {
                        Scheduler     scheduler = Scheduler.getScheduler();
                        MIDletSuite   midletSuite = scheduler.getMIDletSuite();
                        try {
                                midletSuite.checkForPermission(
                                        21, "capture://audio" );
                        } catch ( SecurityException se ) {
                                throw se;
                        } catch ( InterruptedException ie ) {
                                throw new
                                InterruptedIOException( "Interrupted while trying to ask the user permission" );
                        }
                }
 }

 /**
  * Returns a <code>String[]</code> of content type names
  * supported for the specified protocol. The method returns
  * all of the content types supported
  * if the protocol parameter is <code>null</code>.
  *
  * @param protocol the protocol that the content type supports
  * @return          a <code>String[]</code> of possible content type names
  */

  public static String[] getSupportedContentTypes(String protocol)
  {

     MMAConfig cnf = MMAConfigAccess.getCurrentConfig();

     ContentTypeConfig[] ctypes = null;

     // A null protocol lists the MIME types of every configured content type.
     if(protocol == null)
     {
        Vector v = cnf.getContentTypes();

        ctypes = new ContentTypeConfig[v.size()];

        v.copyInto(ctypes);
     }

     else
     {
        ProtocolConfig pconf = cnf.getProtocolConfig(protocol);

        ctypes = cnf.getContentTypesForProtocol(pconf);

     }

     Vector vMimes = new Vector();

     for(int i = 0; i < ctypes.length; i++)
     {
        // Each content type may contribute several MIME strings. They are flattened in config
        // order, and duplicates across content types are kept.
        for(int j = 0; j < ctypes[i].mimes.length; j++)
            vMimes.addElement(ctypes[i].mimes[j]);
     }

     String[] mimes = new String[vMimes.size()];

     vMimes.copyInto(mimes);

     return mimes;
 }

 /**
  * Returns a <code>String[]</code> of protocol names supported
  * for the specified content type.
  * The method returns all of the protocols supported
  * if the <code>content type</code> parameter is <code>null</code>.
  *
  * @param content_type the content type for which
  * supported protocol names are being requested
  * @return          a <code>String[]</code> of possible protocol names
  */

  public static String[] getSupportedProtocols(String content_type)
  {

     MMAConfig cnf = MMAConfigAccess.getCurrentConfig();

     ProtocolConfig[] ctypes = null;

     if(content_type == null)
     {
       Vector v = cnf.getProtocols();

        ctypes = new ProtocolConfig[v.size()];

        v.copyInto(ctypes);
     }

     else
     {
       ContentTypeConfig ctypeconf = cnf.getContentTypeForMIME(content_type);

        ctypes = cnf.getProtocolsForContentType(ctypeconf);
     }

     // One name per protocol config, in the order the config returns them.
     String [] names = new String[ctypes.length];

     for(int i = 0; i < ctypes.length; i++)
        names[i] = ctypes[i].name;

     return names;
 }


    private static SimulatorPlayer createPlayerDirect(String locatorName, byte[] initialData,
    String className) throws SecurityException, InterruptedIOException {

        // Start for checking permission from user
                checkPermission( locatorName );
                // end

 SimulatorPlayer sp = null;
   MirrorConnection mcon = null;

   try {

    mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
    // The connection is reserved for this whole request and reply exchange and released in the
    // finally block below.
    mcon.reserve();
    MirrorInputStream  min  = mcon.getMirrorInput();
    MirrorOutputStream mout = mcon.getMirrorOutput();

     mout.writeRequestHeader(classPacket, "createPlayer",false);

      // now write the parameters
     mout.writeUTF(className);

     // write the initial data, or an empty array
     if(initialData != null)
        mout.writeByteArray(initialData);
     else
        mout.writeByteArray(new byte[0]);

     // write the locator
     mout.writeUTF(locatorName);


     // whether it is a streaming or not
     mout.writeBoolean(initialData==null);

     // The request fields go out in a fixed order: class name, data, locator, streaming flag.
     // Flushing before readResponseHeader makes sure the whole request is sent before waiting for
     // a reply.
     mout.flush();

     min.readResponseHeader();
     if(min.isError()){
        throw new RuntimeException(min.getErrorClassName()+":"+min.getErrorMsg() );
     }


      // get the player id from simulator
     int playerId = min.readInt();

     sp = new SimulatorPlayer(playerId);


     // add player to table

    PlayerTable ptab = PlayerTable.getInstance();
    // The player is registered before its control list is set.
    ptab.registerPlayer(sp);
    String[] supco = getSupportedControls(className);
    sp.setSupportedControls(supco);


   } catch(Exception ex){
    System.out.println("MMA : Exception during remote invocation");System.out.flush();
    ex.printStackTrace();
    // Only RuntimeExceptions, including an error response, propagate. Other exceptions are printed
    // and swallowed, and the method returns sp, which is still null if the failure came before the
    // player was built.
    if(ex instanceof RuntimeException) throw (RuntimeException)ex;
   }
   finally
    {
        // Runs on every path, so the reserved connection is handed back even when the invocation
        // fails.
        if(mcon != null) mcon.release();

    }

    return sp;
 }

 /**
  * Creates a <code>Player</code> for processing time-based
  * media data from the specified locator.
  *
  * <p>If the locator names a device locator, a player for that
  * device is created directly; otherwise a <code>DataSource</code>
  * is created for the locator and a player is created from it.</p>
  *
  * @param locator a <code>String</code> locator to create the <code>Player</code>
  * @return            The <code>Player</code> for the specified media.
  * @exception java.io.IOException           General exception for an IO error.
  * @exception javax.microedition.media.MediaException          Thrown if there is no
  * <code>Player</code> capable of handling the media.
  * @exception IllegalArgumentException        Thrown if <code>locator</code> is null.
  */

 public static Player createPlayer(String locator)
  throws IOException, MediaException
 {

  if(locator == null) throw new IllegalArgumentException();

  // Start for checking permission from user
                checkPermission( locator );
                // end

  String tmpStr = locator.toLowerCase();


  DataSource ds = null;
  Player pp = null;

  MMAConfig cnf = MMAConfigAccess.getCurrentConfig();

  // The device lookup uses the lowercased locator, but createDataSource below gets the original
  // spelling.
  DeviceLocatorConfig dconf = cnf.getDeviceLocatorForURL(tmpStr);

  if(dconf != null)
  {
     PlayerConfig plconf = cnf.getPlayerConfigForDevice(dconf);

     if(plconf == null)
     {
        throw new MediaException("No player found for url:" + tmpStr) ;
     }

     String className = plconf.playerClassName;
     String cntType   = dconf.contentMIME;

     // Device locators skip DataSource creation. The player is built from the device's content
     // MIME with no initial data, so it is flagged as streaming.
     SimulatorPlayer sp = createPlayerDirect(cntType, null, className);
     if(sp == null)
        throw new MediaException(PL_ERR + locator);
     return sp;

  }


  ds = createDataSource(locator);


     try{
        pp = createPlayer(ds);
        return pp;

    }catch (MediaException ex) {
     // The DataSource was connected by createDataSource, so it is disconnected before the failure
     // is rethrown. Other exception types pass through without disconnecting.
     ds.disconnect();
     throw ex;
    }catch (IOException ex) {
     ds.disconnect();
     throw ex;
    }

 }

 /**
  * Creates a <code>Player</code> for processing time-based media
  * from the specified <code>DataSource</code>.
  *
  * @param source the <code>DataSource</code> used for the media
  * @return            The <code>Player</code> for the specified media.
  * @exception java.io.IOException           Thrown if there was a problem connecting with the
  * <code>source</code> <code>DataSource</code>.
  * @exception javax.microedition.media.MediaException Thrown if there is no <code>Player</code>
  * capable of handling the media.
  * @exception IllegalArgumentException       Thrown if <code>DataSource</code> is null.
  * @see javax.microedition.media.Manager#createPlayer(String)
  * @see javax.microedition.media.Player
  */


 public static Player createPlayer(DataSource source)
  throws IOException, MediaException
 {
  if(source == null)
   throw new IllegalArgumentException();

  String ct = source.getContentType();

  String className = null;

  MMAConfig cnf = MMAConfigAccess.getCurrentConfig();

  //check the device locator first, then the content type

 if(cnf.getDeviceLocatorForURL(source.getLocator()) != null)
 {
  // Same lookup as the condition above, repeated to get the config object.
  DeviceLocatorConfig dlc = cnf.getDeviceLocatorForURL(source.getLocator());
  PlayerConfig plc = cnf.getPlayerConfigForDevice(dlc);
  className = plc.playerClassName;
 }

 else

 if( cnf.isMimeSupported(ct))

 {
   // find the player
   ContentTypeConfig cntf = cnf.getContentTypeForMIME(ct);
   PlayerConfig plc = cnf.getPlayerConfigForContent(cntf);
   className = plc.playerClassName;

 } else className = null;

 if(className == null)
 {
        throw new MediaException(PL_ERR + ct) ;
 }


 MirrorConnection mcon = null;

   try {

    mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
    mcon.reserve();
    MirrorInputStream  min  = mcon.getMirrorInput();
    MirrorOutputStream mout = mcon.getMirrorOutput();

     // simulate static interface...
     mout.writeRequestHeader(classPacket, "createPlayer",false);

      // now write the parameters


     mout.writeUTF(className);

     byte[] barr = null;

     // getData() is tried first and toByteArray() only if it returns null. If both return null, an
     // empty array is sent and the flag below marks the request as streaming.
     if((barr = ((CommonDataSource)source).getData()) == null)
         barr = ((CommonDataSource)source).toByteArray();

         mout.writeByteArray(barr==null?new byte[0]:barr);

     // This slot carries the content type; null is sent as an empty string.
     mout.writeUTF(source.getContentType()==null?"":source.getContentType());

      // writes whether it is a streaming or not
      mout.writeBoolean(barr==null);

     mout.flush();


     min.readResponseHeader();
    if(min.isError()){

        throw new RuntimeException(min.getErrorClassName()+":"+min.getErrorMsg() );
    }

      // get the player id from simulator
     int playerId = min.readInt();

     // -1 is the only id treated as failure here.
     if(playerId == -1)
      throw new MediaException("cannot create player");

     SimulatorPlayer    sp = new SimulatorPlayer( playerId );
    PlayerTable ptab = PlayerTable.getInstance();
    ptab.registerPlayer(sp);
    String[] supco = getSupportedControls(className);
    sp.setSupportedControls(supco);
    return sp;


   } catch(Exception ex){
    System.out.println("MMA : Exception during remote invocation");
    // Every failure in this block is rewrapped as a MediaException carrying only the message,
    // including the MediaException for id -1 and the RuntimeException for an error response.
    throw new MediaException(ex.getMessage());
   }
 finally
    {

        if(mcon != null) mcon.release();

    }

 }

 /**
  * Creates a <code>Player</code> for media from the
  * specified <code>InputStream</code>.
  *
  * <p>The type parameter is a String that describes the content-type
  * of the data in the <code>InputStream</code>.
  *
  * A <code>MediaException</code> will be thrown if the <code>type</code>
  * is <code>null</code>.
  *
  * @param stream the <code>InputStream</code> that is carrying the media.
  * @param type a String describing the type of the media.
  * @return                The <code>Player</code> for the media.
  * @exception java.io.IOException               Thrown if there was a problem reading from the
  * <code>InputStream</code>.
  * @exception javax.microedition.media.MediaException     Thrown if there is no <code>Player</code>
  * capable of handling the media or if the <code>type</code>
  * is not given.
  * @exception IllegalArgumentException        Thrown if the <code>InputStream</code> is null.
  *
  * @see javax.microedition.media.Player
  */

 public static Player createPlayer(InputStream stream, String type)
    throws IOException, MediaException
 {

  if(stream == null) throw new IllegalArgumentException();

  if(type == null)
        throw new MediaException(PL_ERR + "cannot determine the media type") ;


  // The content type is stored in lower case, e.g. "Audio/X-WAV" becomes "audio/x-wav".
  type = type.toLowerCase();
  CommonDataSource ds = new CommonDataSource();
  ds.setInputStream(stream);
  ds.setContentType(type);

  try{
    return createPlayer(ds);
    } catch (MediaException ex) {
     throw ex;
    }catch (IOException ex) {
    // An IOException from createPlayer(DataSource) is rewrapped, so it reaches the caller as
    // MediaException.
    throw new MediaException(PL_ERR + ex.getMessage()) ;
    }

 }


 //creates a data source and connects
 private static DataSource createDataSource(String locator)
   throws IOException, MediaException {

  //Start for checking permission from user
        checkPermission( locator );
        // end

  if( locator.startsWith("capture:") )
   throw new MediaException(DS_ERR + locator);

  String className = null;

  MMAConfig cnf = MMAConfigAccess.getCurrentConfig();

  ProtocolConfig pc = cnf.getProtocolConfig(BasicDataSource.getProtocol(locator));


  if(pc==null)
    throw new MediaException(DS_ERR + locator);

  className = pc.defaultDS;


  if(className==null)
    throw new MediaException(DS_ERR + locator);

  try {
      // The class named by the protocol's defaultDS is loaded by name and must have a no-arg
      // constructor and be a BasicDataSource. Callers get it already connected. IOException passes
      // through; anything else, such as a missing class or a failed cast, becomes MediaException.
      Class protoClass = Class.forName(className);
      DataSource source = (DataSource)protoClass.newInstance();
      ((BasicDataSource)source).setLocator(locator);
      source.connect();
      return source;
  }
  catch(IOException e) {
    throw e;
  }
  catch(Exception e) {
    throw new MediaException(DS_ERR + e.getMessage());
  }

 }

 // sends the tone data to the simulator
 public static void playTone(int note, int duration, int volume)
        throws MediaException
 {

        MMAConfig cnf = MMAConfigAccess.getCurrentConfig();
     // Tones are refused unless the current config supports "audio/x-tone-seq".
     if(!cnf.isMimeSupported("audio/x-tone-seq"))
       throw new MediaException(TONE_ERR);

  // note must be 0..127 and duration positive. Volume is clamped instead of rejected, e.g. 150
  // becomes 100 and -5 becomes 0.
  if(note < 0 || note > 127 || duration <= 0)
   throw new IllegalArgumentException("bad param");

  if(volume < 0) volume = 0;
  if(volume > 100) volume = 100;

  MirrorConnection mcon = null;

   try {

    mcon = MEMirrorConnectionPool.getInstance().getConnection(1);
    mcon.reserve();
    MirrorInputStream  min  = mcon.getMirrorInput();
    MirrorOutputStream mout = mcon.getMirrorOutput();

     // simulate static interface...
     mout.writeRequestHeader(classPacket, "playTone",false);

      // now write the parameters
     mout.writeInt(note);
     mout.writeInt(duration);
     mout.writeInt(volume);


     mout.flush();
     min.readResponseHeader();
     if(min.isError())
    throw new RuntimeException(min.getErrorClassName()+":"+min.getErrorMsg() );


   } catch(Exception ex){
    System.out.println("MMA : Exception during remote invocation");System.out.flush();
  ex.printStackTrace();
    // Only RuntimeExceptions, including an error response, become a MediaException. Checked
    // exceptions are printed and ignored, so playTone then returns normally.
    if(ex instanceof RuntimeException) throw new MediaException(ex.getMessage());
   }
 finally
    {

        if(mcon != null) mcon.release();

    }

 }

    private static TimeBase sysTimeBase = null;


    /**
     * Gets the system time base for this implementation of the Mobile Media API.
     * The same instance is returned on every call.
     *
     * @return the time base for this implementation of the API.
     *
     * @see javax.microedition.media.TimeBase#getTime getTime
     */

    public static TimeBase getSystemTimeBase() {
     // Created on the first call, and the same instance is returned afterwards.
     if(sysTimeBase == null)  sysTimeBase = new SystemTimeBase();
     return sysTimeBase;
    }


 /**
  * Names follow the config's order for this player class; a class with no controls gets an empty
  * array.
  */
 private static String[] getSupportedControls(String className){
        ControlConfig[] cc = MMAConfigAccess.getCurrentConfig().getSupportedControls(className);
        String[] supCont = new String[cc.length];
        for(int i=0;i<supCont.length;i++){
            supCont[i] = cc[i].getName();
        }
        return supCont;
 }

}
