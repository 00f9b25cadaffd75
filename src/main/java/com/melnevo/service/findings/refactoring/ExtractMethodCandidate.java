/*
 * Judges one run of consecutive statements of a method as a candidate for extract method, using
 * regular expressions over statement texts rather than a full parse. The constructor splits the
 * method's statements into those before, inside and after the run, and finds the names declared,
 * assigned or read in each part. From these it derives input parameters, return parameters (names
 * written inside and read after) and whether a statement inside starts with a jump. isLongEnough
 * and isExtractable then filter candidates, and getScore with compareTo ranks them. Class
 * attributes listed by the Method never become parameters.
 */
package com.melnevo.service.findings.refactoring;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * A sequence of statements of a method that could become a method of its own. Its input parameters
 * are the local variables (and method parameters) declared before it that it reads; its return
 * parameters the local variables it declares or assigns that are read after it. The score favours
 * long candidates with few parameters.
 */
public class ExtractMethodCandidate implements Comparable<ExtractMethodCandidate> {

	/** The minimum number of lines of a candidate. */
	private static final int MIN_LENGTH = 3;

	/** A declaration of a local variable or parameter: a type, then the name before "=", ";", "," or ")". */
	private static final Pattern DECLARATION = Pattern.compile(
			"\\b([A-Za-z_][\\w.]*)(?:<[^>]*>)?(?:\\[\\])*\\s+([a-z_]\\w*)\\s*(?:=|;|,|\\)|:)");

	/** An assignment. */
	private static final Pattern ASSIGNMENT = Pattern.compile("\\b([a-z_]\\w*)\\s*(?:[-+*/]?=(?!=)|\\+\\+|--)");

	/** An identifier. */
	private static final Pattern IDENTIFIER = Pattern.compile("\\b[a-z_]\\w*\\b");

	/** The keywords a candidate must not hold, since they leave it. */
	private static final Pattern JUMP = Pattern.compile("^(?:return|break|continue)\\b");

	/** The first line. */
	private final int startLine;

	/** The last line. */
	private final int endLine;

	/** The method's length in lines. */
	private final int methodLength;

	/** The input parameters. */
	private final Set<String> inputParameters = new LinkedHashSet<>();

	/** The return parameters. */
	private final Set<String> returnParameters = new LinkedHashSet<>();

	/** Whether a statement leaves the candidate (return, break, continue). */
	private final boolean hasJump;

	/** Constructor; analyses the statements within the method. */
	public ExtractMethodCandidate(Method method, List<ShallowEntity> entities) throws RefactoringAnalysisException {
		// An empty list has no first or last line to take, so it is refused with the checked
		// exception.
		if (entities.isEmpty()) {
			throw new RefactoringAnalysisException("A candidate needs statements.");
		}
		// The span runs from the first entity's start line to the last entity's end line, so the
		// caller must pass entities in source order.
		startLine = entities.get(0).getStartLine();
		endLine = entities.get(entities.size() - 1).getEndLine();
		methodLength = method.getLength();
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				List.of(method.getEntity()), EShallowEntityType.STATEMENT);
		Set<String> declaredBefore = declarations(List.of(method.getEntity().getText()));
		List<String> inside = new ArrayList<>();
		List<String> after = new ArrayList<>();
		// Statements are placed by their start line alone: before the candidate's first line,
		// between its first and last line, or after it.
		for (ShallowEntity statement : statements) {
			if (statement.getStartLine() < startLine) {
				declaredBefore.addAll(declarations(List.of(statement.getText())));
			} else if (statement.getStartLine() <= endLine) {
				inside.add(statement.getText());
			} else {
				after.add(statement.getText());
			}
		}
		// Identifiers only match names starting with a lower-case letter or underscore, so
		// capitalized names such as type names never count as reads.
		Set<String> readInside = identifiers(inside);
		for (String variable : declaredBefore) {
			// Class attributes reach the extracted method without being passed, so they are left
			// out of the parameters.
			if (readInside.contains(variable) && !method.getGlobalVariables().contains(variable)) {
				inputParameters.add(variable);
			}
		}
		// Names written inside are those declared inside plus every name left of =, +=, -=, *=,
		// /=, ++ or --; the lookahead keeps == from counting as an assignment.
		Set<String> writtenInside = declarations(inside);
		for (String line : inside) {
			Matcher matcher = ASSIGNMENT.matcher(line);
			while (matcher.find()) {
				writtenInside.add(matcher.group(1));
			}
		}
		Set<String> readAfter = identifiers(after);
		// A name written inside and read after becomes a return parameter; for example "total =
		// total + x;" inside and "print(total);" after make total one.
		for (String variable : writtenInside) {
			if (readAfter.contains(variable) && !method.getGlobalVariables().contains(variable)) {
				returnParameters.add(variable);
			}
		}
		// JUMP is anchored at the start, so only statements whose text begins with return, break
		// or continue count as jumps.
		hasJump = inside.stream().anyMatch(line -> JUMP.matcher(line).find());
	}

	/** Returns the names declared in the lines. */
	private static Set<String> declarations(List<String> lines) {
		Set<String> names = new LinkedHashSet<>();
		for (String line : lines) {
			// String literals are emptied first, so words inside quotes are not taken as
			// declarations.
			Matcher matcher = DECLARATION.matcher(line.replaceAll("\"[^\"]*\"", "\"\""));
			while (matcher.find()) {
				// Keywords can stand where the pattern expects a type, as in "return value;", so
				// such matches are dropped rather than counting value as declared.
				if (!List.of("return", "new", "else", "throw", "case").contains(matcher.group(1))) {
					names.add(matcher.group(2));
				}
			}
		}
		return names;
	}

	/** Returns the identifiers of the lines (outside string literals). */
	private static Set<String> identifiers(List<String> lines) {
		Set<String> names = new LinkedHashSet<>();
		for (String line : lines) {
			Matcher matcher = IDENTIFIER.matcher(line.replaceAll("\"[^\"]*\"", "\"\""));
			while (matcher.find()) {
				names.add(matcher.group());
			}
		}
		return names;
	}

	/** Returns whether the candidate has at least the minimum length and is shorter than its method body. */
	public boolean isLongEnough() {
		int length = endLine - startLine + 1;
		// The candidate must also be more than two lines shorter than its method; for a 10-line
		// method a span of 8 lines or more is rejected.
		return length >= MIN_LENGTH && length < methodLength - 2;
	}

	/** Returns whether the candidate can be extracted: no jumps out of it and at most one return value. */
	public boolean isExtractable() {
		// Several return parameters cannot come back as one value, and a return, break or continue
		// would no longer leave the original method or loop.
		return !hasJump && returnParameters.size() <= 1;
	}

	/** Returns the score: the lines, less two for each input and five for each return parameter. */
	public double getScore() {
		return (endLine - startLine + 1) - 2.0 * inputParameters.size() - 5.0 * returnParameters.size();
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the input parameters. */
	public Set<String> getInputParameters() {
		return inputParameters;
	}

	/** Returns the return parameters. */
	public Set<String> getReturnParameters() {
		return returnParameters;
	}

	/** Orders by score, then shorter first. */
	@Override
	public int compareTo(ExtractMethodCandidate other) {
		// A higher score compares as greater.
		int result = Double.compare(getScore(), other.getScore());
		if (result != 0) {
			return result;
		}
		return Integer.compare(other.endLine - other.startLine, endLine - startLine);
	}
}
