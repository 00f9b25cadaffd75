package com.melnevo.service.findings.refactoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Extract-method suggestions for the long method of an analysed Java file. */
public class ExtractMethodSuggestionsTest {

	/** The method of 32 lines gets its long-method finding; its suggestions name the lines to extract and their data flow. */
	@Test
	public void suggestionsForLongMethod(@TempDir File folder) throws Exception {
		StringBuilder code = new StringBuilder("class Calc {\n\tprivate int factor = 2;\n\n\tint compute(int a, int b) {\n"
				+ "\t\tint sum = 0;\n");
		for (int i = 0; i < 12; i++) {
			code.append("\t\tsum = sum + a * ").append(i).append(";\n");
		}
		code.append("\t\tint prod = 1;\n\t\tfor (int i = 0; i < b; i++) {\n\t\t\tprod = prod * factor;\n\t\t}\n");
		for (int i = 0; i < 11; i++) {
			code.append("\t\tprod = prod - ").append(i).append(";\n");
		}
		code.append("\t\tint result = sum + prod;\n\t\treturn result;\n\t}\n}\n");
		Files.createDirectories(folder.toPath().resolve("src"));
		Files.writeString(folder.toPath().resolve("src/Calc.java"), code);
		Git git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		git.add().addFilepattern(".").call();
		git.commit().setMessage("Calc").setAuthor("Dana", "dana@example.com").setCommitter("Dana", "d@e.com").call();
		sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"refactoring-repo\",\"uri\":\"" + folder.getAbsolutePath() + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"RefJava\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"ref\",\"name\":\"ref\",\"analysisProfileName\":"
				+ "\"RefJava\",\"connectors\":"
				+ "[{\"type\":\"Git\",\"options\":{\"Account\":\"refactoring-repo\"}}]}").statusCode());
		// Polls the findings of the file until the long-method message appears, so the rest of the
		// test runs only after the analysis is done.
		String findings = awaitBody("p/ref/findings/src/Calc.java", "Method compute has 32 lines");
		// Takes the first uppercase hex id in the findings JSON. The file is expected to carry
		// only the long-method finding.
		Matcher id = Pattern.compile("\"id\":\"([0-9A-F]+)\"").matcher(findings);
		assertTrue(id.find(), findings);
		assertEquals("{\"suggestions\":[{\"startLine\":5,\"endLine\":33,\"inputParameters\":[\"a\",\"b\"],"
				+ "\"returnParameters\":[\"result\"],\"score\":20.0},{\"startLine\":18,\"endLine\":32,\"inputParameters\":"
				+ "[\"b\"],\"returnParameters\":[\"prod\"],\"score\":8.0},{\"startLine\":18,\"endLine\":33,"
				+ "\"inputParameters\":[\"b\",\"sum\"],\"returnParameters\":[\"result\"],\"score\":7.0}],"
				+ "\"methodStartLine\":4,\"methodEndLine\":35}",
				getAsAdmin("p/ref/extract-method-suggestion/src/Calc.java?finding-id=" + id.group(1)).body());
		// Without the finding-id parameter the request is expected to be refused as a bad request.
		assertEquals(400, getAsAdmin("p/ref/extract-method-suggestion/src/Calc.java").statusCode());
	}
}
