/*
 * Wraps one servlet request for an endpoint: the constructor copies every request parameter into
 * vars and the method, URI, endpoint, action and remote host into meta, then keeps the response's
 * output stream so that println writes to it. Because the stream is taken at construction, output
 * must go through out or println, since the servlet API refuses getWriter once getOutputStream has
 * been called.
 */
package inc.morsecode.probes.http_gateway;

import inc.morsecode.NDS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * One request to an endpoint: its parameters (vars), what was asked (meta)
 * and the response to write to.
 *
 */
public class CGI {

	public HttpServletRequest req;
	public HttpServletResponse resp;
	public ServletOutputStream out;
	public NDS vars = new NDS("vars");
	public NDS meta = new NDS("meta");

	public CGI(HttpServletRequest req, HttpServletResponse resp, String endpoint, String action) throws IOException {
		this.req = req;
		this.resp = resp;
		this.out = resp.getOutputStream();
		for (String name : Collections.list(req.getParameterNames())) {
			// Only the first value of a repeated parameter is kept, as getParameter returns the
			// first.
			vars.set(name, req.getParameter(name));
		}
		meta.set("method", req.getMethod());
		meta.set("uri", req.getRequestURI());
		meta.set("endpoint", endpoint);
		meta.set("action", action);
		meta.set("remote_host", req.getRemoteHost());
	}

	/**
	 * The servlet API ignores this once the response is committed, so call it before writing to
	 * out.
	 */
	public void setContentType(String type) {
		resp.setContentType(type);
	}

	public void println(Object line) throws IOException {
		// Always encodes as UTF-8 and adds a newline, whatever charset the content type names;
		// println(42) writes the bytes '4', '2', '\n', and null writes "null".
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

}
