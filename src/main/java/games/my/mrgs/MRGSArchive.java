/*
 * Wraps one value for Java serialization. A factory fills either the object to encode or the bytes
 * to decode, and the matching method turns one into the other, logging any failure and returning
 * null.
 */
package games.my.mrgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a serializable object (e.g. an MRGSMap) into bytes and back.
 */
public final class MRGSArchive {

    /**
     * Set only by archiveWithObject; on an archive made from data it stays null, and encodeObject
     * then writes a serialized null.
     */
    private Object object;
    private byte[] data;

    private MRGSArchive() {
    }

    public static MRGSArchive archiveWithObject(Object object) {
        MRGSArchive archive = new MRGSArchive();
        archive.object = object;
        return archive;
    }

    public static MRGSArchive archiveWithData(byte[] data) {
        MRGSArchive archive = new MRGSArchive();
        archive.data = data;
        return archive;
    }

    /**
     * Returns null when the object cannot be serialized.
     */
    public byte[] encodeObject() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffer into the byte array before it is read.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive couldn't encode object: " + e);
            return null;
        }
    }

    /**
     * Returns null for missing or unreadable data.
     */
    public Object decodeObject() {
        if (data == null) {
            return null;
        }
        // A class missing from the app or a malformed stream throws here, and the catch turns that
        // into null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            MRGSLog.error("MRGSArchive couldn't decode object: " + e);
            return null;
        }
    }

    public static Object unarchiveObjectWithData(byte[] data) {
        return archiveWithData(data).decodeObject();
    }
}
