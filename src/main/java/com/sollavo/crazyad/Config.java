/*
 * Settings kept as public static, non-final fields, so other code may reassign them at run time;
 * mode starts as publish.
 */
package com.sollavo.crazyad;

/**
 * Build flavour and server settings.
 */
public class Config {

	public enum Mode {
		publish, debug
	}

	public static Mode mode = Mode.publish;

	/** XMPP server, also serving chat files on port 8080; -Dcrazyad.im.host points it elsewhere. */
	public static String IM_HOST = System.getProperty("crazyad.im.host", "203.0.113.10");

	/** Server-relative file paths (avatars, pictures) are joined to this base URL. */
	public static String FILE_SERVER = "http://app.vendor.example/";
}
