/*
 * Stores a list of dependency names per uniform path in a change-tracking value index.
 */
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;

/** The names of the dependencies of each file of a project, by uniform path, historized. */
public class DependencyListIndex extends ChangeTrackingValueIndexBase<ArrayList<String>>
		implements IProjectIndexWithDynamicName {

	/** Constructor. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DependencyListIndex() {
		// ArrayList.class is cast raw to fit the generic value type; the class object carries no
		// element type.
		super((Class) ArrayList.class);
	}
}
