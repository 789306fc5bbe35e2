package app.lib.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Typed reader of the cloud protocol, the counterpart of {@link PacketWriter}.
 */
public class PacketReader extends DataInputStream {

    public PacketReader(InputStream in) {
        super(in);
    }

    /** The answer header: the server time in milliseconds. */
    public long readHeader() throws IOException {
        return readLong();
    }

    public String readString() throws IOException {
        byte[] data = readByteArray();
        return data == null ? null : new String(data, "UTF-8");
    }

    public byte[] readByteArray() throws IOException {
        int len = readInt();
        if (len < 0) {
            return null;
        }
        byte[] data = new byte[len];
        readFully(data);
        return data;
    }

    public String[] readStrings() throws IOException {
        String[] items = new String[readInt()];
        for (int i = 0; i < items.length; i++) {
            items[i] = readString();
        }
        return items;
    }
}
