// Stand-in for the analysis engine's shallow parser: the kinds of entities it finds.
package eu.cqse.check.framework.shallowparser.framework;

/** The kinds of shallow entities. */
public enum EShallowEntityType {

	/** A class, interface or enum. */
	TYPE,

	/** A field of a type. */
	ATTRIBUTE,

	/** A method or constructor. */
	METHOD,

	/** A statement of a method. */
	STATEMENT
}
