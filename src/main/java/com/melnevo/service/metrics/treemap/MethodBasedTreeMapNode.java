/*
 * Tree map node for test gap data: folders and files carry only a uniform path, methods also carry
 * region, name, test gap state and last change. findOrCreateNode walks a slash-separated path from
 * the root, creating the folder and file nodes on the way, and method nodes are built with the
 * public constructor. Getter detection is turned off, so the annotated fields decide what reaches
 * the JSON.
 */
package com.melnevo.service.metrics.treemap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;

/**
 * A node of the test gap tree map: a folder or file (uniform path only) or a method with its region, name, test gap
 * state and last change.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	/** The region of the method in its file, null for folders and files. */
	@JsonProperty("region")
	private OffsetBasedRegion region;

	/** The name of the method, null for folders and files. */
	@JsonProperty("methodName")
	private String methodName;

	/** The test gap state of the method, null for folders and files. */
	@JsonProperty("testGapState")
	private ETestGapState testGapState;

	/** The issue of the method's last change, if known. */
	@JsonProperty("lastChangedInIssueId")
	private String lastChangedInIssueId;

	/** The time of the method's last change, if known. */
	@JsonProperty("lastChangeTimestamp")
	private Long lastChangeTimestamp;

	/** Constructor of the root node. */
	public MethodBasedTreeMapNode() {
		// The root node has a null uniform path.
		this(null);
	}

	/** Constructor of a folder or file node. */
	private MethodBasedTreeMapNode(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Constructor of a method node. */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
			ETestGapState testGapState, String lastChangedInIssueId, Long lastChangeTimestamp) {
		this(uniformPath);
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.testGapState = testGapState;
		this.lastChangedInIssueId = lastChangedInIssueId;
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** Sets the area. */
	public void setArea(double area) {
		this.area = area;
	}

	/** Returns the node of the given uniform path below the root, creating it and its missing parents. */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		MethodBasedTreeMapNode node = root;
		// For "src/a/B.java" the segments are src, a and B.java, and the nodes get the paths
		// "src", "src/a" and "src/a/B.java".
		String[] segments = uniformPath.split("/");
		StringBuilder path = new StringBuilder();
		for (String segment : segments) {
			// The path grows segment by segment, so every node stores its full path from the root,
			// not just its own segment.
			if (path.length() > 0) {
				path.append('/');
			}
			path.append(segment);
			MethodBasedTreeMapNode child = node.getChild(segment);
			// A method node found under the segment's name is never reused as a folder or file; a
			// new node for that path is added beside it.
			if (child == null || child.methodName != null) {
				child = new MethodBasedTreeMapNode(path.toString());
				node.addChild(child);
			}
			node = child;
		}
		return node;
	}
}
