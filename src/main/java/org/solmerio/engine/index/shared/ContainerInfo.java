/*
 * Models a folder node: its uniform path, a sorted set of child paths and an optional hash per
 * child. Children are added together with a hash, and a child counts as a container when its hash
 * starts with the container prefix, so insertOrUpdateChildContainer and childIsAContainer both
 * rely on that one convention. Removing children keeps the child set and the hash map in step.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.TreeSet;

/** A container (folder) of a project's code and the uniform paths of its direct children. */
public class ContainerInfo {

	/** The prefix of the hash of a child that is a container. */
	private static final String CONTAINER_HASH_PREFIX = "container:";

	/** The uniform path of the container. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The uniform paths of the children. */
	@JsonProperty("children")
	private final Set<String> children;

	/** The hashes of the children that have one: "container:" and a name for a container, else a content hash. */
	@JsonProperty("childHashes")
	private Map<String, String> childHashes = new TreeMap<>();

	/** Constructor. */
	@JsonCreator
	public ContainerInfo(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("children") Set<String> children) {
		this.uniformPath = uniformPath;
		// Copying into a TreeSet gives sorted iteration and a set that can change even when
		// Set.of() is passed in; removeMatchingChildren and insertOrUpdateChildElementWithHash
		// need that.
		this.children = new TreeSet<>(children);
	}

	/** Constructor of a container without children. */
	public ContainerInfo(String uniformPath) {
		this(uniformPath, Set.of());
	}

	/** Removes the children whose uniform paths match the predicate. */
	public void removeMatchingChildren(Predicate<String> predicate) {
		// Both collections are filtered with the same predicate, so no hash is left behind for a
		// removed child.
		children.removeIf(predicate);
		childHashes.keySet().removeIf(predicate);
	}

	/** Returns whether the container has no children. */
	@JsonIgnore
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/** Returns the hash of the child, or "" if it has none. */
	public String getHash(String child) {
		// A child without a hash yields an empty string rather than null, so callers such as
		// childIsAContainer can call string methods on the result directly.
		return childHashes.getOrDefault(child, "");
	}

	/** Returns whether the child is marked as a container. */
	public boolean childIsAContainer(String child) {
		// Example: the hash "container:src" marks the child as a container, while a content hash
		// or no hash at all does not.
		return getHash(child).startsWith(CONTAINER_HASH_PREFIX);
	}

	/** Adds the child, or updates its hash. */
	public void insertOrUpdateChildElementWithHash(String child, String hash) {
		// The set keeps each child once; a second call for the same child only replaces its hash.
		children.add(child);
		childHashes.put(child, hash);
	}

	/** Adds the child as a container with the name, or marks it as one. */
	public void insertOrUpdateChildContainer(String child, String containerName) {
		// The name is stored after the prefix and not checked in any other way.
		insertOrUpdateChildElementWithHash(child, CONTAINER_HASH_PREFIX + containerName);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform paths of the children. */
	public Set<String> getChildren() {
		// Returns the live set, so changes by the caller alter this container.
		return children;
	}
}
