/*
 * Holds build identification constants and joins the main ones into a readable report.
 */
package com.syratec.ual;

public class Version {

	public static final String VERSION_ID = "1.4111.0";
	public static final String BUILD_ID = "09092022-dh01" + "_" + "nn" + "-" + VERSION_ID;
	public static final String BUILD_COPYRIGHT = "Copyright (c) 2001-2022 Five9 Inc. All Rights Reserved.";
	public static final String BUILD_DSTAMP = "20220909";
	public static final String BUILD_TSTAMP = "1747";
	public static final String BUILD_TODAY = "September 9 2022";
	public static final String BUILD_LAUNCHER = "1.4111.0";

	/**
	 * Every entry starts with a newline, so the text begins with "\n" and has no trailing newline.
	 * Only the version, launcher, build id and date are included.
	 */
	public static String getVersion() {
		StringBuilder ver = new StringBuilder();
		ver.append("\nVCC Version: ").append(VERSION_ID);
		ver.append("\nUI Application Launcher: ").append(BUILD_LAUNCHER);
		ver.append("\nBuild: ").append(BUILD_ID);
		ver.append("\nDate: ").append(BUILD_TODAY);
		return ver.toString();
	}
}
