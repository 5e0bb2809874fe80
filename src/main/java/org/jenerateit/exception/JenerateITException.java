/*
 * Unchecked exception carrying only a message, with no cause or location.
 */
package org.jenerateit.exception;

/**
 * A generator error.
 */
public class JenerateITException extends RuntimeException {

	public JenerateITException(String message) {
		super(message);
	}
}
