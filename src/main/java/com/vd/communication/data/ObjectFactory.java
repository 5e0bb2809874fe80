/*
 * Gives JAXB one creation method per root document, so a context built from this class, as the
 * stub server does, knows all five document types, Error included.
 */
package com.vd.communication.data;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The registry of the XML documents exchanged with the cloud server.
 */
@XmlRegistry
public class ObjectFactory {

	public ProjectList createProjectList() {
		return new ProjectList();
	}

	public LoadResultList createLoadResultList() {
		return new LoadResultList();
	}

	public TransformationRequest createTransformationRequest() {
		return new TransformationRequest();
	}

	public TransformationResult createTransformationResult() {
		return new TransformationResult();
	}

	public Error createError() {
		return new Error();
	}
}
