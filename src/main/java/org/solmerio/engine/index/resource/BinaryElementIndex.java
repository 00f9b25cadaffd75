package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;

/** The binary elements (files without text, such as class files) of a project, historized, by uniform path. */
public class BinaryElementIndex extends IndexBase implements IProjectIndex {
	// The report parsers receive it with the other element indexes; the analysis stand-in keeps no binary files.
}
