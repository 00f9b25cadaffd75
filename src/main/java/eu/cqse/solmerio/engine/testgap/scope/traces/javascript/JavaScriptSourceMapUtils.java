/*
 * Static, stateless helpers in two stages: decodeSourceMap turns a mappings string into per-line
 * segment lists with decodeVlqValues, and mapToOriginalSourceLineRegion looks up positions in such
 * lists through findSegment. Generated lines are 1-based in lookups but 0-based as list indices,
 * and columns are 0-based throughout.
 */
package eu.cqse.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Decodes the mappings of source maps and maps positions of generated files back to the original sources. */
public class JavaScriptSourceMapUtils {

	/** The digits of Base64, in the order of their values. */
	private static final String BASE64_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The bit of a Base64 VLQ digit that says that more digits of the same value follow. */
	private static final int VLQ_CONTINUATION_BIT = 32;

	/**
	 * Decodes the mappings of a source map: one list per generated line, with a segment per mapped column in the
	 * order of the mappings. A segment that maps a column to no original position is null.
	 *
	 * @throws SolmeRioException if the mappings hold a character that is no Base64 digit, end within a value, or
	 *                           have a segment of other than 1, 4 or 5 values.
	 */
	public static List<List<Base64DecodedSegment>> decodeSourceMap(String mappings) throws SolmeRioException {
		List<List<Base64DecodedSegment>> lines = new ArrayList<>();
		// All values but the generated column are relative to the previous segment, across lines.
		int[] state = new int[4];
		// The limit -1 keeps trailing empty lines, so there is one entry per generated line:
		// "AAAA;;" gives three lines, the last two empty.
		for (String line : mappings.split(";", -1)) {
			List<Base64DecodedSegment> segments = new ArrayList<>();
			state[0] = 0;
			for (String segment : line.split(",")) {
				if (segment.isEmpty()) {
					continue;
				}
				List<Integer> values = decodeVlqValues(segment);
				if (values.size() != 1 && values.size() != 4 && values.size() != 5) {
					throw new SolmeRioException("Invalid source map segment '" + segment + "' with " + values.size()
							+ " values.");
				}
				// Only the first four values accumulate, so a one-value segment moves only the
				// column and any fifth value is dropped.
				for (int i = 0; i < Math.min(values.size(), state.length); i++) {
					state[i] += values.get(i);
				}
				if (values.size() == 1) {
					// Columns with no original position stay in the list as null, and findSegment
					// skips them.
					segments.add(null);
				} else {
					// The original column in state[3] is accumulated but not stored.
					segments.add(new Base64DecodedSegment(state[0], state[1], state[2] + 1));
				}
			}
			lines.add(segments);
		}
		return lines;
	}

	/** Returns the signed values of a Base64 VLQ segment. */
	private static List<Integer> decodeVlqValues(String segment) throws SolmeRioException {
		List<Integer> values = new ArrayList<>();
		int value = 0;
		int shift = 0;
		for (char c : segment.toCharArray()) {
			int digit = BASE64_DIGITS.indexOf(c);
			if (digit < 0) {
				throw new SolmeRioException("Invalid Base64 character '" + c + "' in source map segment " + segment);
			}
			// Each digit adds its low five bits, least significant group first. For "gB", g is 32
			// with the continuation bit set and adds 0, then B is 1 and adds 1 << 5 = 32; 32 >>> 1
			// = 16 with the sign bit clear.
			value += (digit & (VLQ_CONTINUATION_BIT - 1)) << shift;
			shift += 5;
			// A digit without the continuation bit ends the value: "C" (2) gives 1 and "D" (3)
			// gives -1.
			if ((digit & VLQ_CONTINUATION_BIT) == 0) {
				// The lowest bit is the sign.
				values.add((value & 1) == 1 ? -(value >>> 1) : value >>> 1);
				value = 0;
				shift = 0;
			}
		}
		// A non-zero shift means the last digit still had its continuation bit set.
		if (shift != 0) {
			throw new SolmeRioException("Source map segment " + segment + " ends within a value.");
		}
		return values;
	}

	/**
	 * Maps the region between two positions of the generated file (the end exclusive, as Istanbul gives it) to the
	 * lines of the original source file that its start and end come from. Returns null if either position maps to no
	 * original position, or the two map to different source files.
	 */
	public static ReverseMappingResult mapToOriginalSourceLineRegion(GeneratedFilePosition start,
			GeneratedFilePosition end, JavaScriptSourceMap sourceMap) {
		Base64DecodedSegment startSegment = findSegment(start.line, start.column, sourceMap.getDecodedMapping());
		// The end is exclusive, so the last covered character is one column earlier: an end at
		// column 10 is looked up at column 9. An end at column 0 becomes -1, for which findSegment
		// returns the line's first mapped segment.
		Base64DecodedSegment endSegment = findSegment(end.line, end.column - 1, sourceMap.getDecodedMapping());
		if (startSegment == null || endSegment == null
				|| startSegment.getOriginalFileIndex() != endSegment.getOriginalFileIndex()) {
			return null;
		}
		return new ReverseMappingResult(sourceMap.getSources().get(startSegment.getOriginalFileIndex()),
				startSegment.getOriginalLineNumber(), endSegment.getOriginalLineNumber());
	}

	/**
	 * Returns the segment that holds the position of the line (1-based) and column: the last mapped segment of the line
	 * that starts at or before the column, else the first mapped segment of the line; null if the line has none.
	 */
	private static Base64DecodedSegment findSegment(int line, int column,
			List<List<Base64DecodedSegment>> decodedMapping) {
		if (line < 1 || line > decodedMapping.size()) {
			return null;
		}
		Base64DecodedSegment result = null;
		for (Base64DecodedSegment segment : decodedMapping.get(line - 1)) {
			if (segment == null) {
				continue;
			}
			// Relies on a line's segments being in ascending column order. The first mapped
			// segment is always taken, even when it lies past the column. With segments at columns
			// 4, 10 and 20, column 12 gives 10, column 2 gives 4 and column 25 gives 20.
			if (result != null && segment.getGeneratedColumn() > column) {
				break;
			}
			result = segment;
		}
		return result;
	}

	/** A position in a generated file. */
	public static class GeneratedFilePosition {

		/** The line (1-based). */
		private final int line;

		/** The column (0-based). */
		private final int column;

		/** Constructor. */
		public GeneratedFilePosition(int line, int column) {
			this.line = line;
			this.column = column;
		}
	}

	/** The lines of an original source file that a region of a generated file maps to. */
	public static class ReverseMappingResult {

		/** The original source file, as the source map names it. */
		public final String sourceFileName;

		/** The first line (1-based). */
		public final int startLine;

		/** The last line (1-based). */
		public final int endLine;

		/** Constructor. */
		public ReverseMappingResult(String sourceFileName, int startLine, int endLine) {
			this.sourceFileName = sourceFileName;
			this.startLine = startLine;
			this.endLine = endLine;
		}
	}
}
