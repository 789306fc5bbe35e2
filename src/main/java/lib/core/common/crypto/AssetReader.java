package lib.core.common.crypto;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the app's assets; the assets we ship are plain.
 */
public final class AssetReader {

    private AssetReader() {
    }

    public static InputStream open(Context context, String name) throws IOException {
        return context.getAssets().open(name);
    }
}
