package com.vd.communication.util;

import com.vd.communication.data.Error;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.NoResultException;
import com.vd.communication.exception.ServiceNotAvailableException;

import java.net.URI;

import org.jenerateit.exception.JenerateITException;

public final class ErrorUtils {

	private ErrorUtils() {
	}

	/**
	 * Turns an error answer of the server into the exception its type names.
	 *
	 * @param error the error answer
	 * @param location the location of the resource the error is about, may be <code>null</code>
	 * @return the exception, a {@link JenerateITException} for an unknown type
	 */
	public static RuntimeException getException(Error error, URI location) {
		// error must not be null. Types match by exact, case-sensitive name, and a null type falls
		// through to the end.
		if ("DataNotAvailable".equals(error.type)) {
			return new DataNotAvailableException(error.message, location);
		} else if ("NoResult".equals(error.type)) {
			return new NoResultException(error.message, location);
		} else if ("ServiceNotAvailable".equals(error.type)) {
			return new ServiceNotAvailableException(error.message, location);
		}
		// The location is dropped here, since JenerateITException takes only a message. The
		// exception is returned, not thrown, so the caller must throw it.
		return new JenerateITException(error.message);
	}
}
