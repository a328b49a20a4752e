/*
 * Unchecked exception carrying one of four integer codes, which ResourceManager sets for damaged
 * data, a missing meta file, a missing resource or a wrong resource type.
 */
package javax.microedition.global;

/**
 * Thrown when a resource file or a resource cannot be read. The error code tells what went wrong.
 */
public class ResourceException extends RuntimeException
{
    /** A resource file is not in the format ResourceMaker writes. */
    public static final int DATA_ERROR = 1;

    /** The base name has no meta-information file (global/_basename), so the bundle is missing. */
    public static final int METAFILE_NOT_FOUND = 2;

    /** No file of the chosen locale, its parent locales or the root holds the resource id. */
    public static final int RESOURCE_NOT_FOUND = 3;

    /** The resource exists but is not of the type asked for. */
    public static final int WRONG_RESOURCE_TYPE = 4;

    /**
     * Stored as passed, so a code other than the four constants is kept unchanged.
     */
    private int errorCode;

    public ResourceException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
