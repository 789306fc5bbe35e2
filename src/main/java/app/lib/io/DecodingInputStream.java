package app.lib.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the cloud answer: every byte is XORed with the key byte of the request.
 */
public class DecodingInputStream extends FilterInputStream {
    private final byte key;

    public DecodingInputStream(InputStream in, byte key) {
        super(in);
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        return b < 0 ? b : (b ^ key) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        for (int i = 0; i < n; i++) {
            b[off + i] ^= key;
        }
        return n;
    }
}
