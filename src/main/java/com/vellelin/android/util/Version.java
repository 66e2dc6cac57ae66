package com.vellelin.android.util;

/**
 * Holds the framework's version as a name string and a separate integer number, kept side by side.
 */
public class Version {
    /**The version name of the VelleLin framework*/
    public static final String VERSION_NAME = "0.9.2";

    /**The version number of the VelleLin framework*/
    public static final int VERSION_NUMBER = 2306;
}
