/*
 * Mutable record of one cached cloud item, keyed by a fixed key, with optional metadata such as
 * eTag, hash, local path, package and title.
 */
package com.lorritec.launcher.cloud;

public class CacheEntry {
    public final String key;
    public String eTag;
    public String hash;
    public String path;
    public long modified;
    public long length;
    public String name;
    public String packageName;
    public String iconUrl;
    public String title;

    public CacheEntry(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
