package com.syratec.ual;

/**
 * Checked exception for a configuration or cache document that does not have the expected form.
 */
public class InvalidDocumentException extends Exception {
	private static final long serialVersionUID = 5180318427652961305L;
	public InvalidDocumentException() {
		super();
	}

	public InvalidDocumentException(String msg) {
		super(msg);
	}

	/**
	 * Wraps a parse or URL error, so callers catch a single checked type.
	 */
	public InvalidDocumentException(Throwable cause) {
		super(cause);
	}
}
