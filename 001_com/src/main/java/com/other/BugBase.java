/*
 * Holds a static shared registry Hashtable and enabled flag, plus a per-instance BugManager field.
 */
package com.other;

import java.util.Hashtable;

public class BugBase {
    protected static Hashtable registry = new Hashtable();

    protected BugManager bugManager = null;

    protected static boolean enabled = true;
}
