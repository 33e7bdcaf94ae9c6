/*
 * Drives the /install endpoint through upload(), which posts the command JSON and the file content
 * as one multipart request, then checks the stored application with listRow. The content "hello"
 * is five bytes, hence a size of 5. With no -id, the id is the stored file name with '.' turned
 * into '_', so install.war becomes install_war. All tests share one server and the singleton
 * ConsoleExecutor, so each uses its own id to keep rows apart.
 */
package jeus.tool.jsoncommand.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import jeus.tool.jsoncommand.message.JeusMessage_jsoncommand;
import jeus.tool.jsoncommand.servlet.JsonCommandUtil.JeusAdminResult;

import org.junit.Test;

public class JsonInstallServletTest extends WebAppTestSupport {
	/**
	 * The upload is stored under the temp dir and installed as the request's user.
	 */
	@Test
	public void installsUpload() throws Exception {
		JeusAdminResult result = upload(USER, "{'jeusadmin':{'command':'install-application','options':['-path install.war']}}", "hello");
		assertFalse(result.toString(), result.isError());

		LinkedList row = listRow("install_war");
		// Only the file name part of the path is checked, not the directory it was stored under.
		assertTrue(row.toString(), ((String) row.get(1)).endsWith("/install.war"));
		// The user is "admin", the name part of USER.
		assertEquals(Arrays.asList(5, "installed", "admin"), row.subList(2, 5));
	}

	/**
	 * distribute-application then runs on the id given with -id.
	 */
	@Test
	public void distributesUpload() throws Exception {
		JeusAdminResult result = upload(null, "{'jeusadmin':{'command':'distribute-application','options':['-path distribute.war','-id distributed_app']}}", "hello");
		assertFalse(result.toString(), result.isError());

		// The request was anonymous, so the stored user is null.
		assertEquals(Arrays.asList(5, "distributed", null), listRow("distributed_app").subList(2, 5));
	}

	/**
	 * With no -id, deploy-application runs on the id made from the stored file name.
	 */
	@Test
	public void deploysUpload() throws Exception {
		JeusAdminResult result = upload(USER, "{'jeusadmin':{'command':'deploy-application','options':['-path deploy.war']}}", "hello");
		assertFalse(result.toString(), result.isError());

		assertEquals("deployed", listRow("deploy_war").get(3));
	}

	/**
	 * -u reaches _postinstall-application, so a forced upgrade keeps the deployed state and takes
	 * the new file.
	 */
	@Test
	public void upgradeKeepsState() throws Exception {
		// The first upload stores "one", three bytes, and deploys it.
		upload(USER, "{'jeusadmin':{'command':'deploy-application','options':['-path upgrade.war']}}", "one");
		JeusAdminResult result = upload(USER, "{'jeusadmin':{'command':'install-application','options':['-path upgrade.war','-f','-u']}}", "three");
		assertFalse(result.toString(), result.isError());

		// A size of 5 is the length of "three", so the new file was taken, while the state is
		// still "deployed".
		assertEquals(Arrays.asList(5, "deployed"), listRow("upgrade_war").subList(2, 4));
	}

	@Test
	public void refusesBadInstall() throws Exception {
		assertError("Install command should be 'install-application' but was 'list-applications'", upload(USER, "{'jeusadmin':{'command':'list-applications','options':['-path list.war']}}", "hello"));
		// The command has -id but no -path.
		assertError(JeusMessage_jsoncommand._11_MSG, upload(USER, "{'jeusadmin':{'command':'install-application','options':['-id no_path']}}", "hello"));
		// A path that climbs out with ../ is refused.
		assertError("invalid path : ../outside.war", upload(USER, "{'jeusadmin':{'command':'install-application','options':['-path ../outside.war']}}", "hello"));
	}
}
