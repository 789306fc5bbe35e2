/*
 * Single process-wide mutable switch, starting as true.
 */
package com.lorritec.launcher.app;

public final class RuntimeFlags {
	public static boolean enabled = true;
}
