/*
 * Supplies media bytes to a player, acting as both the data source and its single source stream,
 * fed either by a caller-supplied InputStream or by resolving a locator. connect resolves the
 * locator once. http and resource locators are read completely into data through the stream, rms
 * locators load one record, and device tone and midi locators succeed with no stream. read, seek
 * and tell share inputStream and the location counter, and a backward seek goes through
 * reopenStream, which resets the stream or reconnects. disconnect closes the stream and clears the
 * connected flag.
 */
package com.nokia.mmedia.protocol;

import com.nokia.mmedia.MMAConfigAccess;
import com.nokia.mmedia.config.ContentTypeConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;
import javax.microedition.rms.RecordStore;

public class CommonDataSource extends BasicDataSource implements SourceStream {

  private static final boolean DEBUG = false;

  /**
   * Source for read, seek and toByteArray; draining it to fill data leaves it at its end.
   */
  private InputStream inputStream;
  private byte[] data;
  /**
   * -1 means unknown; seek clamps to it only when it is positive.
   */
  private long contentLength;

  private static final int BUFFER = 2048;

  /**
   * Byte offset of the next read, advanced by read and set by seek.
   */
  private long location;

  public CommonDataSource() {
    contentLength = -1;
  }

  /**
   * Clearing the locator makes the given stream the only source: connect returns at once and
   * reopenStream cannot reconnect if reset fails.
   */
  public void setInputStream( InputStream is ) {
    connected = true;
    super.setLocator( null );
    inputStream = is;
    contentLength = -1;
  }

  public void connect() throws IOException {
    if( connected ) {
      return;
    }
    getConnection();
    connected = true;
  }

  private void getConnection() throws IOException {
    boolean goodurl = false;
    if( locator == null ) {
      throw new IOException( this + ": connect() failed. Locator incorrect." );
    }
    contentType = null;
    String fileName = getAfterProtocol( locator );
    int index = fileName.lastIndexOf( '.' );
    if( index != -1 ) {
      String extension = fileName.substring( index + 1 ).toLowerCase();
      ContentTypeConfig ctcnf = MMAConfigAccess.getCurrentConfig().getContentTypeForExtension( extension );
      contentType = ctcnf == null ? null : ctcnf.mimes[0];
    }
    if( contentType == null ) {
      contentType = "unknown";
    }
    try {
      if( locator.startsWith( "http:" ) ) {
        HttpConnection httpCon = (HttpConnection) Connector.open( locator );

        int rescode = httpCon.getResponseCode();

        // Status 400 and above closes the connection and ends as "bad url"; lower codes read the
        // whole body into data.
        if( rescode >= HttpConnection.HTTP_BAD_REQUEST ) {
          httpCon.close();
          goodurl = false;
        }
        else {
          inputStream = httpCon.openInputStream();

          contentLength = httpCon.getLength();

          String ct = httpCon.getType();
          // The server's type replaces the guess only when the extension gave nothing.
          if( contentType.equals ( "unknown" ) ) {
            if( ct != null ) {
              ct = ct.toLowerCase();
            }
            contentType = ct;
          }
          data = toByteArray();
          httpCon.close();
          goodurl = true;
        }
      }
    else if( locator.startsWith( "file:" ) ) {
      // Thrown inside the try, so it is rewrapped below as "failed to connect ...".
      throw new IOException( ": file protocol isn't supported" );
    }
    else if( locator.startsWith( "resource:" ) ) {
      // Skips the 9 characters of "resource:"; the rest is the resource name.
      String resourcename = locator.substring( 9 );
      if( ( inputStream = getClass().getResourceAsStream( resourcename ) ) == null ) {
        goodurl = false;
      }
      else {
        data = toByteArray();
        contentLength = -1;
        goodurl = true;
      }
    }
    else if( locator.startsWith( "rms:" ) ) {
      // locator form: rms:.../<store name>/<record id>/<content type with '.' for '/'>
      String tempLocator = locator;
      // Worked example: "rms:x/songs/5/audio.midi" gives content type "audio/midi", record id "5"
      // and store "songs", each cut from the end at the last '/'.
      int ctPos = tempLocator.lastIndexOf( '/' ) + 1;
      String tempContentType = tempLocator.substring( ctPos, tempLocator.length() );
      tempContentType = tempContentType.replace( '.', '/' );
      tempLocator = tempLocator.substring( 0, ctPos - 1 );
      ctPos = tempLocator.lastIndexOf( '/' ) + 1;
      String tempRecordId = tempLocator.substring( ctPos, tempLocator.length() );
      tempLocator = tempLocator.substring( 0, ctPos - 1 );
      ctPos = tempLocator.lastIndexOf( '/' ) + 1;
      String tempRecordStoreName = tempLocator.substring( ctPos, tempLocator.length() );
      try {
        this.setContentType( tempContentType );
        RecordStore rs = RecordStore.openRecordStore( tempRecordStoreName, false );
        data = rs.getRecord( Integer.parseInt( tempRecordId ) );
        goodurl = true;
      }
      catch( Exception ex ) {
        // A non-numeric id, a missing store or any other failure marks the url bad instead of
        // propagating.
        goodurl = false;
      }
    }
    else if( ( locator.equals( "device://tone" ) ) || ( locator.equals( "device://midi" ) ) ) {
      // Device locators need no data and connect with no stream.
      inputStream = null;
      contentLength = -1;
      goodurl = true;
    }
    }
    catch( Exception ex ) {
      // Any exception from the branches becomes an IOException carrying only its message.
      throw new IOException( "failed to connect " + ex.getMessage() );
    }
    // Unrecognised prefixes leave goodurl false and end here too.
    if( !goodurl ) {
      throw new IOException( "bad url " + locator );
    }
  }

  private static String getAfterProtocol( String loc ) {
    String protocol = "";
    int index = loc.indexOf( ':' );
    if( index != -1 ) {
      protocol = loc.substring( index + 1 );
    }
    return protocol;
  }

  /**
   * Closing before clearing connected lets a later connect resolve the locator again.
   */
  public synchronized void disconnect() {
    if( !connected ) return;
    close();
    connected = false;
  }

  public void start() throws IOException {
    ;
  }

  public void stop() {
    ;
  }

  public SourceStream[] getStreams() {
    return new SourceStream[]{ this };
  }

  public long getDuration() {
    return -1;
  }

  /**
   * Drains inputStream in 2048-byte chunks until read returns -1; an exception mid-read is printed
   * and the bytes gathered so far are returned. Returns null with no stream.
   */
  public byte[] toByteArray() throws IOException {
    if( inputStream == null ) {
      return null;
    }
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      byte[] readedBytes = new byte[ BUFFER ];
      int readed = 0;
      while( ( readed = inputStream.read( readedBytes ) ) >= 0 ) {
        baos.write( readedBytes, 0, readed );
      }
      baos.flush();
    }
    catch( Exception ex ) {
      ex.printStackTrace();
    }
    return baos.toByteArray();
  }

  public byte[] getData() {
    return data;
  }


  public ContentDescriptor getContentDescriptor() {
    return null;
  }

  public int getTransferSize() {
    return -1;
  }

  /**
   * Loops until length bytes are filled or the stream ends, yielding between partial reads.
   * Example: length 100, a read of 60 then end of stream returns 60; end before any byte returns
   * -1.
   */
  public int read( byte[] buffer, int offset, int length ) throws IOException {
    int len = length;
    int off = offset;

    do {
      int bytesRead = inputStream.read( buffer, off, len );

      if( bytesRead == -1 ) {
        int totalBytesRead = length - len;
        return( totalBytesRead > 0 ) ? totalBytesRead : -1;
      }
      location += bytesRead;
      len -= bytesRead;
      off += bytesRead;

      if( len != 0 ) {
        Thread.yield();
      }
    }
    while( len != 0 );

    return length;
  }

  public void reopenStream() throws IOException {
    try {
      // reset is tried first; if it fails without a locator the error is rethrown, otherwise the
      // stream is closed and the locator fetched again through getConnection.
      inputStream.reset();
    }
    catch( IOException ex ) {
      if( getLocator() == null ) {
        throw ex;
      }
      else {
        if( inputStream != null ) {
          inputStream.close();
          inputStream = null;
        }
        getConnection();
      }
    }
  }

  public long seek( long where ) throws IOException {

    // getSeekType here returns RANDOM_ACCESS, so the next two checks throw only if it is
    // overridden.
    int seekable = getSeekType();
    if( seekable == NOT_SEEKABLE ) {
      throw new IOException( "can't seek" );
    }

    if( where < 0 ) {
      where = 0;
    }

    if( ( seekable == SEEKABLE_TO_START ) && ( where != 0 ) ) {
      throw new IOException( "can't seek" );
    }

    // Example: contentLength 1000 and where 1500 seeks to 1000.
    if( ( contentLength > 0 ) && ( where > contentLength ) ) {
      where = contentLength;
    }

    long oldLocation = location;
    long skipped = 0;

    // Backward seeks restart and skip from the beginning, so 500 to 200 reopens and skips 200;
    // forward seeks skip only the gap, so 200 to 500 skips 300.
    if( where < oldLocation ) {
      reopenStream();
      location = skip( inputStream, where );
    }
    else {
      skipped = skip( inputStream, where - oldLocation );
      location = oldLocation + skipped;
    }

    return location;
  }

  public int getSeekType() {
    return RANDOM_ACCESS;
  }

  public long tell() {
    return location;
  }

  /**
   * The stream is set to null only when close succeeds; close errors are ignored.
   */
  public synchronized void close() {
    if( inputStream == null ) {
      return;
    }
    try {
      inputStream.close();
      inputStream = null;
    }
    catch( Exception e ) {
      ;
    }
  }

  public long getContentLength() {
    return contentLength;
  }

  /**
   * Repeats InputStream.skip until the amount is used up or a call skips nothing, returning the
   * bytes actually skipped: amount 1000 with skips of 600 then 0 returns 600.
   */
  private long skip( InputStream istream, long amount ) throws IOException {
    long      remaining = amount;
    long      actual;

    while( remaining > 0 ) {
      actual = istream.skip( remaining );

      if( actual == 0 ) {
        break;
      }
      remaining -= actual;
    }
    return amount - remaining;
  }

}
