/*
 * Holds library-wide state as a singleton: the constructor stores itself as the instance returned
 * by getInstance, and a later construction replaces it. getInstance returns null until one is
 * constructed. init starts the request manager and image loader singletons and creates the session
 * store; getSessionManager returns null until init runs.
 */
package com.pridevan.plus;

import android.app.Application;
import android.content.res.Configuration;

import com.pridevan.plus.cache.PresentationCacheStore;
import com.pridevan.plus.image.RemoteImageLoader;
import com.pridevan.plus.net.RequestManager;
import com.pridevan.plus.stats.ShownAppsCache;

/**
 * this is the context of this library
 */
public class PlusContext {
    public static PlusContext getInstance() {
        return instance;
    }

    public PlusContext(Application application) {
        instance = this;
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public void init() {
        RequestManager.getInstance();
        RemoteImageLoader.getInstance();
        // The presentation cache store serves as the session's shown-apps cache, which the
        // activity merges on stop.
        sessionManager = new PresentationCacheStore(getApplication());
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onTrimMemory(int level) {
    }

    public ShownAppsCache getSessionManager() {
        return sessionManager;
    }

    private static PlusContext instance;

    private final Application application;

    private ShownAppsCache sessionManager;
}
