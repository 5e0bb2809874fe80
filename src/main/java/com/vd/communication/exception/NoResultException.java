package com.vd.communication.exception;

import java.net.URI;

/**
 * Thrown when a search on the server returns no result.
 */
public class NoResultException extends VirtualDeveloperException {

	/**
	 * Made by ErrorUtils from an error of type NoResult.
	 */
	public NoResultException(String message, URI location) {
		super(message, location);
	}
}
