package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The findings of ABAP objects: a program and a class of the same name, a function group with an include. */
public class AbapFindingsJobsTest {

	/** An object's findings are those of its file (of its type), a function group's those below its folder. */
	@Test
	public void abapFindings(@TempDir File folder) throws Exception {
		Git git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		write(folder, "src/PROG/ZTEST.abap", "REPORT ztest.\n* TODO check input\n");
		write(folder, "src/CLAS/ZTEST.abap", "CLASS ztest DEFINITION.\n* TODO class task\n");
		write(folder, "src/FUGR/ZFG/SAPLZFG.abap", "FUNCTION-POOL zfg.\n");
		write(folder, "src/FUGR/ZFG/Includes/LZFGTOP.abap", "* FIXME top include\n");
		git.add().addFilepattern(".").call();
		git.commit().setMessage("ABAP").setAuthor("S", "s@example.com").call();
		sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"abap-repo\",\"uri\":\"" + folder.getAbsolutePath() + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Abap\",\"languages\":[\"ABAP\"]}");
		sendAsAdmin("POST", "api/projects", "{\"id\":\"abap\",\"name\":\"abap\",\"analysisProfileName\":\"Abap\","
				+ "\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"abap-repo\"}}]}");
		awaitBody("api/projects/abap/findings/abap", "FIXME");
		assertTrue(getAsAdmin("api/projects/abap/findings/abap").body().matches(".*class task.*top include.*check input.*"));
		// PROG/ZTEST gives only the program's finding, not that of the class file with the same
		// name.
		String program = getAsAdmin("api/projects/abap/findings/abap/PROG/ZTEST").body();
		assertTrue(program.contains("check input") && !program.contains("class task"), program);
		// The function group's findings include those of files in its Includes subfolder.
		String group = getAsAdmin("p/abap/abap-findings/FUGR/ZFG").body();
		assertTrue(group.contains("\"uniformPath\":\"src/FUGR/ZFG/Includes/LZFGTOP.abap\""), group);
		// No INTF object named ZTEST exists, so the request answers 404.
		assertEquals(404, getAsAdmin("api/projects/abap/findings/abap/INTF/ZTEST").statusCode());
	}

	/** Writes the file. */
	private static void write(File folder, String path, String content) throws Exception {
		File file = new File(folder, path);
		// Creates missing parents such as src/FUGR/ZFG/Includes before writing.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}
}
