package com.vd.communication.exception;

import java.net.URI;

/**
 * The base of the errors the cloud server answers with.
 */
public class VirtualDeveloperException extends RuntimeException {

	/**
	 * Always null when built with a cause, since only the other constructor takes a location.
	 */
	private final URI location;

	public VirtualDeveloperException(String message, Throwable cause) {
		super(message, cause);
		this.location = null;
	}

	public VirtualDeveloperException(String message, URI location) {
		super(message);
		this.location = location;
	}

	/**
	 * @return the location of the resource the error is about, relative to the server's base URI, or <code>null</code>
	 */
	public URI getLocation() {
		return location;
	}
}
