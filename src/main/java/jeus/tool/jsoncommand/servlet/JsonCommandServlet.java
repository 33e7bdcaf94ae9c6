/*
 * Serves JSON admin commands over HTTP. GET and POST both hand the request to processRequest,
 * which parses one command from the request body, runs it under the caller's principal name and
 * streams the result back as JSON. The three stages run in order, and a failure in any of them
 * writes an internal-error response and returns, so no result is written after an error.
 */
package jeus.tool.jsoncommand.servlet;

import static jeus.tool.jsoncommand.servlet.JsonCommandUtil.writeInternalError;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.tool.console.model.Result;
import jeus.tool.jsoncommand.servlet.JsonCommandUtil.JeusAdminCommand;

public class JsonCommandServlet extends HttpServlet {

	public JsonCommandServlet() {
		super();
	}
	
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletInputStream inputStream = request.getInputStream();
		Principal principal = request.getUserPrincipal();
		// An unauthenticated request yields a null user name, which is passed to runCommand as it
		// is.
		String userName = principal == null ? null : principal.getName();
		JsonFactory f = new JsonFactory();
		JsonParser p = f.createParser(inputStream);

		JeusAdminCommand command = null;
		Result result;
		
		// Set before any getWriter call so that both the error output and the result output use
		// UTF-8.
		response.setContentType("application/json; charset=utf-8");
		
		try {
			command = JsonCommandUtil.readCommand(p);
		} catch (IOException e) {
			writeInternalError(response.getWriter(), e);
			return;
		}

		try {
			result = JsonCommandUtil.runCommand(JsonCommandUtil.makeCommandArgs(command), userName);
		} catch (Exception e) {
			writeInternalError(response.getWriter(), e);
			return;
		}

		try {
			PrintWriter writer = response.getWriter();
			JsonGenerator g = f.createGenerator(writer);
			JsonCommandUtil.writeResult(g, result);
			// The generator buffers its output, so without this flush the JSON may never reach the
			// response writer.
			g.flush();
		} catch (IOException e) {
			writeInternalError(response.getWriter(), e);
		}
	}
}
