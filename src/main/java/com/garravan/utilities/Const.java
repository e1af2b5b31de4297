/*
 * Holds the shared debug switch that gates every Utilities log call, plus the default log tag.
 */
package com.garravan.utilities;

public class Const {

	/* ************ *
	* * 全域變數 * *
	* ************ */
	public static boolean DEBUG = true;

	/* ********** *
	* * 基本常數 * *
	* ********** */
	public final static String PACKAGETAG = "Garravan Application";

}
