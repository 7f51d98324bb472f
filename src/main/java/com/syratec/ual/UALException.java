/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package com.syratec.ual;

public class UALException extends Exception {
	private static final long serialVersionUID = -3842366104607447511L;
	public UALException(String msg) {
		super(msg);
	}
	
	public UALException(String msg, Exception cause) {
		super(msg, cause);
	}
}
