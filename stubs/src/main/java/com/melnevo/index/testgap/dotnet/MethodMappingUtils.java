// Stand-in for the analysis engine's reader of .NET program databases. It reads one format, Mono's symbol files (.mdb,
// version 50, as Debian's mono-mcs writes them with -debug); Portable and Windows PDB files are not read, since no
// served library reads them and no compiler here writes them. A method is mapped to the lines of its sequence points
// in the first source file they name. Source file names are taken as uniform paths, with '\' turned into '/' and a
// leading "./" dropped, so the program is built with -pathmap:REPOSITORY=. to name files relative to the repository.
package com.melnevo.index.testgap.dotnet;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

/** Extracts the source locations of the methods in .NET symbol files. */
public class MethodMappingUtils {

	/** The magic number a Mono symbol file starts with. */
	private static final long MDB_MAGIC = 0x45e82623fd7fa614L;

	/** The version of the Mono symbol file format that is read. */
	private static final int MDB_VERSION = 50;

	/**
	 * Reads the symbol files and stores their methods' source locations, keyed by the assembly (the file name without
	 * ".dll.mdb" or the like) and the method's metadata token.
	 */
	public static void extractAndStoreMethodMappings(List<File> symbolFiles, DotNetMethodMappingIndex index)
			throws IOException, StorageException {
		PairList<String, SourceLocation> mappings = new PairList<>();
		for (File symbolFile : symbolFiles) {
			String assemblyName = symbolFile.getName().replaceFirst("(?i)(\\.(dll|exe))?\\.(mdb|pdb)$", "");
			try {
				readMethods(ByteBuffer.wrap(Files.readAllBytes(symbolFile.toPath())).order(ByteOrder.LITTLE_ENDIAN),
						assemblyName + DotNetMethodMappingIndex.KEY_SEPARATOR, mappings);
			} catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
				throw new IOException("Malformed symbol file " + symbolFile.getName(), e);
			}
		}
		index.setValues(mappings);
	}

	/** Reads the methods of one symbol file into the mappings. */
	private static void readMethods(ByteBuffer data, String keyPrefix, PairList<String, SourceLocation> mappings)
			throws IOException {
		if (data.remaining() < 16 || data.getLong() != MDB_MAGIC || data.getInt() != MDB_VERSION) {
			throw new IOException("Not a Mono symbol file of version " + MDB_VERSION);
		}
		data.position(32);
		int[] table = new int[20];
		for (int i = 0; i < table.length; i++) {
			table[i] = data.getInt();
		}
		Map<Integer, String> sources = new HashMap<>();
		for (int i = 0; i < table[6]; i++) {
			data.position(table[7] + i * 8);
			int sourceIndex = data.getInt();
			data.position(data.getInt());
			byte[] name = new byte[readCompressed(data)];
			data.get(name);
			sources.put(sourceIndex, new String(name, StandardCharsets.UTF_8).replace('\\', '/').replaceFirst("^\\./",
					""));
		}
		for (int i = 0; i < table[9]; i++) {
			data.position(table[10] + i * 12);
			long token = Integer.toUnsignedLong(data.getInt());
			data.getInt();
			data.position(data.getInt());
			SourceLocation location = readLocation(data, sources, table[16], table[17], table[18]);
			if (location != null) {
				mappings.add(keyPrefix + token, location);
			}
		}
	}

	/**
	 * Runs a method's line number program (DWARF-like: special opcodes advance offset and line, standard opcodes copy,
	 * advance and set the file, extended opcodes end it or toggle hidden lines) and returns the location spanned by its
	 * visible lines in the first file, or null if it has none.
	 */
	private static SourceLocation readLocation(ByteBuffer data, Map<Integer, String> sources, int lineBase,
			int lineRange, int opcodeBase) throws IOException {
		int file = 1;
		int line = 1;
		boolean hidden = false;
		String path = null;
		int start = Integer.MAX_VALUE;
		int end = 0;
		while (true) {
			int opcode = data.get() & 0xff;
			boolean emit = false;
			if (opcode == 0) {
				int size = data.get() & 0xff;
				int next = data.position() + size;
				int extended = data.get() & 0xff;
				if (extended == 1) {
					break;
				} else if (extended == 0x40) {
					hidden = !hidden;
				}
				data.position(next);
			} else if (opcode >= opcodeBase) {
				line += lineBase + (opcode - opcodeBase) % lineRange;
				emit = true;
			} else if (opcode == 1) {
				emit = true;
			} else if (opcode == 2) {
				readCompressed(data);
			} else if (opcode == 3) {
				line += readCompressed(data);
			} else if (opcode == 4) {
				file = readCompressed(data);
			} else if (opcode != 8) {
				throw new IOException("Unknown line number opcode " + opcode);
			}
			String current = sources.get(file);
			if (emit && !hidden && current != null && line > 0 && line < 0xfeefee
					&& (path == null || path.equals(current))) {
				path = current;
				start = Math.min(start, line);
				end = Math.max(end, line);
			}
		}
		if (path == null) {
			return null;
		}
		return new SourceLocation(path, new LineBasedRegion(start, end));
	}

	/** Reads a number of 7 bits a byte, least significant first; negative numbers wrap around as 32-bit values. */
	private static int readCompressed(ByteBuffer data) {
		int value = 0;
		int shift = 0;
		int next;
		do {
			next = data.get() & 0xff;
			value |= (next & 0x7f) << shift;
			shift += 7;
		} while ((next & 0x80) != 0);
		return value;
	}
}
