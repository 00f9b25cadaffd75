/*
 * Turns an Istanbul coverage JSON string into an object tree. That tree holds the optional
 * "metaData" entry and, for every other top-level entry, the coverage of one generated file keyed
 * by the entry's name. Each file lists its functions by counter id, with their regions, and how
 * often each was called under the same ids. Deserialization is the only entry point; the nested
 * classes are plain field holders.
 */
package com.melnevo.index.report.coverage;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

/**
 * Reads coverage in Istanbul's JSON format (as written to coverage-final.json): an object with the coverage of each
 * generated file under its path, and here also the meta data of the profiled program under "metaData".
 */
public class IstanbulJsonReportParser {

	/** Reads the Istanbul JSON report. */
	public static IstanbulJson deserializeReportJson(String json) throws ReportParserException {
		try {
			// Any SolmeRioException becomes a ReportParserException whose message starts "Invalid
			// Istanbul JSON coverage: ", so callers handle a single checked type.
			return JsonUtils.deserializeFromJsonWithNullCheck(json, IstanbulJson.class);
		} catch (SolmeRioException e) {
			throw new ReportParserException("Invalid Istanbul JSON coverage: " + e.getMessage());
		}
	}

	/** An Istanbul JSON report. */
	public static class IstanbulJson {

		/** The meta data of the profiled program, or null. */
		@JsonProperty("metaData")
		public MetaData metaData;

		/** The coverage of each generated file, by its key in the report. */
		public Map<String, PathData> pathData = new HashMap<>();

		/** Adds the coverage of a generated file; every entry of the report but the meta data is one. */
		@JsonAnySetter
		public void addPathData(String key, PathData data) {
			// Jackson calls this for each top-level property that has no named property, so
			// "metaData" never lands here. A repeated key overwrites the earlier entry in the
			// HashMap.
			pathData.put(key, data);
		}
	}

	/** The meta data of the profiled program. */
	public static class MetaData {

		/** The version of the program, as named when its source maps were uploaded. */
		@JsonProperty("programVersion")
		public String programVersion;
	}

	/** The coverage of one generated file. */
	public static class PathData {

		/** The path of the generated file. */
		@JsonProperty("path")
		public String path;

		/** The functions of the file, by counter id. */
		@JsonProperty("fnMap")
		public Map<String, FunctionSpec> functionDefinitions = new HashMap<>();

		/** How often each function was called, by counter id. */
		@JsonProperty("f")
		public Map<String, Long> functionCounters = new HashMap<>();
	}

	/** A function of a generated file. */
	public static class FunctionSpec {

		/** The region of the whole function, from its head to its end. */
		@JsonProperty("loc")
		private Location totalLocation;

		/** Returns the region of the whole function. */
		public Location getTotalLocation() {
			return totalLocation;
		}
	}

	/** A region of a generated file. */
	public static class Location {

		/** The start. */
		@JsonProperty("start")
		public Position start;

		/** The end. */
		@JsonProperty("end")
		public Position end;

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return start + "-" + end;
		}
	}

	/** A position in a generated file. */
	public static class Position {

		/** The line (1-based). */
		@JsonProperty("line")
		public int line;

		/** The column (0-based). */
		@JsonProperty("column")
		public int column;

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return line + ":" + column;
		}
	}
}
