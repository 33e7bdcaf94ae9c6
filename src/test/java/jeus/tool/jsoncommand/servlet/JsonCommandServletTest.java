package jeus.tool.jsoncommand.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import jeus.tool.jsoncommand.servlet.JsonCommandUtil.JeusAdminResult;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class JsonCommandServletTest extends WebAppTestSupport {
	/**
	 * Options and the argument reach the command, by POST and by GET, as the request's user.
	 */
	@Test
	public void runsCommandAsRequestUser() throws Exception {
		File war = File.createTempFile("command", ".war");
		war.deleteOnExit();
		FileUtils.writeStringToFile(war, "war", "UTF-8");

		JeusAdminResult result = command("POST", USER, "{'jeusadmin':{'command':'_postinstall-application','options':['-path " + war + "','-id command_app']}}");
		assertFalse(result.toString(), result.isError());
		result = command("GET", null, "{'jeusadmin':{'command':'deploy-application','options':['-x 1'],'argument':'command_app'}}");
		assertFalse(result.toString(), result.isError());

		assertEquals(Arrays.asList("command_app", war.getPath(), 3, "deployed", "admin"), listRow("command_app"));
	}

	/**
	 * readCommand wants "jeusadmin", then "command", "options" and "argument" in that order, and
	 * nothing after the document; "options" must be an array.
	 */
	@Test(timeout = 10000)
	public void refusesMalformedCommand() throws Exception {
		assertError("jeusadmin field name expected but was admin", command("POST", null, "{'admin':{'command':'list-applications'}}"));
		assertError("command field name expected but was options", command("POST", null, "{'jeusadmin':{'options':[],'command':'list-applications'}}"));
		assertError("unexpected field name : option", command("POST", null, "{'jeusadmin':{'command':'list-applications','option':[]}}"));
		assertError("argument field name expected but was option", command("POST", null, "{'jeusadmin':{'command':'list-applications','options':[],'option':''}}"));
		assertError("invalid json text", command("POST", null, "{'jeusadmin':{'command':'list-applications'}} {}"));
		assertError("invalid json text", command("POST", null, "{'jeusadmin':{'command':'list-applications','options':'-x'}}"));
	}

	/**
	 * A command that throws gives the error document, with the invoked command's own exception
	 * unwrapped; a Result whose error is true is written with "error" and its message.
	 */
	@Test
	public void reportsFailedCommand() throws Exception {
		assertError("unknown command : no-such-command\r\n\r\njava.lang.NoSuchMethodException", command("POST", null, "{'jeusadmin':{'command':'no-such-command'}}"));
		assertError("_preinstall-application needs the -path option\r\n\r\njava.lang.IllegalArgumentException", command("POST", null, "{'jeusadmin':{'command':'_preinstall-application'}}"));

		JeusAdminResult result = command("POST", null, "{'jeusadmin':{'command':'distribute-application','argument':'missing_app'}}");
		assertTrue(result.isError());
		assertEquals("application missing_app is not installed", result.getMessage());
	}
}
