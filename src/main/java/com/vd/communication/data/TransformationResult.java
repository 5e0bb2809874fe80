package com.vd.communication.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The outcome of a transformation: the target and its status, <code>created</code> or <code>modified</code>.
 */
@XmlRootElement
public class TransformationResult {

	public String target;
	/**
	 * An unchanged target gives no result but a NotModifiedException.
	 */
	public String status;
}
