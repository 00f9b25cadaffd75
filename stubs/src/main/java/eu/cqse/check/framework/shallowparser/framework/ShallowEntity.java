// Stand-in for the analysis engine's shallow parser: an entity of a file (type, attribute, method, statement) with
// its lines, the text of its head, its children and the tokens of its lines.
package eu.cqse.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.ShallowEntityVisitorBase;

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

	/** The tokens of the whole file (set on the root entities), or null. */
	private Supplier<List<IToken>> fileTokens;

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

	/** Sets the tokens of the whole file, of which the entity and its descendants hold those of their lines. */
	public void setFileTokens(Supplier<List<IToken>> fileTokens) {
		this.fileTokens = fileTokens;
	}

	/** Returns the tokens of the entity's lines. */
	public List<IToken> includedTokens() {
		ShallowEntity root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root.fileTokens.get().stream().filter(
				token -> token.getLineNumber() + 1 >= startLine && token.getLineNumber() + 1 <= endLine)
				.collect(Collectors.toList());
	}

	/**
	 * Visits the entities and, where the visitor asks for it, their descendants, each entity before its children.
	 */
	public static void traverse(List<ShallowEntity> entities, ShallowEntityVisitorBase visitor) {
		for (ShallowEntity entity : entities) {
			if (visitor.visit(entity)) {
				traverse(entity.children, visitor);
			}
		}
	}
}
