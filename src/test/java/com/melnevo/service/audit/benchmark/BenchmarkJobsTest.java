/*
 * Sets up a folder of benchmark meta-data and two analysed projects on local Git repositories,
 * then checks the metric benchmark as JSON and CSV and the list of benchmark projects. The
 * meta-data folder is passed as a system property before any project is created. The first project
 * has a Java-only profile and one Java file, and the second has a Java and Python profile and two
 * Java files. The second is always requested as anonymized, so its name shows as a capital letter
 * followed by digits.
 */
package com.melnevo.service.audit.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** The metric benchmark (JSON and CSV) and the benchmark projects, on two analysed projects. */
public class BenchmarkJobsTest {

	/** The CSV of the number of files of both projects, the second anonymized. */
	private static final String CSV = "api/audit/metric-csv-benchmark?metricName=Number%20of%20Files"
			+ "&projects=acme-bench&anonymizedProjects=bench-b";

	/** Creates the meta-data folder and the two projects, and waits for their analysis. */
	@BeforeAll
	public static void createProjects(@TempDir File folder) throws Exception {
		File metaData = new File(folder, "meta");
		metaData.mkdirs();
		Files.writeString(new File(metaData, "acme.xml").toPath(), "<system name=\"Bench\" company=\"Acme\" "
				+ "version=\"2\" date=\"2024-01-31\" domain=\"Retail\"><tag name=\"open-source\" value=\"yes\"/></system>");
		// A file that is not XML lies beside the valid one, yet the listing below still shows the
		// valid meta-data, so the broken file does not stop it.
		Files.writeString(new File(metaData, "broken.xml").toPath(), "no xml");
		System.setProperty("com.melnevo.benchmark.meta-data-dir", metaData.getAbsolutePath());
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java Benchmark\",\"languages\":[\"JAVA\"]}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Bench Mixed\",\"languages\":[\"JAVA\",\"PYTHON\"]}");
		createProject(new File(folder, "a"), "acme-bench", "Java Benchmark", 1);
		createProject(new File(folder, "b"), "bench-b", "Bench Mixed", 2);
		// The second project counts three files, its two Java files plus the Python file that its
		// mixed profile includes, so waiting for 3.0 waits for its analysis.
		awaitBody(CSV, ",3.0");
	}

	/** Creates the project on a repository with a Python file and the given number of Java files. */
	private static void createProject(File repository, String id, String profile, int javaFiles) throws Exception {
		Git git = Git.init().setDirectory(repository).setInitialBranch("main").call();
		new File(repository, "src").mkdirs();
		// Every repository gets one Python file, which is counted only where the profile includes
		// Python: 1 file for the first project, 2 + 1 = 3 for the second.
		Files.writeString(new File(repository, "run.py").toPath(), "print(1)\n");
		for (int i = 0; i < javaFiles; i++) {
			Files.writeString(new File(repository, "src/C" + i + ".java").toPath(), "class C" + i + " {\n}\n");
		}
		git.add().addFilepattern(".").call();
		git.commit().setMessage("Add files").setAuthor("Dana", "dana@example.com").call();
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"" + id + "\",\"uri\":\""
				+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"" + id + "\",\"name\":\"" + id
				+ "\",\"analysisProfileName\":\"" + profile + "\",\"connectors\":[{\"type\":\"Git\",\"options\":"
				+ "{\"Account\":\"" + id + "\"}}]}").statusCode());
	}

	/** The lines of code of both projects (of their profiles' languages) as JSON, the second under an anonymized name. */
	@Test
	public void metricBenchmark() throws Exception {
		String body = getAsAdmin("metric-benchmark/?metricName=Lines%20of%20Code&projects=acme-bench"
				+ "&anonymizedProjects=bench-b").body();
		// Each class file has two lines and the Python file one, so the first project has 2 lines
		// of code and the second 2 × 2 + 1 = 5.
		assertTrue(body.matches("\\[\\{\"project\":\"acme-bench\",.*\"language\":\"JAVA\","
				+ "\"doubleMetricValues\":\\{\"Lines of Code\":2.0}.*\\{\"project\":\"[A-Z]\\d+\",.*"
				+ "\"Lines of Code\":5.0}.*"), body);
	}

	/** The CSV holds one line per project; a user sees only the projects he may view. */
	@Test
	public void csvBenchmark() throws Exception {
		// The administrator sees both rows, the first under its id and the second anonymized, and
		// line ends may be CRLF.
		assertTrue(getAsAdmin(CSV).body().matches("acme-bench,1.0\r?\n[A-Z]\\d+,3.0\r?\n"));
		// The new user gets the Viewer role on the second project only, so the same CSV then holds
		// just that anonymized row for him.
		sendAsAdmin("PUT", "api/users/bencher", "{\"username\":\"bencher\",\"firstName\":\"F\",\"lastName\":\"L\","
				+ "\"emailAddress\":\"b@example.com\",\"aliases\":[],\"authenticator\":\"password\",\"groupIds\":[],"
				+ "\"newPassword\":\"bencher\"}");
		sendAsAdmin("POST", "api/roles/project-role-assignments/bench-b",
				"{\"added\":[{\"roleName\":\"Viewer\",\"subjectType\":\"USER\",\"subjectId\":\"bencher\"}],\"removed\":[]}");
		assertTrue(TestServer.get(CSV, "bencher", "bencher").body().matches("[A-Z]\\d+,3.0\r?\n"));
	}

	/** Only the project with a benchmark profile is listed, with the meta-data matched by company and name. */
	@Test
	public void benchmarkProjects() throws Exception {
		// Everything from the timestamp field onward is cut away, leaving only the opening of the
		// first entry with its id and name to compare.
		assertEquals("[{\"projectId\":\"acme-bench\",\"projectName\":\"acme-bench\",", getAsAdmin("benchmark-projects/")
				.body().replaceAll("\"timestamp.*", ""));
		// The tail of the body holds the meta-data read from the XML file: the company, version
		// and domain, the open-source tag read as true, and quality control false because it is
		// absent.
		assertTrue(getAsAdmin("benchmark-projects/").body().endsWith("\"language\":\"JAVA\",\"anonym\":false,"
				+ "\"company\":\"Acme\",\"version\":\"2\",\"date\":1706659200000,\"domain\":\"Retail\",\"isOpenSource\":true,"
				+ "\"isQualityControlled\":false}]"));
	}
}
