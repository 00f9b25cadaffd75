/*
 * Collects a support request in two steps: POST stores the current user's problem description and
 * user agent in a global index keyed by username, and a later GET turns it into a ZIP download.
 * The GET builds the whole archive in memory, writing entries in a fixed order through one shared
 * ZipArchiveOutputStream: request.txt, four log index extracts, a performance CSV, then the Log4j
 * file appender logs. request.txt is assembled from several sections printed into one PrintWriter.
 * The stored request is removed only after the archive was written, and a GET for a user with no
 * stored request fails inside writeRequestContent.
 */
package com.melnevo.service.support;

import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.support.SupportRequestIndex;
import com.melnevo.service.dashboard.PerspectiveContextUtils;
import com.melnevo.service.project.ProjectsState;
import com.melnevo.service.system.performance.PerformanceAggregateDownloadService;
import com.melnevo.service.system.performance.PerformanceDataDownloadServiceBase;

import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.index.ExecutionStatusService;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.logs.CriticalEventsGlobalLogService;
import org.solmerio.engine.service.logs.JavascriptErrorsGlobalLogService;
import org.solmerio.engine.service.logs.LogFilteringParams;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.logs.ServiceLogGlobalLogService;
import org.solmerio.engine.service.logs.WorkerLogGlobalLogService;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * API to collect support requests from the current user.
 */
@ServiceType(EServiceType.WEB_UI)
@Path("api/support-request")
public class SupportRequestService extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of log events to write. */
	private static final int MAX_LOG_ENTRIES = 5000;

	/** Size limit (in UTF-8 chars) for chunks of the outgoing request. */
	private static final int LOG_CHAR_CHUNK_SIZE = 1024 * 1024;

	/** Overall max UTF-8 chars written when serializing a log. */
	private static final int MAX_LOG_CHARS = 10 * 1024 * 1024;

	/** Create the support request ZIP download. */
	@GET
	@Operation(summary = "Download support request", description = "Downloads the support request previously created with POST.", tags = {
			"Support Request" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_SUPPORT_REQUEST)
	public Response downloadSupportRequest() throws StorageException, InternalServiceException {
		// The same global index and username key are used by createSupportRequest, so this reads
		// what the POST stored.
		SupportRequestIndex requestIndex = openRequestIndex();

		// The archive is buffered completely before the response is built, so its full size is
		// held in memory; log index entries are capped, but file appender logs and the performance
		// CSV are not.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			writeRequestZip(bos, requestIndex);
		} catch (IOException e) {
			// Only IOException is mapped to a JAX-RS 500 here; StorageException and
			// InternalServiceException, such as the missing-request case, propagate unchanged.
			throw new InternalServerErrorException(e);
		}

		// Removal runs only after the ZIP was written without an exception, so a failed download
		// leaves the stored request in place. A second GET without a new POST then fails because
		// no request is found.
		requestIndex.removeValue(getUser().getUsername());

		return ResponseUtils.getFileDownloadResponse(bos.toByteArray(), MediaType.valueOf(EMimeType.ZIP.getType()),
				"melnevo-support-request.zip");
	}

	/** Stores the support request for a later download. */
	@POST
	@Operation(summary = "Create support request", description = "Creates the support request.", tags = {
			"Support Request" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_SUPPORT_REQUEST)
	public void createSupportRequest(@RequestBody SupportRequestIndex.SupportRequestData requestData)
			throws StorageException {
		SupportRequestIndex requestIndex = openRequestIndex();
		// The data is stored under the username alone, so later GETs by the same user read this
		// entry.
		requestIndex.setValue(getUser().getUsername(), requestData);
	}

	/** Opens the support request index. */
	private SupportRequestIndex openRequestIndex() throws StorageException {
		return openGlobalIndex(SupportRequestIndex.class, null);
	}

	/** Writes the request ZIP to the given stream. */
	private void writeRequestZip(OutputStream out, SupportRequestIndex requestIndex)
			throws IOException, StorageException, InternalServiceException {
		// Closing the ZIP stream through try-with-resources finishes the archive's central
		// directory; without it the bytes in the buffer would not form a readable ZIP. If any
		// writer throws, the entries after it are skipped and the exception propagates.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			writeRequestContent(requestIndex, zos);
			writeWorkerLog(zos);
			writeServiceLog(zos);
			writeEventLog(zos);
			writeJavaScriptErrorLog(zos);
			writePerformanceAggregates(zos);
			writeMelnevoLogFiles(zos);
		}
	}

	/**
	 * Adds each file from getLogFiles as an entry named by its bare file name. Read failures are
	 * logged per file and skipped, so one unreadable log does not abort the whole download.
	 */
	private static void writeMelnevoLogFiles(ZipArchiveOutputStream zos) {
		for (File logFile : getLogFiles())
			try {
				// The file is read into a String whole, then re-encoded in chunks by
				// writeZipEntry.
				writeZipEntry(zos, logFile.getName(), FileSystemUtils.readFileUTF8(logFile));
			} catch (IOException e) {
				LOGGER.error(e);
			}
	}

	/**
	 * Returns (possibly rolling) log files
	 */
	private static List<File> getLogFiles() {
		List<File> logFiles = new ArrayList<File>();
		// The cast relies on Log4j core being the logging implementation, since only its
		// LoggerContext exposes the configured appenders.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Collection<Appender> appenders = context.getConfiguration().getAppenders()
				.values();
		for (Appender appender : appenders) {
			// A plain FileAppender contributes just its own file.
			if (appender instanceof FileAppender)
				logFiles.add(new File(((FileAppender) appender).getFileName()));
			// For a RollingFileAppender the active file's directory is scanned instead, so
			// rolled-over files are included too.
			if (!(appender instanceof RollingFileAppender))
				continue;
			RollingFileAppender rollingFileAppender = (RollingFileAppender) appender;
			File logDir = new File(rollingFileAppender.getFileName()).getParentFile();
			if (logDir == null)
				break;
			// Only names ending in ".log" are taken, so rolled files with other suffixes are not
			// added.
			File[] rolledLogFiles = logDir.listFiles((dir, name) -> name.endsWith(".log"));
			if (rolledLogFiles == null)
				break;
			logFiles.addAll(Arrays.asList(rolledLogFiles));
		}
		return logFiles;
	}

	/**
	 * Writes the current content of the worker log index into the request ZIP. Only writes entries with severity WARN
	 * or higher.
	 */
	private void writeWorkerLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		WorkerLogGlobalLogService logService = new WorkerLogGlobalLogService();
		logService.init(getServiceInfo());
		// Only entries at WARN level or above are opened for the worker log.
		writeLogZipEntry(zos, "worker-log.txt", logService.openWorkerLogIndexes(ELogLevel.WARN));
	}

	/**
	 * Writes the current content of the service log index into the request ZIP. Only writes entries with severity WARN
	 * or higher.
	 */
	private void writeServiceLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		ServiceLogGlobalLogService logService = new ServiceLogGlobalLogService();
		logService.init(getServiceInfo());
		writeLogZipEntry(zos, "service-log.txt", logService.openServiceLogIndexes(ELogLevel.WARN));
	}

	/** Writes the current content of the event log index into the request ZIP. */
	private void writeEventLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		CriticalEventsGlobalLogService logService = new CriticalEventsGlobalLogService();
		logService.init(getServiceInfo());
		// The event log is opened from INFO level upward, so it includes more than the
		// WARN-filtered worker and service logs.
		writeLogZipEntry(zos, "event-log.txt", logService.openEventLogIndexes(ELogLevel.INFO));
	}

	/** Writes the current content of the JS error log index into the request ZIP. */
	private void writeJavaScriptErrorLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		JavascriptErrorsGlobalLogService logService = new JavascriptErrorsGlobalLogService();
		logService.init(getServiceInfo());
		// The JavaScript error log is opened without a level argument.
		writeLogZipEntry(zos, "javascript-error-log.txt", logService.openJavascriptErrorLogIndexes());
	}

	/**
	 * Writes the current content of the performance indexes into the request ZIP.
	 */
	private void writePerformanceAggregates(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// The CSV is built fully as a String from the performance indexes and then written through
		// the chunked encoder.
		String content = PerformanceAggregateDownloadService
				.createCsvContent(PerformanceDataDownloadServiceBase.openPerformanceIndexes(getIndexLayer()));
		writeZipEntry(zos, "performance-aggregates.csv", content);
	}

	/**
	 * Writes a ZIP entry containing up to {@link #MAX_LOG_ENTRIES} log events from a given log index, limited to
	 * {@link #MAX_LOG_CHARS} characters.
	 */
	private static void writeLogZipEntry(ZipArchiveOutputStream zos, String entryName,
			LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> index)
			throws StorageException, IOException {
		// The first argument caps the extract at MAX_LOG_ENTRIES entries.
		LogFilteringParams filteringParams = new LogFilteringParams(MAX_LOG_ENTRIES, Long.MAX_VALUE, 0, 0, null, true,
				false, false);
		// The character limit MAX_LOG_CHARS is applied by the streaming output itself, so the size
		// of each log entry is bounded before it reaches the archive.
		StreamingOutput streamingLogOutput = LogServiceUtils.getStreamingLogOutputFromIndex(filteringParams,
				MAX_LOG_CHARS, index);

		// The streaming output writes straight into the open entry, so the entry must be opened
		// before write and closed after it. The write must also leave zos open for the entries
		// that follow.
		zos.putArchiveEntry(new ZipArchiveEntry(entryName));
		streamingLogOutput.write(zos);
		zos.closeArchiveEntry();
	}

	/**
	 * Writes the given content into the ZIP file. Slices up the content into chunks of
	 * {@link #LOG_CHAR_CHUNK_SIZE} characters.
	 */
	private static void writeZipEntry(ZipArchiveOutputStream zos, String entryName, CharSequence content)
			throws IOException {
		zos.putArchiveEntry(new ZipArchiveEntry(entryName));
		// Walks the content in windows of LOG_CHAR_CHUNK_SIZE characters. For example, 2,500,000
		// chars give the ranges [0, 1048576), [1048576, 2097152) and [2097152, 2500000). Empty
		// content skips the loop and leaves an empty entry.
		for (int beginningOfChunk = 0, endOfContent = content.length(); beginningOfChunk < endOfContent; ) {
			int endOfChunk = Math.min(beginningOfChunk + LOG_CHAR_CHUNK_SIZE, endOfContent);
			// The third argument of CharBuffer.wrap is an exclusive end index, not a length, which
			// is why endOfChunk is passed.
			CharBuffer contentChunk = CharBuffer.wrap(content, beginningOfChunk, endOfChunk);
			// Encoding per chunk keeps the temporary byte buffer to the size of one chunk rather
			// than the whole content.
			ByteBuffer encodedChunk = StandardCharsets.UTF_8.encode(contentChunk);
			// The encoded buffer starts at position 0 and its limit is the encoded byte count. Its
			// backing array can be longer, so only bytes up to the limit are written.
			zos.write(encodedChunk.array(), encodedChunk.position(), encodedChunk.limit());

			beginningOfChunk = endOfChunk;
		}
		zos.closeArchiveEntry();
	}

	/** Writes the user's request into the given ZIP stream. */
	private void writeRequestContent(SupportRequestIndex requestIndex, ZipArchiveOutputStream zos)
			throws StorageException, IOException, InternalServiceException {
		// The request must have been stored by an earlier POST from the same user.
		String user = getUser()
				.getUsername();
		SupportRequestIndex.SupportRequestData requestData = requestIndex.getValue(user);
		if (requestData == null)
			throw new InternalServiceException("No support request found for " + user);

		// PrintWriter over a StringWriter adds no buffer of its own, so out.toString() sees every
		// printed line without a flush. The print methods also never throw IOException here.
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);

		// The order of these calls is the order of the sections in request.txt.
		appendRequestData(requestData, writer);
		appendLicenseInfo(writer);
		appendSystemInfo(writer);
		appendUserAgentStatistics(writer);
		appendProjectState(writer);
		appendCustomCheckInfo(writer);
		appendExecutionStatus(writer);

		writeZipEntry(zos, "request.txt", out.toString());
	}

	/**
	 * Lists each project with its state, one per line, in the iteration order of the map returned
	 * by getProjectStates.
	 */
	private void appendProjectState(PrintWriter writer) throws StorageException {
		appendSection("Project state", writer);
		ProjectsState projectsState = PerspectiveContextUtils.getProjectsState(getServiceInfo());
		projectsState.getProjectStates()
				.forEach((project, state) -> writer.println(project + ": " + state));
	}

	/**
	 * Lists registered checks sorted by class name, so the output is stable between downloads.
	 * Checks whose class name starts with "eu.cqse.check" are skipped, so only checks outside that
	 * package appear.
	 */
	@SuppressWarnings("deprecation")
	private static void appendCustomCheckInfo(PrintWriter writer) {
		appendSection("Custom Checks", writer);
		Collection<CheckInfo> checkInfos = CollectionUtils.sort(CheckRegistry.getInstance().getChecksInfos(),
				Comparator.comparing(CheckInfo::getCheckClassName));
		for (CheckInfo checkInfo : checkInfos) {
			if (checkInfo.getCheckClassName().startsWith("eu.cqse.check")) {
				continue;
			}
			writer.println(checkInfo.getCheckClassName() + " (" + checkInfo.getName() + ")");
		}
	}

	/** Appends the previously entered text from the user. */
	private void appendRequestData(SupportRequestIndex.SupportRequestData requestData, PrintWriter writer) {
		// The header names the user and the moment the ZIP is built, not the moment the request
		// was stored.
		User user = getServiceInfo().getUser();
		writer.println("Melnevo Support Request, generated by " + user + " on " + DateUtils
				.getNow());

		appendSection("Problem Description", writer);
		writer.println(requestData.problemDescription);
		writer.println();
		writer.println("User Agent: " + requestData.userAgent);
		writer.println();
	}

	/** Writes a nice looking headline. */
	private static void appendSection(String sectionName, PrintWriter writer) {
		writer.println();
		writer.println("### " + sectionName + " ###");
	}

	/** Appends general license information. */
	private void appendLicenseInfo(PrintWriter writer) throws StorageException {
		LicenseManager licenseManager = LicenseManager.getInstance();
		License license = licenseManager.getLicense();

		appendSection("License information", writer);
		// With no license, the manager's error messages are printed one per line instead of
		// license details.
		if (license != null) {
			writer.println(license.getInfoString());
		} else {
			writer.println("No valid license found");
			writer.println(StringUtils.concat(licenseManager.getErrors(), StringUtils.LINE_SEPARATOR));
		}

		writer.println();
		// The instance id is looked up from the server option index on each download.
		writer.println("Instance id: " + InstanceIdOption.getId(openGlobalIndex(ServerOptionIndex.class, null)));
		writer.println();
	}

	/** Appends general system information. */
	private void appendSystemInfo(PrintWriter writer) throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class, null);
		// groupingBy collects into a map without a defined key order, so process sections may
		// appear in any order. Inside each process, fragments are sorted by fragment order and
		// then by caption.
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments()
				.stream().collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));

		for (String processId : byProcessId.keySet()) {
			appendSection("System Information for Process " + processId, writer);

			for (SystemInfoFragmentBase fragment : CollectionUtils.sort(byProcessId.get(processId),
					Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
							.thenComparing(SystemInfoFragmentBase::getFragmentCaption))) {
				writer.println(fragment.getFragmentCaption() + ":");
				for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
					writer.println(entry.getName() + ": " + entry.getValue());
				}
			}
		}
	}

	/**
	 * Prints each user agent with its count from the user agents index, in the key order the
	 * CounterSet returns.
	 */
	private void appendUserAgentStatistics(PrintWriter printWriter) throws StorageException {
		UserAgentsIndex userAgentsIndex = openGlobalIndex(UserAgentsIndex.class, null);

		appendSection("User Agents", printWriter);
		CounterSet<String> userAgentFrequency = userAgentsIndex.getUserAgentFrequency();
		for (String userAgent : userAgentFrequency.getKeys()) {
			printWriter.println(userAgent + " (" + userAgentFrequency.getValue(userAgent) + " users)");
		}
	}

	/** Appends the current job queue, the worker cluster status and the stack traces of all threads. */
	private void appendExecutionStatus(PrintWriter writer) throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		appendSection("Job Queue", writer);

		List<JobDescriptor> jobs = ExecutionStatusService.extractJobQueue(getServiceInfo());
		// An empty queue is printed as "<empty>" so the section is never left blank.
		if (jobs.isEmpty()) {
			writer.println("<empty>");
		} else {
			writer.println(StringUtils.concat(jobs, StringUtils.LINE_SEPARATOR));
		}

		appendSection("Worker Cluster Status", writer);

		List<WorkerClusterStatus> clusterStatusList = workerIndex.getWorkerClusterStatusAccess()
				.listAll();
		for (WorkerClusterStatus clusterStatus : clusterStatusList) {
			writer.println("Cluster " + clusterStatus.getProcessId());
			// Each worker thread is printed with its id and task name, and the running time is
			// appended only when a task name is present.
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				writer.print(threadStatus.getWorkerId() + ": ");
				writer.print(threadStatus.getTaskName());

				if (!StringUtils.isEmpty(threadStatus.getTaskName())) {
					// The elapsed time is integer-divided into whole seconds; a task started
					// 125,900 ms ago prints "running for 125s".
					writer.println(", running for "
							+ (System.currentTimeMillis() - threadStatus.getStartTimestamp()) / 1000 + "s");
				} else {
					writer.println();
				}
			}
		}

		// The thread dump ends request.txt, after the queue and cluster sections.
		appendStackTracesOfAllThreads(writer);
	}

	/**
	 * Appends all thread stack traces to the given print writer.
	 */
	@SuppressWarnings("deprecation")
	public static void appendStackTracesOfAllThreads(PrintWriter writer) {
		// The predicate accepts every thread, so this delegates to the filtered variant with no
		// filtering.
		appendStackTracesOfThreads(writer, thread -> true);
	}

	/**
	 * Appends all thread stack traces fulfilling the given filter to the given print writer.
	 */
	@SuppressWarnings("deprecation")
	public static void appendStackTracesOfThreads(PrintWriter writer, Predicate<Thread> filter) {
		appendSection("Threads", writer);

		// getAllStackTraces takes one snapshot; threads that start or end afterwards are not
		// reflected. A thread's array can be empty, in which case only its header and a blank line
		// are printed.
		Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> stData : stackTraces.entrySet()) {
			if (!filter.test(stData.getKey())) {
				continue;
			}

			// Thread's toString output serves as the header line for each thread, followed by its
			// frames indented by two spaces.
			writer.println(stData.getKey());

			for (StackTraceElement stElement : stData.getValue()) {
				writer.print("  ");
				writer.println(stElement);
			}
			writer.println();
		}
	}
}
