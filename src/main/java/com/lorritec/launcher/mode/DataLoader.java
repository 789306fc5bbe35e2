package com.lorritec.launcher.mode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Lets a screen shown during the first start learn when the workspace model has been loaded.
 */
public class DataLoader {
    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile LoadCallback callback;

    public DataLoader(Context context) {
        ModeManager.init(context.getApplicationContext());
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * The operator loads on its own thread from the moment it is built; this waits behind it.
     */
    public void load() {
        LauncherOperator operator = ModeManager.getInstance().getLauncherOperator();
        if (operator == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
        } else {
            operator.postAfterLoad(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded();
                            }
                        }
                    });
                }
            });
        }
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
