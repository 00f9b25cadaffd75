/*
 * Holds a source map as Jackson binds it from JSON, plus its decoded mappings. Jackson leaves the
 * decoded mappings out, so they must be set through setDecodedMapping, for example with the output
 * of decodeSourceMap, before mapToOriginalSourceLineRegion reads them, since findSegment calls
 * size() on them. Decoded segments point into getSources() by index.
 */
package eu.cqse.solmerio.engine.testgap.scope.traces.javascript;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A source map (revision 3) of one generated JavaScript file: the original sources and the mappings from positions
 * in the generated file to positions in them.
 */
public class JavaScriptSourceMap {

	/** The revision of the source map format. */
	@JsonProperty("version")
	private int version;

	/** The name of the generated file. */
	@JsonProperty("file")
	private String file;

	/** The root that the sources are relative to, or null. */
	@JsonProperty("sourceRoot")
	private String sourceRoot;

	/** The original source files. */
	@JsonProperty("sources")
	private List<String> sources;

	/** The contents of the original source files, or null. */
	@JsonProperty("sourcesContent")
	private List<String> sourcesContent;

	/** The symbol names the mappings refer to. */
	@JsonProperty("names")
	private List<String> names;

	/** The mappings, encoded as Base64 VLQ segments (";" between generated lines, "," between segments). */
	@JsonProperty("mappings")
	private String mappings;

	/** The decoded mappings (see {@link JavaScriptSourceMapUtils#decodeSourceMap(String)}), or null. */
	@JsonIgnore
	private List<List<Base64DecodedSegment>> decodedMapping;

	/** Returns the name of the generated file. */
	public String getFile() {
		return file;
	}

	/** Returns the original source files. */
	public List<String> getSources() {
		// The order matters, because a segment's original file index selects an entry of this
		// list.
		return sources;
	}

	/** Returns the encoded mappings. */
	public String getMappings() {
		return mappings;
	}

	/** Returns the decoded mappings, or null if they were not decoded. */
	public List<List<Base64DecodedSegment>> getDecodedMapping() {
		// Null until setDecodedMapping is called, since deserializing never fills it.
		return decodedMapping;
	}

	/** Sets the decoded mappings. */
	public void setDecodedMapping(List<List<Base64DecodedSegment>> decodedMapping) {
		// Keeps the given list itself, so later changes to it show through the getter.
		this.decodedMapping = decodedMapping;
	}
}
