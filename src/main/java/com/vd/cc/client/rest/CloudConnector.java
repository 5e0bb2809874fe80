/*
 * Client for a REST service that lists projects, opens a transaction on a project, loads a model
 * stream into a generator, requests transformations of single targets and fetches their content,
 * and resets all projects. The constructor builds one pooled, thread-safe HTTP client bound to the
 * scheme, host and port of the base URI, with preemptive basic authentication and one JAXB context
 * that every method reuses. Each public method resolves a path under the base URI, sends the
 * request through execute, unmarshals XML on HTTP 200, and otherwise passes the response to
 * handleResponseError. handleResponseError maps the status and body to exceptions, using getFault
 * for XML or plain-text error bodies.
 */
package com.vd.cc.client.rest;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ObjectFactory;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.NoResultException;
import com.vd.communication.exception.NotModifiedException;
import com.vd.communication.exception.ServiceNotAvailableException;
import com.vd.communication.exception.VirtualDeveloperException;
import com.vd.communication.util.ErrorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jenerateit.exception.JenerateITException;
import org.jenerateit.util.StringTools;

/**
 * Implements CloudConnectorI over Apache HttpClient 4 and JAXB; the fields are set once in the
 * constructor, and the client and JAXB context are shared by every call.
 */
public class CloudConnector implements CloudConnectorI {
	
    /**
     * Pooled client built on ThreadSafeClientConnManager, so one instance can serve concurrent
     * calls; each pooled connection must be released by consuming its response entity.
     */
    private final DefaultHttpClient httpClient;
    /**
     * Holds a BasicScheme for the target host; execute puts it into every request context so
     * credentials are sent on the first request instead of after a 401 challenge.
     */
    protected final AuthCache authenticationCache;
    protected final URI baseUri;
    /**
     * Built from the package of ObjectFactory, so it can marshal and unmarshal every generated
     * type used here, including Error.
     */
    private final JAXBContext context;

	public CloudConnector(URI baseUri, int connectTimeout, int readTimeout, Credentials credentials) throws IOException {
        // When the base URI has no explicit port, getPort() is -1, and that -1 is carried into
        // both the HttpHost and the AuthScope below.
        final HttpHost targetHost = new HttpHost(baseUri.getHost(), baseUri.getPort(), baseUri.getScheme());

        // Only the base URI's own scheme is registered, with its default port 443 or 80; any
        // request to a URI with a different scheme has no registered socket factory.
        final boolean secure = "https".equals(targetHost.getSchemeName());
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(targetHost.getSchemeName(),
                secure ? 443 : 80,
                secure ? SSLSocketFactory.getSocketFactory() : PlainSocketFactory.getSocketFactory()));

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(schemeRegistry);
        HttpParams params = new BasicHttpParams();
        // Both timeouts are in milliseconds; per HttpClient, zero means wait without limit.
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout);
        httpClient = new DefaultHttpClient(connectionManager, params);
        // The AuthScope matches the base host and port for any realm, so these credentials are
        // offered for every request this client sends to that host.
        httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(targetHost.getHostName(), targetHost.getPort(), AuthScope.ANY_REALM),
                credentials);

        authenticationCache = new BasicAuthCache();
        BasicScheme basicAuth = new BasicScheme();
        authenticationCache.put(targetHost, basicAuth);

        this.baseUri = baseUri;

        try {
            // JAXBException is turned into an IOException so the constructor exposes only the one
            // checked exception it declares.
            context = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new IOException("Error while create JAXB context", e);
        }
    }

	public ProjectList getProjects() {
		
		URI path = baseUri.resolve("project/");
		HttpGet get = new HttpGet(path);
        get.setHeader("Accept", "application/xml");

        try {
            // get has already called handleResponseError for any status other than 200, so the
            // switch below runs only for 200 responses.
            HttpResponse resp = get(get);
            try {
                switch (resp.getStatusLine().getStatusCode()) {
                    case HttpURLConnection.HTTP_OK: {
                        Unmarshaller unmarshaller = context.createUnmarshaller();
                        Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
                        // A 200 body that unmarshals to some type other than ProjectList falls out
                        // of the switch into handleResponseError, whose default branch throws a
                        // JenerateITException.
                        if (ProjectList.class.isInstance(o)) {
                            return ProjectList.class.cast(o);
                        }
                    }
                }
                handleResponseError(resp);
                return null;//should not be reached!
            } finally {
                // Consuming the entity in finally returns the pooled connection whether the method
                // returns or throws.
                EntityUtils.consume(resp.getEntity());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new VirtualDeveloperException("IO Error", e);
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new VirtualDeveloperException("Error in data processing", e);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new VirtualDeveloperException("Generator error", t);
        }
	}

	public void startTransaction(Long projectId) {
		 // For projectId 5 the POST goes to base + "project/5/"; a null projectId throws
		 // NullPointerException here, before any request is sent.
		 URI path = baseUri.resolve("project/" + projectId.toString() + "/");
	        HttpPost post = new HttpPost(path);

	        try {
	            HttpResponse resp = execute(post);
	            try {
	            	switch (resp.getStatusLine().getStatusCode()) {
	            		case HttpURLConnection.HTTP_OK: {
	            			// Only 200 counts as success; any other status, including other 2xx
	            			// codes, goes to handleResponseError.
	            			break;
	            		}
	            		default: {
	            			handleResponseError(resp);
	            		}
	            	}
	            } finally {
	                EntityUtils.consume(resp.getEntity());
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw new VirtualDeveloperException("IO Error", e);
	        } catch (Throwable t) {
	            t.printStackTrace();
	            throw new VirtualDeveloperException("Generator error", t);
	        }		
	}

	public LoadResultList load(Long projectId, Long generatorId, InputStream model) {
		// For project 5 and generator 7 the PUT goes to base + "project/5/7/".
		URI path = baseUri.resolve("project/" + projectId.toString() + "/" + generatorId.toString() + "/");
		HttpPut put = new HttpPut(path);
        put.setHeader("Accept", "application/xml");
        // Length -1 marks the stream length as unknown, so HttpClient sends the body with chunked
        // transfer encoding and reads the stream only while the request executes; the caller keeps
        // ownership of model.
        put.setEntity(new InputStreamEntity(model, -1L));

        try {
            HttpResponse resp = execute(put);
            try {
                switch (resp.getStatusLine().getStatusCode()) {
	                case HttpURLConnection.HTTP_OK: {
	                    Unmarshaller unmarshaller = context.createUnmarshaller();
	                    Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
	                    if (LoadResultList.class.isInstance(o)) {
	                        return LoadResultList.class.cast(o);
	                    }
	                }
                }
                // Reached for any status other than 200 and for a 200 body that is not a
                // LoadResultList.
                handleResponseError(resp);
                return null;//should not be reached!
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new VirtualDeveloperException("IO Error", e);
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new VirtualDeveloperException("Error in data processing", e);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new VirtualDeveloperException("Generator error", t);
        }	}

	/**
     * Gets an HTTP header with the given name from the headers collection.
     * <p>If more than one header with the given name exists, the value of the first one is returned.</p>
     * @param headers The collection of HTTP headers to be examined, <code>null</code> or an empty array is
     * treated as no header
     * @param name the name of the HTTP header to be found, if the <code>name</code> value is empty an
     * IllegalArgumentException will be thrown
     * @return the value of the found HTTPHeader or <code>null</code> if this header has not been found
     */
    private static String getSingleHeader(Header[] headers, String name) {
        // StringTools.isText decides validity; a name that fails it throws before the headers are
        // examined.
        if (!StringTools.isText(name)) {
            throw new IllegalArgumentException("Can not find an HTTP header with an invalid name");
        }
        if (headers == null || headers.length == 0) {
            return null;
        }
        for (Header header : headers) {
            // Header names are compared ignoring case, so "Location" and "location" both match,
            // and the first match wins.
            if (header.getName().compareToIgnoreCase(name) == 0) {
                return header.getValue();
            }
        }
        return null;
    }

    protected static URI getLocation(Header[] headers) {
        // Looks up the Location header that the server may send with an error or not-modified
        // response.
        String header = getSingleHeader(headers, "location");
        if (header != null) {
            try {
                // The header text becomes a URI without resolution, so a relative Location stays
                // relative.
                return new URI(header);
            } catch (URISyntaxException e) {
                throw new RuntimeException("Error while convert the location header into an URI", e);
            }
        }
        return null;
    }

    /**
     * send an HTTP request using the preemptive basic authentication cache
     *
     * @param request the request which should be send
     * @return the server response
     * @throws java.io.IOException                                    if an communication error occurs
     */
    protected HttpResponse execute(HttpRequestBase request) throws ClientProtocolException, IOException {
        // A fresh context per request keeps per-request state apart while still sharing the one
        // auth cache across calls.
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.AUTH_CACHE, authenticationCache);
        return httpClient.execute(request, context);
    }

    private HttpResponse get(HttpGet get) throws IOException {
        HttpResponse resp = execute(get);
        // Non-200 responses are turned into exceptions here, so callers of get only ever receive a
        // 200 response.
        int sc = resp.getStatusLine().getStatusCode();
        if (sc != HttpURLConnection.HTTP_OK) {
            handleResponseError(resp);
        }
        return resp;
    }

    /**
     * handle error response status, throws an exception correspondent to the return codes
     *
     * @param resp the error response
     * @throws com.vd.communication.exception.NotModifiedException
     *                                                              if the status is "not modified"
     * @throws NullPointerException                                 if the resp is null
     * @throws IllegalArgumentException
     *                                                              if the content type of the error response is unknown
     * @throws com.vd.communication.exception.NoResultException
     *                                                              if the search not return any result
     * @throws com.vd.communication.exception.ServiceNotAvailableException
     *                                                              if the service is disabled
     */
    protected void handleResponseError(HttpResponse resp)
            throws NotModifiedException, IllegalArgumentException, DataNotAvailableException, NoResultException,
            ServiceNotAvailableException, JenerateITException {
        int sc = resp.getStatusLine().getStatusCode();
        try {
            URI location = getLocation(resp.getAllHeaders());
            location = location != null ? baseUri.relativize(location) : null;

            // Every branch throws, so this method never returns normally; callers put a return
            // null after it only to satisfy the compiler.
            switch (sc) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_CONFLICT:
                case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                    // 400, 409 and 500 carry a structured fault body, and getFault builds the
                    // exception to throw from that body and the relativized location.
                    throw getFault(resp.getEntity(), location);
                }
                case HttpURLConnection.HTTP_NOT_MODIFIED: {
                    throw new NotModifiedException("not modified", location);
                }
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE: {
                    // For 406 and for unmapped statuses, the body is read as text into the
                    // exception message.
                    throw new JenerateITException("The server request was rejected: " + EntityUtils.toString(resp.getEntity()));
                }
                default: {
                    throw new JenerateITException("Unknonw HTTP status code '" + sc + "' " + EntityUtils.toString(resp.getEntity()));
                }
            }
        } catch (ParseException e) {
            // Parse and IO failures while reading the error body replace the status-based
            // exception with a RuntimeException.
            throw new RuntimeException("HTTP parser error while handle error status", e);
        } catch (IOException e) {
            throw new RuntimeException("IO error while handle error status", e);
        }
    }

    /**
     * Overload for faults that have no location.
     */
    private RuntimeException getFault(HttpEntity entity) throws IOException {
        return getFault(entity, null);
    }

    private RuntimeException getFault(HttpEntity entity, URI location) throws IOException {
        // The null and missing content-type checks throw directly instead of returning, so the
        // caller receives these exceptions in place of a server fault.
        if (entity == null) {
            throw new NullPointerException("The content of the server response is null");
        }
        if (entity.getContentType() == null) {
            throw new IllegalArgumentException("bad answer, could not determinde the content type");
        }
        // The content type must equal "application/xml" ignoring case as a whole string; a value
        // with parameters such as "application/xml; charset=UTF-8" does not match and reaches the
        // final IllegalArgumentException.
        if ("application/xml".compareToIgnoreCase(entity.getContentType().getValue()) == 0) {
            try {
                Unmarshaller unmarshaller = context.createUnmarshaller();
                Object o = unmarshaller.unmarshal(entity.getContent());
                // An XML body that is not an Error does not return here and falls through to the
                // IllegalArgumentException at the end.
                if (com.vd.communication.data.Error.class.isInstance(o)) {
                    com.vd.communication.data.Error error = com.vd.communication.data.Error.class.cast(o);
                    // ErrorUtils turns the server's Error and the location into a runtime
                    // exception.
                    return ErrorUtils.getException(error, location);
                }

            } catch (IllegalStateException e) {
                throw new IOException("Could not create the server fault object", e);
            } catch (JAXBException e) {
                throw new IOException("Could not create the server fault object", e);
            }
        } else if ("text/plain".compareToIgnoreCase(entity.getContentType().getValue()) == 0) {
            // A plain-text body becomes the message of a JenerateITException, returned for the
            // caller to throw.
            return new JenerateITException(EntityUtils.toString(entity));
        }
        throw new IllegalArgumentException("The content type '" + entity.getContentType().getValue() + "' could not be determined");
    }

	public void reset() throws VirtualDeveloperException {
		// DELETE on the project collection, the same URI getProjects reads.
		URI path = baseUri.resolve("project/");
		HttpDelete delete = new HttpDelete(path);
        try {
        	HttpResponse resp;
			resp = execute(delete);
			try {
	        	switch (resp.getStatusLine().getStatusCode()) {
	        		case HttpURLConnection.HTTP_OK: {
	        			break;
	        		}
	        		default: {
	        			// Exceptions from handleResponseError are not caught below, since only
	        			// ClientProtocolException and IOException are handled, so they reach the
	        			// caller unwrapped.
	        			handleResponseError(resp);
	        		}
	        	}
	        } finally {
	            EntityUtils.consume(resp.getEntity());
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);
		} catch (IOException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);
		}
	}

	public TransformationResult transform(Long projectId, Long generatorId, URI target, TransformationRequest request,
			InputStream oldContent) {
		// The second resolve places target under the generator path: target src/A.java with
		// project 5 and generator 7 gives base + "project/5/7/src/A.java", while an absolute
		// target replaces the path entirely.
		URI path = baseUri.resolve("project/" + projectId.toString() + "/" + generatorId.toString() + "/").resolve(target); 
		try {
			//create multiparts
			MultipartEntity entity = new MultipartEntity();
			StringWriter writer = new StringWriter();
			// The request is marshalled into a string in memory, and StringBody below encodes it
			// with the platform default charset.
			context.createMarshaller().marshal(request, writer);
			writer.flush();
			writer.close();
			FormBodyPart part = new FormBodyPart("request", new StringBody(writer.toString(), 
															"application/xml",
															Charset.defaultCharset()));
			entity.addPart(part);
			// The "content" part is added only when old content exists, so a null stream sends a
			// single-part body.
			if (oldContent != null) {
				part = new FormBodyPart("content", new InputStreamBody(oldContent, "file content"));
				entity.addPart(part);
			}
			//put request
			HttpPut put = new HttpPut(path);
			put.setHeader("Accept", "application/xml");
			put.setEntity(entity);
			HttpResponse resp = execute(put);
			try {
	            switch (resp.getStatusLine().getStatusCode()) {
		            case HttpURLConnection.HTTP_OK: {
		                Unmarshaller unmarshaller = context.createUnmarshaller();
		                Object o = unmarshaller.unmarshal(resp.getEntity().getContent());
		                if (TransformationResult.class.isInstance(o)) {
		                    return TransformationResult.class.cast(o);
		                }
		                // A 200 whose body is not a TransformationResult throws here directly
		                // instead of going to handleResponseError.
		                throw new RuntimeException("Conflict with the server");
		            }
	            }
	            handleResponseError(resp);
	            return null; // should not be needed
	        } finally {
	            // The entity is consumed before the result is returned, so the returned object
	            // must not depend on the response stream.
	            EntityUtils.consume(resp.getEntity());
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);
		} catch (IOException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);
		} catch (JAXBException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);		}
	}

	public InputStream getTargetContent(Long projectId, Long generatorId, URI target)
			throws VirtualDeveloperException {
		// The path is built as in transform, but the request asks for raw bytes through the
		// octet-stream Accept header.
		URI path = baseUri.resolve("project/" + projectId.toString() + "/" + generatorId.toString() + "/").resolve(target);
		HttpGet get = new HttpGet(path);
        get.setHeader("Accept", "application/octet-stream");
        HttpResponse resp;
		try {
			resp = execute(get);
			switch (resp.getStatusLine().getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
            	// The entity's stream is returned unconsumed, so the caller owns it and must close
            	// it to release the pooled connection.
            	return resp.getEntity().getContent();
            }
           }
			try {
        	// For non-200 responses the entity is consumed in finally after handleResponseError
        	// throws, so the trailing return null is only there to satisfy the compiler.
        	handleResponseError(resp);
    	} finally {
    		EntityUtils.consume(resp.getEntity());
    	}
            return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);
		} catch (IOException e) {
			e.printStackTrace();
            throw new VirtualDeveloperException("Communication error", e);
		}
       
	}

}
