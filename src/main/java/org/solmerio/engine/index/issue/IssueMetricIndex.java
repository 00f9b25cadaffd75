/*
 * Stores issue metric descriptors by name and presents them as a tree of uniform paths below
 * ISSUES_ROOT. Every metric name becomes the path ISSUES_ROOT + "/" + name; that path is a file,
 * and each of its leading parts, the root included, is a container. The resource type, container
 * and child lookups all rebuild this path list from the stored keys and compare strings, so no
 * tree is stored.
 */
package org.solmerio.engine.index.issue;

import org.solmerio.engine.index.shared.ContainerInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The issue metrics of a project by name, seen under their own uniform paths below {@link #ISSUES_ROOT} (the root, a
 * slash and the name): each path of a stored issue metric is a file, its folders are containers.
 */
public class IssueMetricIndex extends ValueIndexBase<IssueMetricDescriptor> implements IProjectIndex {

	/** The root of the uniform paths of issue metrics. */
	public static final String ISSUES_ROOT = "-issues-";

	/** Constructor. */
	public IssueMetricIndex() {
		super(IssueMetricDescriptor.class);
	}

	/** Returns the uniform paths of the stored issue metrics, sorted. */
	private List<String> getMetricPaths() throws StorageException {
		List<String> paths = new ArrayList<>();
		for (String name : getAllKeys()) {
			// Example: the metric "bugs/open" becomes "-issues-/bugs/open".
			paths.add(ISSUES_ROOT + "/" + name);
		}
		return paths;
	}

	/** Returns whether the path belongs to the issue metrics. */
	public static boolean isIssueMetricPath(String uniformPath) {
		// The slash check keeps paths such as "-issues-x" outside the issue metrics.
		return uniformPath.equals(ISSUES_ROOT) || uniformPath.startsWith(ISSUES_ROOT + "/");
	}

	/** Returns the type of the path: a stored metric is a file, a folder of one a container. */
	public EResourceType getResourceTypeForPath(String uniformPath) throws StorageException {
		EResourceType[] type = { EResourceType.UNKNOWN };
		for (String metricPath : getMetricPaths()) {
			if (metricPath.equals(uniformPath)) {
				type[0] = EResourceType.FILE;
			} else if (metricPath.startsWith(uniformPath + "/") && type[0] == EResourceType.UNKNOWN) {
				type[0] = EResourceType.CONTAINER;
			}
		}
		return type[0];
	}

	/** Returns the container of the path with its direct children, or null if the path is no container. */
	public ContainerInfo getContainerInfoForPath(String uniformPath) throws StorageException {
		if (getResourceTypeForPath(uniformPath) != EResourceType.CONTAINER) {
			return null;
		}
		return new ContainerInfo(uniformPath, getChildResourceTypesForPath(uniformPath).keySet());
	}

	/** Returns the types of the direct children of the path by their paths. */
	public Map<String, EResourceType> getChildResourceTypesForPath(String uniformPath) throws StorageException {
		Map<String, EResourceType> result = new HashMap<>();
		for (String metricPath : getMetricPaths()) {
			if (!metricPath.startsWith(uniformPath + "/")) {
				continue;
			}
			// The search for the next slash starts just past the path and its slash, so a hit cuts
			// the metric path to the direct child folder. Example: for "-issues-" (8 characters)
			// the search starts at 9; "-issues-/bugs/open" has its next slash at 13, giving the
			// container "-issues-/bugs", while "-issues-/count" has none and is a file.
			int slash = metricPath.indexOf('/', uniformPath.length() + 1);
			if (slash < 0) {
				result.put(metricPath, EResourceType.FILE);
			} else {
				result.put(metricPath.substring(0, slash), EResourceType.CONTAINER);
			}
		}
		return result;
	}
}
