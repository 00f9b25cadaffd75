// Stand-in for the analysis engine's shallow parser: an entity of a file (type, attribute, method, statement) with
// its lines, the text of its head and its children.
package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.List;

/** An entity found by the shallow parser. */
public class ShallowEntity {

	/** The kind. */
	private final EShallowEntityType type;

	/** The subtype: the keyword of a statement ("if", "else", "for", ...), "simple statement", "method", ... */
	private final String subtype;

	/** The name (of types, attributes and methods), else null. */
	private final String name;

	/** The text of the entity's head line (for a simple statement, the statement). */
	private final String text;

	/** The first line (1-based). */
	private final int startLine;

	/** The last line; set when the entity ends. */
	private int endLine;

	/** The enclosing entity, or null. */
	private final ShallowEntity parent;

	/** The children, in order. */
	private final List<ShallowEntity> children = new ArrayList<>();

	/** Constructor; the entity is added to the children of the parent. */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, String text, int startLine,
			ShallowEntity parent) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.text = text;
		this.startLine = startLine;
		this.endLine = startLine;
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	/** Returns the kind. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype. */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name, or null. */
	public String getName() {
		return name;
	}

	/** Returns the text of the head line. */
	public String getText() {
		return text;
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Sets the last line. */
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	/** Returns the enclosing entity, or null. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the children. */
	public List<ShallowEntity> getChildren() {
		return children;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " " + subtype + (name == null ? "" : " " + name) + " [" + startLine + "-" + endLine + "]";
	}
}
