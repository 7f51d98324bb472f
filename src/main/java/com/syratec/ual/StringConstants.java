/*
 * Holds the user-facing status and error texts and the markers used to spot JVM failures in an
 * error stream. The TEXT_ entries containing %s are templates for formatText.
 */
package com.syratec.ual;

public class StringConstants {
	// Expressions to check errors in err-stream.
	public static final String ERROR_MESSAGE_PREFIX = "Exception in thread";
	/**
	 * An uncaught NoClassDefFoundError names this class in its output. The next marker is the line
	 * the JVM prints when it cannot start.
	 */
	public static final String ERROR_CLASS_NOT_FOUND = "java.lang.NoClassDefFoundError";
	public static final String ERROR_INITIAL_VM = "Error occurred during initialization of VM";

	// Error messages.
	public static final String MSG_INSTALL_INTERRUPTED = "Extension installation was interrupted.";
	public static final String MSG_INSTALL_CANCELED = "Extension installation was canceled.";

	public static final String MSG_DOWNLOAD_INTERRUPTED = "Downloading was interrupted.";
	public static final String MSG_ERROR_CONFIG_URL = "Configuration's url is incorrect.";
	/**
	 * Joined from two literals into one message, with a single space between the sentences.
	 */
	public static final String MSG_ERROR_INVALID_USERNAME = "User is invalid. "
			+ "Please login again using web page and start the application.";

	public static final String MSG_ERROR_GET_CONFIG = "Couldn't download a configuration file from Web.";
	public static final String MSG_ERROR_PARSE_CONFIG = "Couldn't parse configurations from XML file.";
	public static final String MSG_ERROR_COULD_NOT_START = "Couldn't start the application.";

	public static final String MSG_ERROR_MAIN_CLASS_EMPTY = "Main class isn't defined.";
	public static final String MSG_ERROR_EXTENSION_PATH_EMPTY = "Couldn't find resource for the extension.";
	public static final String MSG_ERROR_EXTENSION_MAIN_CLASS_EMPTY = "Extension's main-class isn't defined.";
 
    public static final String MSG_ERROR_UAL_MAIN_CLASS_EMPTY = "UAL's main-class isn't defined.";    			
	public static final String MSG_ERROR_CONFIG_INCORRECT = "Configuration has incorrect format.";
	public static final String MSG_ERROR_CACHE_INCORRECT = "Cache is invalid.";
	/**
	 * Saving and deleting resources show the same text.
	 */
	public static final String MSG_ERROR_SAVE_RESOURCE = "Please close all Five9 applications and try again.";
	public static final String MSG_ERROR_DELETE_RESOURCE = "Please close all Five9 applications and try again.";
	public static final String MSG_ERROR_SAVE_CACHE = "Couldn't save the cache file into the disk.";
	public static final String MSG_ERROR_GET_XML_BUILDER = "Couldn't create XML builder.";
	public static final String MSG_ERROR_INSTALL_EXTENSION = "Couldn't install extension";
	public static final String MSG_ERROR_GET_LOCK = "Couldn't lock a file.";
	/**
	 * Starts with a space so it reads correctly when appended to a name: "x.jar" plus this gives
	 * "x.jar has an illegal signature."
	 */
	public static final String MSG_ERROR_WRONG_SIGN = " has an illegal signature.";

	public static final String TEXT_DELETE_RESOURCES = "Delete old resources ...";
	public static final String TEXT_START_APPLICATION = "Starting application...";
	public static final String TEXT_CHECK_CACHE = "Checking cached resources...";
	/**
	 * The %s takes a name through formatText: formatText(TEXT_DOWNLOADING_FAILED, "x.jar") gives
	 * "Downloading of x.jar failed."
	 */
	public static final String TEXT_DOWNLOADING_FAILED = "Downloading of %s failed.";
	public static final String TEXT_BEING_DOWNLOADED = "%s is being downloaded";
	public static final String TEXT_BEING_SAVED = "%s is being saved";
	public static final String TEXT_READING_CONFIG = "Reading configuration, Please wait ...";
	public static final String TEXT_RESOURCES_DOWNLOADED = "All resouces have been downloaded";
	public static final String TEXT_DOWNLOADING = "Downloading...";

	/**
	 * Delegates to String.format. Extra arguments are ignored, too few throw
	 * MissingFormatArgumentException, and text without specifiers comes back unchanged.
	 */
	public static final String formatText(String msg, Object... args) {
		return String.format(msg, args);
	}

}
