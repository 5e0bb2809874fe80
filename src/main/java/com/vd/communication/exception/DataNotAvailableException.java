package com.vd.communication.exception;

import java.net.URI;

/**
 * Thrown when the requested data is not available on the server.
 */
public class DataNotAvailableException extends VirtualDeveloperException {

	/**
	 * Made by ErrorUtils from an error of type DataNotAvailable.
	 */
	public DataNotAvailableException(String message, URI location) {
		super(message, location);
	}
}
