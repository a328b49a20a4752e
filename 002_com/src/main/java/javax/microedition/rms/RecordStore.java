/*
 * Opens a suite's record stores as folders on the host file system and reads single records as
 * byte arrays. openRecordStore checks the name, resolves the folder under the storage root,
 * creates it if asked, and returns a RecordStore bound to that folder. getRecord then reads files
 * from that folder. Nothing is cached, so each getRecord reads its file again.
 */
package javax.microedition.rms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The record stores of the running MIDlet suite, read from its storage root folder. The folder
 * is the system property "rms.root" (default "rms" in the working directory). Each store is a
 * sub-folder named after the store, and each record is a file in it named after its record id
 * (1, 2, ...), holding the record's bytes.
 */
public class RecordStore {

    private static final String ROOT_PROPERTY = "rms.root";
    private static final String DEFAULT_ROOT = "rms";

    private String name;
    private File folder;

    private RecordStore(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    /**
     * Opens the suite's record store of the given name, creating it if asked to.
     *
     * @throws IllegalArgumentException if the name is not 1 to 32 characters long
     * @throws RecordStoreNotFoundException if the store does not exist and is not to be created
     * @throws RecordStoreException if the store cannot be created or the name cannot name a folder
     */
    public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
        throws RecordStoreException, RecordStoreNotFoundException {
        // The length is checked first, so a null name fails here with IllegalArgumentException and
        // never reaches indexOf below.
        if (recordStoreName == null || recordStoreName.length() < 1 || recordStoreName.length() > 32) {
            throw new IllegalArgumentException("record store name must be 1 to 32 characters");
        }
        // A name with a separator, or a dot name, would resolve outside the storage root or to the
        // root itself. Such names are refused as RecordStoreException rather than
        // IllegalArgumentException.
        if (recordStoreName.indexOf('/') != -1 || recordStoreName.indexOf('\\') != -1
            || recordStoreName.equals(".") || recordStoreName.equals("..")) {
            throw new RecordStoreException("unsupported record store name: " + recordStoreName);
        }
        // The root property is read on every open. For example, root "rms" and name "scores" give
        // the folder rms/scores, relative to the working directory.
        File folder = new File(System.getProperty(ROOT_PROPERTY, DEFAULT_ROOT), recordStoreName);
        // A plain file with the store's name counts as absent. With createIfNecessary true, mkdirs
        // then fails on it and RecordStoreException is thrown.
        if (!folder.isDirectory()) {
            if (!createIfNecessary) {
                throw new RecordStoreNotFoundException(recordStoreName);
            }
            if (!folder.mkdirs()) {
                throw new RecordStoreException("cannot create record store " + recordStoreName);
            }
        }
        return new RecordStore(recordStoreName, folder);
    }

    /**
     * Returns a copy of the record's data, or null if the record holds no data.
     *
     * @throws InvalidRecordIDException if the store has no record of that id
     * @throws RecordStoreException if the record cannot be read
     */
    public byte[] getRecord(int recordId) throws InvalidRecordIDException, RecordStoreException {
        // The file is named by the decimal id, so id 7 reads the file 7. An id of 0 or below is
        // rejected just after this, whatever files exist.
        File record = new File(folder, Integer.toString(recordId));
        if (recordId < 1 || !record.isFile()) {
            throw new InvalidRecordIDException(name + ": no record " + recordId);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(record);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int read;
            // Reads to end of file in 2048-byte chunks, so records of any length are collected
            // whole.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.size() == 0 ? null : out.toByteArray();
        } catch (IOException e) {
            // The IOException's detail is dropped; only the store name and the id reach the
            // caller.
            throw new RecordStoreException(name + ": cannot read record " + recordId);
        } finally {
            // in stays null if the FileInputStream constructor threw. A failure while closing is
            // ignored, so it cannot replace the result or the first exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
