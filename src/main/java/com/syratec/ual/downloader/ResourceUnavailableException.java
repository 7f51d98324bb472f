package com.syratec.ual.downloader;

import com.syratec.ual.UALException;
import com.syratec.ual.cache.Resource;

/**
 * Signals that the resource is not available (server or network problem, not
 * found, etc).
 */
public class ResourceUnavailableException extends UALException {

	/**
	 * Constructor.
	 * @param res that is not available
	 */
	public ResourceUnavailableException(Resource res) {
		super(description(res));
	}

	/**
	 * Constructor.
	 * @param res that is not available
	 * @param cause that caused error
	 */
	public ResourceUnavailableException(Resource res, Exception cause) {
		super(description(res), cause);
	}

	private static String description(Resource res) {
		// Both constructors build the message from the resource URL alone.
		return "Resource is unavailable: " + res.getURL();
	}
}
