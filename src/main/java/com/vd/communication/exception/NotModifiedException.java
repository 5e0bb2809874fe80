package com.vd.communication.exception;

import java.net.URI;

/**
 * Thrown when a target is unchanged.
 */
public class NotModifiedException extends VirtualDeveloperException {

	/**
	 * ErrorUtils never makes this. Its location names the unchanged target.
	 */
	public NotModifiedException(String message, URI location) {
		super(message, location);
	}
}
