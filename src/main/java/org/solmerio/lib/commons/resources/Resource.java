/*
 * Wraps the class-path URL of a resource that was found through a context class. It can return the
 * file name, test the extension, or read the content as bytes or as UTF-8 text. Instances come
 * only from the factory methods, so the URL is never null. asOptional reports a missing resource
 * as an empty Optional, and "of" reports it with an exception. Each read opens the URL again, so
 * the content is loaded again every time.
 */
package org.solmerio.lib.commons.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** A file on the class path. */
public class Resource {

	/** The URL of the file. */
	private final URL url;

	/** Constructor. */
	private Resource(URL url) {
		this.url = url;
	}

	/** Returns the resource at the path relative to the class (absolute if it starts with '/'), if there is one. */
	public static Optional<Resource> asOptional(Class<?> contextClass, String path) {
		// Class.getResource returns null when nothing is found, and ofNullable turns that into an
		// empty Optional.
		return Optional.ofNullable(contextClass.getResource(path)).map(Resource::new);
	}

	/** Returns the resource at the path relative to the class; throws if there is none. */
	public static Resource of(Class<?> contextClass, String path) {
		return asOptional(contextClass, path)
				.orElseThrow(() -> new IllegalArgumentException("No resource " + path + " beside " + contextClass.getName()));
	}

	/** Returns the file name, without the folders. */
	public String getName() {
		String path = url.getPath();
		// If the path has no '/', lastIndexOf gives -1, so the whole path is kept.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Returns whether the file name ends with one of the extensions (given without the dot, case ignored). */
	public boolean hasExtension(String... extensions) {
		String name = getName().toLowerCase();
		for (String extension : extensions) {
			// The check adds the dot itself, so for "icon.SVG", hasExtension("svg") is true, while
			// a file named "xsvg" doesn't match "svg".
			if (name.endsWith("." + extension.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** Returns the content. */
	public byte[] getAsByteArray() {
		try (InputStream input = url.openStream()) {
			return input.readAllBytes();
		} catch (IOException e) {
			// Read failures are wrapped in an unchecked exception, so callers don't have to
			// declare IOException.
			throw new UncheckedIOException("Could not read " + url, e);
		}
	}

	/** Returns the content as UTF-8 text. */
	public String getContentAsRawString() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}
}
