package com.vd.communication.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An error answer of the server, its type names the exception it stands for.
 */
@XmlRootElement
public class Error {

	/**
	 * ErrorUtils matches this exactly. Any other value becomes a JenerateITException.
	 */
	public String type;
	public String message;
}
