/*
 * Stand-in for the Virtual Developer cloud server, which can't be had here: a plain HTTP server on 127.0.0.1
 * that keeps its state in memory and answers CloudConnector's requests. It generates nothing: a loaded model
 * is read as properties, each key a target path and its value that target's generated content.
 * Arguments: port (0 takes a free one), user, password, then the projects as id=name.
 */
package com.vd.cc.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vd.communication.data.Error;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ObjectFactory;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class CloudServerStub implements HttpHandler {

	private final JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
	private final String authorization;
	private final ProjectList projects = new ProjectList();
	private final Set<Long> transactions = new HashSet<Long>();
	/** loaded and generated content, by path below project/: id/generator/target */
	private final Map<String, String> models = new HashMap<String, String>();
	private final Map<String, String> generated = new HashMap<String, String>();

	private CloudServerStub(String user, String password, String... projects) throws JAXBException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		for (String project : projects) {
			ProjectList.Project p = new ProjectList.Project();
			p.id = Long.valueOf(project.substring(0, project.indexOf('=')));
			p.name = project.substring(project.indexOf('=') + 1);
			this.projects.project.add(p);
		}
	}

	public static HttpServer start(int port, String user, String password, String... projects) throws IOException, JAXBException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new CloudServerStub(user, password, projects));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Cloud server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				text(exchange, 401, "wrong user or password");
				return;
			}
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath().substring("/project/".length());
			String[] parts = path.split("/", 3);
			if (parts.length == 1 && method.equals("GET")) {
				xml(exchange, 200, projects);
			} else if (parts.length == 1 && method.equals("DELETE")) {
				transactions.clear();
				models.clear();
				generated.clear();
				send(exchange, 200, null, new byte[0]);
			} else if (parts.length == 2 && method.equals("POST")) {
				startTransaction(exchange, Long.valueOf(parts[0]));
			} else if (parts.length == 3 && parts[2].isEmpty() && method.equals("PUT")) {
				load(exchange, Long.valueOf(parts[0]), path);
			} else if (parts.length == 3 && method.equals("PUT")) {
				transform(exchange, path, parts[2]);
			} else if (parts.length == 3 && method.equals("GET") && generated.containsKey(path)) {
				send(exchange, 200, "application/octet-stream", generated.get(path).getBytes(StandardCharsets.UTF_8));
			} else if (parts.length == 3 && method.equals("GET")) {
				xml(exchange, 400, error("DataNotAvailable", "not generated yet: " + parts[2]));
			} else {
				text(exchange, 404, "not found: " + method + " " + path);
			}
		} catch (Exception e) {
			text(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	private void startTransaction(HttpExchange exchange, Long id) throws Exception {
		for (ProjectList.Project p : projects.project) {
			if (p.id.equals(id)) {
				transactions.add(id);
				models.keySet().removeIf(k -> k.startsWith(id + "/"));
				generated.keySet().removeIf(k -> k.startsWith(id + "/"));
				send(exchange, 200, null, new byte[0]);
				return;
			}
		}
		xml(exchange, 400, error("NoResult", "no project " + id));
	}

	private void load(HttpExchange exchange, Long id, String path) throws Exception {
		Properties model = new Properties();
		model.load(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		if (!transactions.contains(id)) {
			text(exchange, 409, "no transaction for project " + id);
		} else if (model.isEmpty()) {
			text(exchange, 400, "the model is empty");
		} else {
			LoadResultList result = new LoadResultList();
			for (String target : new TreeSet<String>(model.stringPropertyNames())) {
				models.put(path + target, model.getProperty(target));
				LoadResultList.LoadResult r = new LoadResultList.LoadResult();
				r.target = target;
				result.loadResult.add(r);
			}
			xml(exchange, 200, result);
		}
	}

	private void transform(final HttpExchange exchange, String path, String target) throws Exception {
		String oldContent = null;
		for (FileItem item : new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext() {
			public String getCharacterEncoding() {
				return null;
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return -1;
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		})) {
			if (item.getFieldName().equals("content")) {
				oldContent = item.getString("UTF-8");
			}
		}
		String content = models.get(path);
		if (content == null) {
			xml(exchange, 400, error("DataNotAvailable", "no target " + target + " in the loaded model"));
		} else if (content.equals(oldContent)) {
			exchange.getResponseHeaders().set("Location",
					"http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath());
			send(exchange, 304, null, new byte[0]);
		} else {
			generated.put(path, content);
			TransformationResult result = new TransformationResult();
			result.target = target;
			result.status = oldContent == null ? "created" : "modified";
			xml(exchange, 200, result);
		}
	}

	private static Error error(String type, String message) {
		Error error = new Error();
		error.type = type;
		error.message = message;
		return error;
	}

	private void xml(HttpExchange exchange, int status, Object document) throws IOException, JAXBException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		context.createMarshaller().marshal(document, out);
		send(exchange, status, "application/xml", out.toByteArray());
	}

	private static void text(HttpExchange exchange, int status, String message) throws IOException {
		send(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
