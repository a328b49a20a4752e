package javax.microedition.media;

/**
 * An object that controls one function of a media processing object. The interface has no
 * members; each kind of control is its own sub-interface in javax.microedition.media.control.
 */
public interface Control {
}
