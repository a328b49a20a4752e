package javax.microedition.io;

import java.io.IOException;

/**
 * A connection to an http:// URL, as Connector.open returns it.
 */
public interface HttpConnection extends ContentConnection {

    /** Status 400; this and higher codes are errors. */
    int HTTP_BAD_REQUEST = 400;

    /**
     * @return the HTTP status code of the response, sending the request first if needed
     */
    int getResponseCode() throws IOException;
}
