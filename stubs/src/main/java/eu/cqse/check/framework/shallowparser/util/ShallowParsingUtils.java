// Stand-in for the analysis engine's shallow parser: a line-based parser of one brace language (Java, and JavaScript
// functions) and the helpers over its entities.
package eu.cqse.check.framework.shallowparser.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.base.Suppliers;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Parses Java-like code line by line: a line that opens a brace starts a type, method or block
 * statement, a closing brace ends it, other lines ending in ";" are attributes (in types) or simple
 * statements (in methods). Comments and blank lines are skipped.
 */
public class ShallowParsingUtils {

	/** A type head. */
	private static final Pattern TYPE = Pattern.compile("\\b(?:class|interface|enum)\\s+(\\w+)");

	/** A method head. */
	private static final Pattern METHOD = Pattern.compile("(\\w+)\\s*\\([^;]*\\)\\s*(?:throws\\s+[\\w.,\\s]+)?\\{$");

	/** A JavaScript function head, with the function's name if it has one. */
	private static final Pattern FUNCTION = Pattern.compile("\\bfunction\\b\\s*\\*?\\s*([\\w$]*)\\s*\\(");

	/** The keywords that start block statements. */
	private static final Pattern KEYWORD = Pattern.compile(
			"^(?:\\}\\s*)?(else if|else|if|for|while|do|try|catch|finally|switch|synchronized)\\b");

	/** An attribute: the name before "=" or ";". */
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*(?:=.*)?;$");

	/** Returns the entities of the text. */
	public static List<ShallowEntity> parse(String text) {
		List<ShallowEntity> roots = new ArrayList<>();
		Deque<ShallowEntity> open = new ArrayDeque<>();
		String[] lines = text.split("\r\n|\r|\n", -1);
		boolean inComment = false;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (inComment || line.startsWith("/*")) {
				inComment = !line.contains("*/");
				continue;
			}
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}
			if (line.startsWith("}")) {
				closeEntity(open, i + 1);
				line = line.substring(1).trim();
				if (!line.endsWith("{")) {
					continue;
				}
			}
			ShallowEntity parent = open.peek();
			if (line.endsWith("{")) {
				ShallowEntity entity = createBlock(line, i + 1, parent);
				if (parent == null) {
					roots.add(entity);
				}
				open.push(entity);
			} else if (parent != null && line.endsWith(";")) {
				createSimple(line, i + 1, parent);
			}
		}
		Supplier<List<IToken>> tokens = Suppliers.memoize(() -> ScannerUtils.getTokens(text, ELanguage.JAVA));
		roots.forEach(root -> root.setFileTokens(tokens));
		return roots;
	}

	/** Ends the innermost open entity at the line. */
	private static void closeEntity(Deque<ShallowEntity> open, int line) {
		if (!open.isEmpty()) {
			open.pop().setEndLine(line);
		}
	}

	/** Creates the entity of a line that opens a block. */
	private static ShallowEntity createBlock(String line, int lineNumber, ShallowEntity parent) {
		Matcher type = TYPE.matcher(line);
		Matcher keyword = KEYWORD.matcher(line);
		if (type.find() && (parent == null || parent.getType() == EShallowEntityType.TYPE)) {
			return new ShallowEntity(EShallowEntityType.TYPE, "class", type.group(1), line, lineNumber, parent);
		}
		if (keyword.find()) {
			return new ShallowEntity(EShallowEntityType.STATEMENT, keyword.group(1), null, line, lineNumber, parent);
		}
		Matcher function = FUNCTION.matcher(line);
		if (function.find()) {
			return new ShallowEntity(EShallowEntityType.METHOD, "function", function.group(1), line, lineNumber, parent);
		}
		Matcher method = METHOD.matcher(line);
		if (parent != null && parent.getType() == EShallowEntityType.TYPE && method.find()) {
			return new ShallowEntity(EShallowEntityType.METHOD, "method", method.group(1), line, lineNumber, parent);
		}
		String subtype = line.contains("->") ? "lambda" : line.contains("new ") ? "anonymous class" : "block";
		return new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, line, lineNumber, parent);
	}

	/** Creates the entity of a line that ends with ";". */
	private static void createSimple(String line, int lineNumber, ShallowEntity parent) {
		if (parent.getType() == EShallowEntityType.TYPE) {
			Matcher attribute = ATTRIBUTE.matcher(line.replaceAll("\\(.*\\)", ""));
			String name = attribute.find() ? attribute.group(1) : null;
			new ShallowEntity(EShallowEntityType.ATTRIBUTE, "attribute", name, line, lineNumber, parent);
		} else {
			new ShallowEntity(EShallowEntityType.STATEMENT, "simple statement", null, line, lineNumber, parent);
		}
	}

	/** Returns the types among the entities whose lines hold the region. */
	public static List<ShallowEntity> getClassEntities(List<ShallowEntity> entities, int startLine, int endLine) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE)) {
			if (type.getStartLine() <= startLine && endLine <= type.getEndLine()) {
				result.add(type);
			}
		}
		return result;
	}

	/** Returns the names of the attributes of the types. */
	public static List<String> getClassAttributes(List<ShallowEntity> types) {
		List<String> names = new ArrayList<>();
		for (ShallowEntity type : types) {
			for (ShallowEntity child : type.getChildren()) {
				if (child.getType() == EShallowEntityType.ATTRIBUTE && child.getName() != null) {
					names.add(child.getName());
				}
			}
		}
		return names;
	}

	/** Returns the statement with the else, catch and finally parts that follow it among its siblings. */
	public static List<ShallowEntity> getCompleteStatement(ShallowEntity statement) {
		List<ShallowEntity> result = new ArrayList<>();
		result.add(statement);
		if (statement.getParent() == null) {
			return result;
		}
		List<ShallowEntity> siblings = statement.getParent().getChildren();
		for (int i = siblings.indexOf(statement) + 1; i < siblings.size(); i++) {
			String subtype = siblings.get(i).getSubtype();
			if (!subtype.startsWith("else") && !subtype.equals("catch") && !subtype.equals("finally")) {
				break;
			}
			result.add(siblings.get(i));
		}
		return result;
	}
}
