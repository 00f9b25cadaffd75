/*
 * Sets and reads server and project options on the shared server as the administrator. One test
 * changes the instance label, which other tests then also see; the other creates an analysis
 * profile and a project first, because a project option needs an existing project, and checks that
 * an invalid value is refused without changing the stored one.
 */
package org.solmerio.engine.service.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import org.junit.jupiter.api.Test;

/** The jobs of server and project options, through the running server. */
public class OptionJobsTest {

	/** A server option is set and read back, and the instance label follows it. */
	@Test
	public void testServerOption() throws Exception {
		// The option value is sent as JSON; a successful write answers the plain text "success".
		assertEquals("success",
				sendAsAdmin("PUT", "options/server?name=instance.label", "{\"label\":\"Staging\"}").body());
		assertEquals("{\"label\":\"Staging\"}", getAsAdmin("options/server?name=instance.label").body());
		// The instance label endpoint reads the same option, so it follows this write at once.
		assertEquals("Staging", getAsAdmin("instance-label").body());
	}

	/** A project option is stored and read back whole; an invalid value is refused and the stored one kept. */
	@Test
	public void testProjectOption() throws Exception {
		// A project needs an analysis profile, so the profile is created before it.
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"x\",\"languages\":[\"JAVA\"]}");
		sendAsAdmin("POST", "api/projects?skip-project-validation=true",
				"{\"id\":\"opt\",\"name\":\"opt\",\"analysisProfileName\":\"x\"}");
		String path = "p/opt/project-options/opt?name=upload.max-age";
		// The value is sent as the string "30" and stored as the number 30, as the read below
		// shows.
		assertEquals("success", sendAsAdmin("PUT", path, "{\"maxUploadDays\":\"30\"}").body());
		// Minus one is refused with a message in the body, and the stored 30 stays.
		assertEquals("Invalid option value: Max number of days must be positive.",
				sendAsAdmin("PUT", path, "{\"maxUploadDays\":\"-1\"}").body());
		assertEquals("{\"maxUploadDays\":30}", getAsAdmin(path).body());
	}
}
