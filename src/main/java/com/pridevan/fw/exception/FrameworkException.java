package com.pridevan.fw.exception;

/**
 * This kind of exception is thrown by the framework.
 */
@SuppressWarnings("serial")
public class FrameworkException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it; raised for misuse such as a null created view or
	 * a missing layout id.
	 */
	public FrameworkException() {
		super();
	}

	public FrameworkException(String detailMessage) {
		super(detailMessage);
	}	
}
