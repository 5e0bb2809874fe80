package com.vd.communication.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks the server to transform one target.
 */
@XmlRootElement
public class TransformationRequest {
}
