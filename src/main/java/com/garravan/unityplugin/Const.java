/*
 * Holds a log tag string and integer login-type codes, with GALNENIA as 0.
 */
package com.garravan.unityplugin;

public class Const {
	public static final String TAG = "ElDorad";

	public class LOGINTYPE {
		public static final int GALNENIA = 0;
	}
}
