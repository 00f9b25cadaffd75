/*
 * Analyses a local repository with one C file as a project and then queries the preprocessor debug
 * endpoint. The test checks macro expansion, include listing and #ifdef branch selection at a
 * chosen context line.
 */
package com.melnevo.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Debugging the preprocessing of a C file of a project analysed from a local repository. */
public class PreprocessorJobsTest {

	/** Defines of the file and of an included header are expanded up to the context line; #ifdef picks a branch. */
	@Test
	public void expansion(@TempDir File folder) throws Exception {
		// calc.c defines BASE itself and includes inc/size.h, whose SIZE uses BASE; missing.h is
		// never written, so that include stays unresolved.
		File repository = new File(folder, "calc");
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			new File(repository, "inc").mkdirs();
			Files.writeString(new File(repository, "inc/size.h").toPath(), "#define SIZE (BASE * 2)\n");
			Files.writeString(new File(repository, "calc.c").toPath(), "#define BASE 4\n#include \"inc/size.h\"\n"
					+ "#include <missing.h>\n#ifdef NONE\n#define MODE 1\n#else\n#define MODE 2\n#endif\n"
					+ "int x = SIZE + MODE;\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Add calc").setAuthor("Bo", "bo@example.com").call();
		}
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"pre-git\",\"uri\":\""
				+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Pre\",\"languages\":[\"CPP\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"pre\",\"name\":\"pre\",\"analysisProfileName\":"
				+ "\"Pre\",\"connectors\":"
				+ "[{\"type\":\"Git\",\"options\":{\"Account\":\"pre-git\"}}]}").statusCode());
		// The endpoint answers 404 until the analysis has processed the project, so it is polled
		// for up to about 30 seconds.
		String path = "api/projects/pre/debug/preprocessor/debug-preprocessor-expansion?contextFile=calc.c&contextLine=8";
		HttpResponse<String> response = getAsAdmin(path);
		for (int i = 0; i < 300 && response.statusCode() == 404; i++) {
			Thread.sleep(100);
			response = getAsAdmin(path);
		}
		String body = response.body();
		// SIZE expands to (BASE * 2) and then to ( 4 * 2 ); NONE is undefined, so the #else branch
		// makes MODE 2; both includes are listed, the unresolved one too.
		assertTrue(body.contains("code: int x = SIZE + MODE ;") && body.contains("expansion: int x = ( 4 * 2 ) + 2 ;")
				&& body.contains("\tinc/size.h\n") && body.contains("\tmissing.h\n"), body);
		// calc.c:7-7 is the seventh line, #define MODE 2, the definition in force at the context
		// line.
		assertTrue(body.contains("calc.c:7-7 ") && body.contains("MODE  #define MODE 2"), body);
		assertEquals(404, getAsAdmin(path.replace("calc.c", "none.c")).statusCode());
	}
}
