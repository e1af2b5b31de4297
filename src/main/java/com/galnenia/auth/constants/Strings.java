/*
 * Returns a fixed string by using an ID constant's ordinal as the array index.
 */
package com.galnenia.auth.constants;

public class Strings {
	public static enum ID {
		;
	}
	
	private static final String JAPANESE_STRINGS[] =
		{
			 "Google\u30a2\u30ab\u30a6\u30f3\u30c8\u9078\u629e"
		};
	
	public static String getString(ID id) {
		return JAPANESE_STRINGS[id.ordinal()];
	}
}
