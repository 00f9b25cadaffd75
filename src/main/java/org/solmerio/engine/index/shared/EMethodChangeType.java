package org.solmerio.engine.index.shared;

/** The kind of change of a method in one commit of its history. */
public enum EMethodChangeType {
}
