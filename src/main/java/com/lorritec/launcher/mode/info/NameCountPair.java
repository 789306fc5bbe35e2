/*
 * Mutable holder pairing a name with an integer count.
 */
package com.lorritec.launcher.mode.info;

public class NameCountPair {

    public int count;
    public String name;

    public NameCountPair(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
