package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.function.Predicate;
import java.util.TreeSet;

/** A container (folder) of a project's code and the uniform paths of its direct children. */
public class ContainerInfo {

	/** The uniform path of the container. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The uniform paths of the children. */
	@JsonProperty("children")
	private final Set<String> children;

	/** Constructor. */
	@JsonCreator
	public ContainerInfo(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("children") Set<String> children) {
		this.uniformPath = uniformPath;
		this.children = new TreeSet<>(children);
	}

	/** Constructor of a container without children. */
	public ContainerInfo(String uniformPath) {
		this(uniformPath, Set.of());
	}

	/** Removes the children whose uniform paths match the predicate. */
	public void removeMatchingChildren(Predicate<String> predicate) {
		children.removeIf(predicate);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform paths of the children. */
	public Set<String> getChildren() {
		return children;
	}
}
