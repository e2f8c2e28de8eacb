// Stand-in for xUtils 2 (com.lidroid.xutils): the error handed to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private int exceptionCode;

	/** The request failed before a status came back (no connection, timeout, I/O error). */
	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	/** The server answered with a status other than 2xx. */
	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	/** The HTTP status of a refused request; 0 when none came back. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
