package com.selladex.document.signing.gateway.exception;

/**
 * Thrown by CscApi when the CSC service answers with an error; the message is its error JSON.
 */
public class CscApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public CscApiException (String message) {
		super(message);
	}
}
