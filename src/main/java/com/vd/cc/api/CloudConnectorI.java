/*
 * Declares the client calls to the cloud server. The example and tests call startTransaction, then
 * load, then transform and getTargetContent for each target, and reset last.
 */
package com.vd.cc.api;

import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.VirtualDeveloperException;

import java.io.InputStream;
import java.net.URI;

/**
 * The jobs a client can ask of the Virtual Developer cloud server.
 */
public interface CloudConnectorI {

	ProjectList getProjects();

	void startTransaction(Long projectId);

	LoadResultList load(Long projectId, Long generatorId, InputStream model);

	/**
	 * oldContent is the target's present text or null; the tests expect equal text to give a
	 * NotModifiedException.
	 */
	TransformationResult transform(Long projectId, Long generatorId, URI target, TransformationRequest request,
			InputStream oldContent);

	InputStream getTargetContent(Long projectId, Long generatorId, URI target) throws VirtualDeveloperException;

	void reset() throws VirtualDeveloperException;
}
