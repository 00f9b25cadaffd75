/*
 * Keeps a historized list of CloneInfo per key for one project, with all storage behavior
 * inherited.
 */
package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The clones of a project by the uniform path of the file that holds them, historized. */
public class CloneListIndex extends ChangeTrackingValueIndexBase<ArrayList<CloneInfo>> implements IProjectIndex {

	/** Constructor. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CloneListIndex() {
		// The raw cast is needed because Java has no class literal for ArrayList<CloneInfo>; the
		// base sees only ArrayList.
		super((Class) ArrayList.class);
	}
}
