/*
 * Wraps one content type string, fixed at construction and returned by getContentType as given,
 * null included.
 */
package javax.microedition.media.protocol;

/**
 * Names the content type of a media stream.
 */
public class ContentDescriptor {

    private String encoding;

    public ContentDescriptor(String contentType) {
        encoding = contentType;
    }

    public String getContentType() {
        return encoding;
    }
}
