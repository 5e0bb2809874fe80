/*
 * Tests CloudConnector against an in-memory stub server that is started on a free port before each
 * test and stopped after it, so no state carries over. Most tests first start a transaction on
 * project 1 and load a two-target model with generator 7. The assertions fix which answers become
 * typed exceptions and which arrive as the cause of a VirtualDeveloperException.
 */
package com.vd.cc.client.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.vd.cc.stub.CloudServerStub;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.NoResultException;
import com.vd.communication.exception.NotModifiedException;
import com.vd.communication.exception.VirtualDeveloperException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.net.ssl.SSLException;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.jenerateit.exception.JenerateITException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloudConnectorTest {

	private static final URI TARGET = URI.create("src/A.java");

	private HttpServer server;
	private CloudConnector connector;

	@Before
	public void startServer() throws Exception {
		server = CloudServerStub.start(0, "alice", "secret", "1=Shop", "2=Blog");
		connector = connect("secret");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private CloudConnector connect(String password) throws Exception {
		return connect(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"), password);
	}

	private static CloudConnector connect(URI base, String password) throws Exception {
		return new CloudConnector(base, 5000, 5000, new UsernamePasswordCredentials("alice", password));
	}

	private static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	private LoadResultList startAndLoad() {
		connector.startTransaction(1L);
		// Two targets: src/A.java with content class A {}, and README with read me.
		return connector.load(1L, 7L, text("src/A.java=class A {}\nREADME=read me\n"));
	}

	/** asserts that loading is refused with a text answer of the server */
	private void assertLoadFails(String model) {
		// The stub answers in plain text here, with 409 without a transaction and 400 for an empty
		// model. The test expects this as a JenerateITException cause.
		try {
			connector.load(1L, 7L, text(model));
			fail("load should fail");
		} catch (VirtualDeveloperException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof JenerateITException);
		}
	}

	@Test
	public void getProjects() throws Exception {
		ProjectList projects = connector.getProjects();
		assertEquals(2, projects.project.size());
		assertEquals(Long.valueOf(2), projects.project.get(1).id);
		assertEquals("Blog", projects.project.get(1).name);
		// Only constructs a connector on a URI without a port; nothing is sent, so the test passes
		// if construction does not throw.
		connect(URI.create("http://127.0.0.1/"), "secret");
		try {
			// A TLS handshake with a plain HTTP server fails, and the test expects an SSLException
			// cause.
			connect(URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/"), "secret").getProjects();
			fail("https should not be answered by a plain HTTP server");
		} catch (VirtualDeveloperException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof SSLException);
		}
	}

	@Test
	public void startTransaction() {
		// Before any transaction the stub refuses the load.
		assertLoadFails("a=b");
		assertEquals(2, startAndLoad().loadResult.size());
	}

	@Test
	public void load() {
		LoadResultList targets = startAndLoad();
		// The stub sorts targets by key, and 'R' comes before 's'.
		assertEquals("README", targets.loadResult.get(0).target);
		assertEquals("src/A.java", targets.loadResult.get(1).target);
	}

	@Test
	public void transform() {
		startAndLoad();
		// A null old content gives created, other text gives modified, and text equal to the
		// loaded content gives the stub's 304.
		assertEquals("created", connector.transform(1L, 7L, TARGET, new TransformationRequest(), null).status);
		assertEquals("modified", connector.transform(1L, 7L, TARGET, new TransformationRequest(), text("old")).status);
		try {
			connector.transform(1L, 7L, TARGET, new TransformationRequest(), text("class A {}"));
			fail("an unchanged target should not be transformed");
		} catch (NotModifiedException e) {
			// The stub sends an absolute Location, but the test requires it relative to the base
			// URI.
			assertEquals(URI.create("project/1/7/src/A.java"), e.getLocation());
		}
	}

	@Test
	public void getTargetContent() throws Exception {
		startAndLoad();
		// Without this transform the stub has nothing generated and answers DataNotAvailable.
		connector.transform(1L, 7L, TARGET, new TransformationRequest(), null);
		try (Scanner content = new Scanner(connector.getTargetContent(1L, 7L, TARGET), "UTF-8")) {
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// stream.
			assertEquals("class A {}", content.useDelimiter("\\A").next());
		}
	}

	@Test
	public void reset() {
		connector.startTransaction(1L);
		// reset must drop the transaction, so the load below is refused.
		connector.reset();
		assertLoadFails("a=b");
	}

	@Test
	public void wrongPasswordIsAnUnknownStatus() throws Exception {
		try {
			// The stub's 401 text answer must surface as a JenerateITException itself, with the
			// status in its message.
			connect("wrong").reset();
			fail("a wrong password should be refused");
		} catch (JenerateITException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'401'"));
		}
	}

	@Test
	public void errorDocumentsBecomeTypedExceptions() {
		try {
			// Unknown project 9 gets a NoResult error document, which the test expects as a
			// wrapped cause.
			connector.startTransaction(9L);
			fail("an unknown project should be refused");
		} catch (VirtualDeveloperException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof NoResultException);
		}
		startAndLoad();
		try {
			// Unlike that case, transform's DataNotAvailable is thrown directly and carries the
			// stub's message.
			connector.transform(1L, 7L, URI.create("missing.txt"), new TransformationRequest(), null);
			fail("an unknown target should be refused");
		} catch (DataNotAvailableException e) {
			assertEquals("no target missing.txt in the loaded model", e.getMessage());
		}
	}

	@Test
	public void textAnswerBecomesJenerateITException() {
		connector.startTransaction(1L);
		// An empty model gets a plain-text 400 from the stub.
		assertLoadFails("");
	}
}
