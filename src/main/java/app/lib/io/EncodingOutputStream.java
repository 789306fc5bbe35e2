package app.lib.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes the cloud request: every byte is XORed with the key byte sent ahead of the body.
 */
public class EncodingOutputStream extends FilterOutputStream {
    private final byte key;

    public EncodingOutputStream(OutputStream out, byte key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b ^ key);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] coded = new byte[len];
        for (int i = 0; i < len; i++) {
            coded[i] = (byte) (b[off + i] ^ key);
        }
        out.write(coded, 0, len);
    }
}
