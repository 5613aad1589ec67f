package com.selladex.document.signing.gateway.exception;

/**
 * Thrown by PdfSignature for faults in what the caller sent: no PDF, a page outside the document,
 * a hand signature that is no image.
 */
public class PdfException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdfException (String message) {
		super(message);
	}
}
