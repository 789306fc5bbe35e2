package com.pridevan.fw.util;

public final class BitUtils {
	
	/**
	 * Test whether all bits of flags are set in value.
	 * @return true if (value & flags) == flags 
	 */
	public static boolean containsFlags(int value, int flags){
		// With flags 0 this is always true.
		return (value & flags) == flags;
	}

}
