/*
 * Builds a C# repository, registers it as project dotnet, uploads a symbol file for Calc.cs as
 * program version 1.0 and then checks versions, stored mappings, debug-info gaps, traces and
 * deletion. createProject runs once; the version 1.0 it uploads is used by debugInfo,
 * ephemeralTrace and legacy, while deleteDebugInfo and legacy add and remove versions 2.0 and 1.1
 * of their own. Traces name methods by assembly and metadata token, which the stored mappings turn
 * into source regions that feed the test-gap CSV.
 */
package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.postFileAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .NET jobs on a C# project: src/Calc.cs with Add and Sub, whose debug info (built by mcs with -debug) maps both,
 * and src/Util.cs, which it leaves out.
 */
public class DotNetJobsTest {

	/** The Mono symbol file of Calc.cs: Add (token 0x06000002) at lines 6-8, Sub (0x06000003) at 11-13. */
	private static final byte[] CALC_MDB = Base64.getDecoder().decode("FKZ//SMm6EUyAAAAAAAAAPLJ/dKYrnJHqwMGRcL8ei4UAQAA"
			+ "cAAAAHAAAAABAAAADAEAAAgAAAABAAAABAEAAAgAAAADAAAA4AAAACQAAAAAAAAAAAAAABQBAAAAAAAA/////wgAAAAJAAAAAAAAAA0uL3"
			+ "NyYy9DYWxjLmNzYKZuQM9kgky28ELUgXKnmcBQUf7gHwJcTQiQwLj/pq0AAQAAAAAAAAEBAaIBAKMBpAEAAgAAAA8TUwABAQMEAwGyAQCz"
			+ "AbQBAAIAAAADCgETUwABAQMEAwHIAQDJAcoBAAIBAAAGqAAAAKUAAAACAAAGvgAAALUAAAADAAAG1gAAAMsAAAABAAAAcAAAAAEAAACfAAAA");

	/** The path of the project's debug info upload. */
	private static final String DEBUG_INFO = "api/projects/dotnet/external-analysis/dotnet-debug-info";

	/** Creates the repository and the project, waits for its analysis and uploads the debug info as version 1.0. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		Git git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		Files.createDirectories(folder.toPath().resolve("src"));
		Files.writeString(folder.toPath().resolve("src/Calc.cs"), "namespace Demo\n{\n\tpublic class Calc\n\t{\n"
				+ "\t\tpublic int Add(int a, int b)\n\t\t{\n\t\t\treturn a + b;\n\t\t}\n\n"
				+ "\t\tpublic int Sub(int a, int b)\n\t\t{\n\t\t\treturn a - b;\n\t\t}\n\t}\n}\n");
		// Util.cs is committed but absent from the symbol file, so it is the one file the
		// debug-info gaps list.
		Files.writeString(folder.toPath().resolve("src/Util.cs"), "public class Util\n{\n}\n");
		// The commit is dated at second 2000, which the millisecond timestamps of the queries
		// address as main:2000000.
		commitAll(git, "Initial", 2000);
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"dotnet-repo\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"CSharp\",\"languages\":[\"CS\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"dotnet\",\"name\":\"dotnet\",\"analysisProfileName\":"
				+ "\"CSharp\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"dotnet-repo\"}}]}").statusCode());
		// The baseline main:1000 lies before the commit, so every method counts as added; the line
		// for Sub marks the finished analysis.
		awaitBody("api/projects/dotnet/test-gaps.csv?baseline=main:1000&end=main:HEAD", "Sub,");
		// The upload is bound to version 1.0 and to the commit's time.
		assertEquals(204, postFileAsAdmin(DEBUG_INFO + "?version=1.0&t=main:2000000", "file", "Calc.dll.mdb", CALC_MDB)
				.statusCode());
	}

	/** The version, its stored mappings and the file the debug info leaves out are listed; a malformed file fails. */
	@Test
	public void debugInfo() throws Exception {
		assertTrue(getAsAdmin("p/dotnet/dot-net-versions/").body()
				.contains("{\"version\":\"1.0\",\"commit\":{\"branchName\":\"main\",\"timestamp\":2000000}}"));
		assertEquals("{\"version\":\"1.0\",\"commit\":{\"branchName\":\"main\",\"timestamp\":2000000}}",
				getAsAdmin("p/dotnet/dot-net-versions/1.0").body());
		// 100663298 and 100663299 are the tokens 0x06000002 and 0x06000003 in decimal (6 × 16^6 +
		// 2 = 100663298); the regions run from the opening to the closing brace line.
		assertEquals("Assembly;AssemblyMethodId;MelnevoUniformPath;MethodRegionStartInFile;MethodRegionEndInFile\n"
				+ "Calc;100663298;src/Calc.cs;6;8\nCalc;100663299;src/Calc.cs;11;13\n",
				getAsAdmin("api/projects/dotnet/mappings/dot-net-stored-mappings?version=1.0").body());
		// Only Util.cs lacks a mapping at HEAD.
		assertEquals("src/Util.cs", getAsAdmin("p/dotnet/dotnet-debug-info-gaps/?t=main:HEAD").body());
		// Three arbitrary bytes are no symbol file; the failure comes back as 500 with the reason
		// in the body.
		HttpResponse<String> malformed = postFileAsAdmin(DEBUG_INFO + "?version=bad", "file", "Bad.dll.mdb",
				new byte[] { 1, 2, 3 });
		assertEquals(500, malformed.statusCode());
		assertTrue(malformed.body().contains("Unable to collect mappings"), malformed.body());
	}

	/** A trace of Add makes it tested while Sub stays untested; a trace of an unknown version is refused. */
	@Test
	public void ephemeralTrace() throws Exception {
		// Tokens may be hexadecimal with 0x, as here, or decimal, as in the legacy test; the
		// System.Linq entry matches no stored mapping and does not fail the upload.
		assertEquals(204, postFileAsAdmin("api/projects/dotnet/external-analysis/dotnet-ephemeral-trace?version=1.0"
				+ "&partition=Unit", "report", "Calc:0x06000002\nSystem.Linq:0x06000001\n").statusCode());
		// Test-gap regions are character offsets that include the signature: Add starts at offset
		// 41, where "public" begins after the namespace, class and indentation.
		String csv = awaitBody("api/projects/dotnet/test-gaps.csv?baseline=main:1000&end=main:HEAD",
				"Add,[41-93],Tested change");
		assertTrue(csv.contains("src/Calc.cs,Sub,[98-150],Untested addition"), csv);
		// Version 9 was never uploaded, so the trace is refused with 400 and a message naming the
		// version.
		HttpResponse<String> unknown = postFileAsAdmin("api/projects/dotnet/external-analysis/dotnet-ephemeral-trace"
				+ "?version=9&partition=Unit", "report", "Calc:100663299\n");
		assertEquals(400, unknown.statusCode());
		assertEquals("The given program version '9' is not known to Melnevo!", unknown.body());
	}

	/** Deleting a version's debug info removes the version. */
	@Test
	public void deleteDebugInfo() throws Exception {
		// Version 2.0 is used only here, so removing it leaves the version 1.0 that the other
		// tests rely on.
		assertEquals(204, postFileAsAdmin(DEBUG_INFO + "?version=2.0", "file", "Calc.dll.mdb", CALC_MDB).statusCode());
		assertTrue(getAsAdmin("p/dotnet/dot-net-versions/").body().contains("\"version\":\"2.0\""));
		assertEquals(204, sendAsAdmin("DELETE", DEBUG_INFO + "?version=2.0", null).statusCode());
		assertFalse(getAsAdmin("p/dotnet/dot-net-versions/").body().contains("\"version\":\"2.0\""));
		// A second delete of the same version finds nothing and is answered with 400.
		assertEquals(400, sendAsAdmin("DELETE", DEBUG_INFO + "?version=2.0", null).statusCode());
	}

	/** The legacy services upload debug info, take a trace with its partition and delete the debug info. */
	@Test
	public void legacy() throws Exception {
		// The legacy endpoints answer with the text success instead of an empty 204.
		assertEquals("success", postFileAsAdmin("p/dotnet/dotnet-debug-info-upload?version=1.1", "file",
				"Calc.dll.mdb", CALC_MDB).body());
		// The trace names version 1.0 from the setup, not the 1.1 uploaded just before.
		assertEquals("success", postFileAsAdmin("p/dotnet/dotnet-ephemeral-trace-upload?version=1.0&partition=Legacy",
				"report", "Calc:100663298\n").body());
		// Without a version the legacy trace upload is refused.
		assertEquals(400, postFileAsAdmin("p/dotnet/dotnet-ephemeral-trace-upload?partition=Legacy", "report",
				"Calc:100663299\n").statusCode());
		assertEquals("success", sendAsAdmin("DELETE", "p/dotnet/dotnet-debug-info-upload?version=1.1", null).body());
		// The Legacy partition is listed once the trace has been processed.
		awaitBody("api/projects/dotnet/test-coverage/partitions", "Legacy");
	}
}
