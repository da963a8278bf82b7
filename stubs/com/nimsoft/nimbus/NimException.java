package com.nimsoft.nimbus;

/**
 * Stand-in for the Nimsoft SDK's NimException: an error with a bus error code.
 */
public class NimException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public NimException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
