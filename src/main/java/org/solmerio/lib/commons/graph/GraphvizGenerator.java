/*
 * Runs 'dot' as a child process and writes the DOT source to its standard input as UTF-8. 'dot'
 * writes the image to the absolute path of the output file. Standard input must be closed before
 * the output is read, and the output must be read before waiting for the exit code. If the order
 * were different, the process or this thread could block on a full pipe. Any combined output is
 * kept and becomes the message when 'dot' fails.
 */
package org.solmerio.lib.commons.graph;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Lays out graphs in the DOT language with the 'dot' program of Graphviz. */
public class GraphvizGenerator {

	/** Writes the layout of the DOT graph in the format to the file. */
	public void generateFile(String dotSource, File outputFile, EGraphvizOutputFormat format)
			throws GraphvizException, IOException {
		ProcessBuilder builder = new ProcessBuilder("dot", "-T" + format.getFormatName(), "-o",
				outputFile.getAbsolutePath());
		// Merging standard error into standard output means one read drains both streams, and the
		// error text ends up in the failure message.
		builder.redirectErrorStream(true);
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new GraphvizException("Could not run 'dot' of Graphviz: " + e.getMessage(), e);
		}
		// Closing standard input tells 'dot' the source is complete; without the close it would
		// wait for more input and never exit.
		try (OutputStream input = process.getOutputStream()) {
			input.write(dotSource.getBytes(StandardCharsets.UTF_8));
		}
		// The output is drained before waitFor, so 'dot' can't stall writing to a pipe that nobody
		// reads.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new GraphvizException("Graphviz failed: " + output);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that InterruptedException cleared, so code further up
			// the call stack still sees the interrupt.
			Thread.currentThread().interrupt();
			throw new GraphvizException("Interrupted while waiting for Graphviz", e);
		}
	}
}
