/*
 * Accepts a multipart upload of an application archive together with a JSON command, and turns one
 * install, distribute or deploy request into a chain of admin commands. doPost parses the
 * "command" part, checks the command name and the -path option, and runs _preinstall-application.
 * It then stores the "file" part under the container's temp directory, points -path at the stored
 * file's canonical path and runs _postinstall-application. For distribute or deploy, the original
 * command then runs on the application id. Option strings live in one insertion-ordered map keyed
 * by option name, and each stage filters a copy of it; the response carries the last command's
 * result or the first error.
 */
package jeus.tool.jsoncommand.servlet;

import static jeus.tool.jsoncommand.servlet.JsonCommandUtil.writeInternalError;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import jeus.tool.console.model.Result;
import jeus.tool.jsoncommand.message.JeusMessage_jsoncommand;
import jeus.tool.jsoncommand.servlet.JsonCommandUtil.JeusAdminCommand;
import jeus.util.file.FileUtils;

@MultipartConfig
public class JsonInstallServlet extends HttpServlet {
	/**
	 * The client's multipart form must use these part names.
	 */
	private static final String FILE_PART = "file";
	private static final String COMMAND_PART = "command";

	private static final String INSTALL_COMMAND = "install-application";
	private static final String DISTRIBUTE_COMMAND = "distribute-application";
	private static final String DEPLOY_COMMAND = "deploy-application";
	private static final String PRE_INSTALL_COMMAND = "_preinstall-application";
	private static final String POST_INSTALL_COMMAND = "_postinstall-application";

	private static final String OPTION_NAME_APPLICATION_ID = "id";
	private static final String OPTION_NAME_SOURCE_PATH = "path";
	private static final String OPTION_NAME_FORCED = "f";
	private static final String OPTION_NAME_UPGRADE = "u";

	/**
	 * Option names carry the leading dash so they match the keys built by buildOptionMap. Only
	 * -path, -id and -f reach the pre-install stage, and -path, -id and -u reach the post-install
	 * stage.
	 */
	private static final Collection<String> PRE_INSTALL_OPTIONS = Arrays.asList("-" + OPTION_NAME_SOURCE_PATH, "-" + OPTION_NAME_APPLICATION_ID, "-" + OPTION_NAME_FORCED);

	private static final Collection<String> POST_INSTALL_OPTIONS = Arrays.asList("-" + OPTION_NAME_SOURCE_PATH, "-" + OPTION_NAME_APPLICATION_ID, "-" + OPTION_NAME_UPGRADE);

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Principal principal = request.getUserPrincipal();
		String userName = principal == null ? null : principal.getName();
		Part commandPart = request.getPart(COMMAND_PART);
		Part filePart = request.getPart(FILE_PART);
		// When this attribute is absent, new File(tempDir, path) resolves path on its own and
		// isWithinDirectory compares against the working directory.
		File tempDir = (File)request.getServletContext().getAttribute(ServletContext.TEMPDIR);
		Result result;
		
		InputStream in = commandPart.getInputStream();
		JsonFactory f = new JsonFactory();
		JsonParser p = f.createParser(in);

		JeusAdminCommand command = null;

		// Set before any getWriter call so that both error and result output use UTF-8.
		response.setContentType("application/json; charset=utf-8");
		try {
			command = JsonCommandUtil.readCommand(p);
		} catch (IOException e) {
			writeInternalError(response.getWriter(), e);
			return;
		} finally {
			// The parser is closed whether reading succeeded or failed.
			p.close();
		}

		// Kept because the command name is overwritten for the pre- and post-install stages, and
		// it later decides whether a third command runs.
		final String origCommand = command.getCommand();
		if (!INSTALL_COMMAND.equals(command.getCommand()) && !DISTRIBUTE_COMMAND.equals(command.getCommand()) && !DEPLOY_COMMAND.equals(command.getCommand())) {
			writeInternalError(response.getWriter(), JeusMessage_jsoncommand._9_MSG + INSTALL_COMMAND + JeusMessage_jsoncommand._10_MSG + command.getCommand() + "'");
			return;
		}

		LinkedHashMap<String, String> optionMap = buildOptionMap(command);

		command.setCommand(PRE_INSTALL_COMMAND);
		// For example, the option "-path app.war" gives "app.war". The value is null when -path is
		// absent or has no value.
		String path = findOptionValue(optionMap.get("-" + OPTION_NAME_SOURCE_PATH));
		if (path == null) {
			writeInternalError(response.getWriter(), JeusMessage_jsoncommand._11_MSG);
			return;
		}
		// The path is resolved under tempDir and rejected unless its canonical parent chain
		// reaches the temp directory, so "../x.war" fails while "sub/x.war" passes.
		if (!isWithinDirectory(tempDir, new File(tempDir, path))) {
			writeInternalError(response.getWriter(), "invalid path : " + path);
			return;
		}
		
		// The map is cloned so that retainAll removes entries only from the copy, since optionMap
		// still needs -u and the other options later.
		final LinkedHashMap<String, String> preInstallOptionMap = (LinkedHashMap<String, String>) optionMap.clone();
		preInstallOptionMap.keySet().retainAll(PRE_INSTALL_OPTIONS);
		
		
		try {
			// The result of this stage is overwritten by later stages, so only a failure here
			// affects the response, and it stops before the upload is stored.
			result = JsonCommandUtil.runCommand(JsonCommandUtil.makeCommandArgs(command, preInstallOptionMap.values()), userName);
		} catch (Exception e) {
			writeInternalError(response.getWriter(), e);
			return;
		}

		// Store the uploaded file in the temp dir, then point "-path" at the stored copy
		InputStream input = filePart.getInputStream();
		// This is the same tempDir-relative path that was checked above.
		File file = new File(tempDir, path);
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			FileUtils.copyWithoutClose(input, output);
		} catch (IOException e) {
			writeInternalError(response.getWriter(), e);
			return;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch(Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch(Exception e) {
				}
			}
		}
		// Part.delete removes the container's stored copy of the upload once it has been copied to
		// the temp directory.
		filePart.delete();
		// put on an existing key keeps the entry's original position. The value becomes, for
		// example, "-path /canonical/temp/app.war".
		optionMap.put("-" + OPTION_NAME_SOURCE_PATH, "-" + OPTION_NAME_SOURCE_PATH + " " + file.getCanonicalPath());

		command.setCommand(POST_INSTALL_COMMAND);
		final LinkedHashMap<String, String> postInstallOptionMap = (LinkedHashMap<String, String>) optionMap.clone();
		postInstallOptionMap.keySet().retainAll(POST_INSTALL_OPTIONS);

		try {
			result = JsonCommandUtil.runCommand(JsonCommandUtil.makeCommandArgs(command, postInstallOptionMap.values()), userName);
		} catch (Exception e) {
			writeInternalError(response.getWriter(), e);
			return;
		}

		// Only distribute and deploy reach here, because install stops after the post-install
		// stage.
		if (!INSTALL_COMMAND.equals(origCommand)) {
			command.setCommand(origCommand);
			
			try {
				// -f, -path and -id are dropped so they are not passed to the final command, and
				// the id becomes the command's argument instead.
				optionMap.remove("-" + OPTION_NAME_FORCED);
				optionMap.remove("-" + OPTION_NAME_SOURCE_PATH);
				
				String applicationId = null;
				String applicationIdArg = optionMap.remove("-" + OPTION_NAME_APPLICATION_ID);
				if (applicationIdArg == null) {
					// Without -id, the stored file name is used, for example "app.war" becomes
					// "app_war".
					applicationId = file.getName().replace('.', '_');
				} else {
					applicationId = findOptionValue(applicationIdArg);
				}
				command.setArgument(applicationId);

				result = JsonCommandUtil.runCommand(JsonCommandUtil.makeCommandArgs(command, optionMap.values()), userName);
			} catch (Exception e) {
				writeInternalError(response.getWriter(), e);
				return;
			}
		}

		// Writes the result of the last stage that ran.
		try {
			PrintWriter writer = response.getWriter();
			JsonGenerator g = f.createGenerator(writer);
			JsonCommandUtil.writeResult(g, result);
			g.flush();
		} catch (IOException e) {
			writeInternalError(response.getWriter(), e);
		}
	}

	/**
	 * Walks the canonical parents of file upward and returns true at the first one equal to the
	 * canonical base. A file sitting directly in dir matches on its first parent, and a chain that
	 * reaches the filesystem root without a match returns false.
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		File base = (dir == null ? new File("") : dir).getCanonicalFile();
		for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the second element that splitByWhitespaces gives for the option string with a limit
	 * of 2. It returns null for a null option or when there is no second element.
	 */
	private String findOptionValue(String option) {
		if (option != null) {
			String[] parts = JsonCommandUtil.splitByWhitespaces(option, 2);
			if (parts.length >= 2) {
				return parts[1];
			}
		}
		return null;
	}

	/**
	 * Keys each option by its first whitespace-separated token, such as "-path", and keeps the
	 * whole string as the value. A repeated option replaces the earlier string but keeps the first
	 * position.
	 */
	private LinkedHashMap<String, String> buildOptionMap(JeusAdminCommand command) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (String option : command.getOptions()) {
			String[] parts = JsonCommandUtil.splitByWhitespaces(option);
			map.put(parts[0], option);
		}
		return map;
	}
}
