package app.lib.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Typed writer of the cloud protocol: big-endian primitives as DataOutput, strings and byte
 * arrays as an int length (-1 for null) followed by the bytes (UTF-8 for strings). Writes
 * straight through to the underlying stream.
 */
public class PacketWriter extends DataOutputStream {

    public PacketWriter(OutputStream out) {
        super(out);
    }

    public void writeString(String s) throws IOException {
        writeByteArray(s == null ? null : s.getBytes("UTF-8"));
    }

    public void writeByteArray(byte[] data) throws IOException {
        if (data == null) {
            writeInt(-1);
        } else {
            writeInt(data.length);
            write(data);
        }
    }

    public void writeStrings(String[] items) throws IOException {
        writeInt(items == null ? 0 : items.length);
        if (items != null) {
            for (String s : items) {
                writeString(s);
            }
        }
    }
}
