/*
 * Holds the binding id table; its one entry, _all, is zero.
 */
package com.landevel.main;

public class BR {
    public static final int _all = 0;
}
