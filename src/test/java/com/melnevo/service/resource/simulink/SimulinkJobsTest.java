/*
 * Builds a Git repository with two models in the .mdl text format and a C file whose comments
 * trace code to one block, registers it as project sim, and checks the comparison, model and
 * block-coverage endpoints against it. createProject runs once and every test reads the same
 * project, so all of them depend on its content: both models have a block named Gain with gain 2
 * and a block named Op of a different type. COMPARE is shared by the setup, which uses it as the
 * readiness marker, and by the compare test.
 */
package com.melnevo.service.resource.simulink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.postFileAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Simulink jobs on a project analysed from a local repository holding two .mdl models and code generated from one. */
public class SimulinkJobsTest {

	/** The comparison of the two models' root systems. */
	private static final String COMPARE = "p/sim/simulink-compare/?left-path=m/a.mdl&left-location=a"
			+ "&right-path=m/b.mdl&right-location=b";

	/** Creates the project on a repository with two models sharing a gain block, and waits for it. */
	@BeforeAll
	public static void createProject(@TempDir File repository) throws Exception {
		// The branch is named main because the coverage upload addresses its commit as
		// main:<time>.
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			new File(repository, "m").mkdirs();
			// Both models get the gain "2", so their Gain blocks match, while Sum and Product make
			// the Op blocks differ; the compare test expects exactly the Gain pair.
			Files.writeString(new File(repository, "m/a.mdl").toPath(), model("a", "Sum", "2"));
			Files.writeString(new File(repository, "m/b.mdl").toPath(), model("b", "Product", "2"));
			Files.writeString(new File(repository, "m/a.c").toPath(), "/* '<Root>' : 'a' */\nvoid step(void) {\n"
					+ "  /* Gain: '<Root>/Gain' */\n  y = 2 * u;\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Add models").setAuthor("Bo", "bo@example.com").call();
		}
		// Backslashes become slashes because an unescaped backslash inside the JSON string would
		// start an escape sequence, as in Windows paths.
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"sim-git\",\"uri\":\""
				+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Sim\",\"languages\":[\"JAVA\",\"CPP\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"sim\",\"name\":\"sim\",\"analysisProfileName\":"
				+ "\"Sim\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"sim-git\"}}]}").statusCode());
		// The comparison only names Gain once both models are analysed, so this marker holds the
		// tests back until then.
		awaitBody(COMPARE, "Gain");
	}

	/** Returns a model with a gain block of the given gain and a block of the other type. */
	private static String model(String name, String otherType, String gain) {
		// Both blocks sit directly in the model's root System, which is why their ids are the
		// model name followed by /Gain and /Op.
		return "Model {\n  Name \"" + name + "\"\n  System {\n    Block {\n      BlockType Gain\n      Name \"Gain\"\n"
				+ "      Gain \"" + gain + "\"\n    }\n    Block {\n      BlockType " + otherType + "\n      Name \"Op\"\n"
				+ "    }\n  }\n}\n";
	}

	/** Only the blocks of equal content are common; a missing location is a bad request. */
	@Test
	public void compare() throws Exception {
		assertEquals("{\"leftIds\":[\"a/Gain\"],\"rightIds\":[\"b/Gain\"]}", getAsAdmin(COMPARE).body());
		// Dropping right-location leaves the right path without its system, which is answered with
		// 400.
		assertEquals(400, getAsAdmin(COMPARE.replace("&right-location=b", "")).statusCode());
	}

	/** The model and one of its blocks as UI data; an unknown block is a bad request. */
	@Test
	public void model() throws Exception {
		String body = getAsAdmin("p/sim/simulink-model/m/b.mdl").body();
		assertTrue(body.startsWith("{\"id\":\"b\",\"type\":\"Model\"")
				&& body.contains("{\"id\":\"Op\",\"type\":\"Product\""), body);
		// The block is addressed with the SimulinkBlock: prefix and its full id b/Gain; the answer
		// then starts at the block and carries its Gain parameter.
		body = getAsAdmin("p/sim/simulink-model/m/b.mdl?sub-system=SimulinkBlock:b/Gain").body();
		assertTrue(
				body.startsWith("{\"id\":\"Gain\",\"type\":\"Gain\",\"parameters\":{\"Gain\":\"2\"}"), body);
		// This id has neither the prefix nor a block behind it.
		assertEquals(400, getAsAdmin("p/sim/simulink-model/m/b.mdl?sub-system=b/Nope").statusCode());
	}

	/**
	 * Line coverage of the code traced to the gain block gives it a derived coverage with the partition's time; without
	 * coverage, and for a block without traced code, the answer is null.
	 */
	@Test
	public void testCoverage() throws Exception {
		String gain = "p/sim/simulink-test-coverage/m/a.mdl/a/Gain";
		// Before any coverage is uploaded, the answer is the JSON literal null rather than an
		// error.
		assertEquals("null", getAsAdmin(gain).body());
		// The current time lies after the commit made in the setup, so the report is dated on the
		// analysed code.
		long time = System.currentTimeMillis();
		assertEquals(204, postFileAsAdmin("api/projects/sim/external-analysis/session/auto-create/report?format="
				+ "TESTWISE_COVERAGE&partition=Unit&t=main:" + time, "report", "{\"tests\":[{\"uniformPath\":\"t\","
				+ "\"paths\":[{\"path\":\"m\",\"files\":[{\"fileName\":\"a.c\",\"coveredLines\":\"4\"}]}]}]}")
				.statusCode());
		// The answer carries the upload's timestamp, so awaitBody is given that prefix to tell the
		// new answer from the earlier null.
		assertEquals("{\"timestamp\":" + time + ",\"tracedLines\":{\"m/a.c\":{\"4\":\"FULLY_COVERED\"}}}",
				awaitBody(gain, "{\"timestamp\":" + time + ","));
		// Op has no comment in a.c tracing code to it, so it stays null even with coverage
		// present.
		assertEquals("null", getAsAdmin("p/sim/simulink-test-coverage/m/a.mdl/a/Op").body());
	}
}
