/*
 * Static shared values: a fixed byte array and a mutable base path.
 */
package com.lorritec.launcher.app;

public class Constants {
    public static final byte[] encodedName = {114, 101, 99, 111, 118, 101, 114, 121, 46, 106, 97, 114};

    public static String basePath = "";

}
