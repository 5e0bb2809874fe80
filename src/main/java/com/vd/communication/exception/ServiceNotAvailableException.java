package com.vd.communication.exception;

import java.net.URI;

/**
 * Thrown when the service is disabled.
 */
public class ServiceNotAvailableException extends VirtualDeveloperException {

	/**
	 * Made by ErrorUtils from an error of type ServiceNotAvailable.
	 */
	public ServiceNotAvailableException(String message, URI location) {
		super(message, location);
	}
}
