package com.garbevan.api.networklmpl.http;

/**
 * A failed HTTP request: a transport error (status 0) or a non-2xx answer, whose body is kept.
 */
public class HttpFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * These stay 0 and null when the exception is built from a transport cause.
	 */
	public int status;
	public String body;

	public HttpFailureException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public HttpFailureException(int status, String body) {
		super("HTTP status " + status);
		this.status = status;
		this.body = body;
	}
}
