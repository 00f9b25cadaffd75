// Stand-in for the check framework's list of languages that the analysis engine can scan: a few common languages
// with their file extensions; whether the scanner stand-in treats them as brace languages or line by line.
package eu.cqse.check.framework.scanner;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** The languages of source files, recognized by their file extensions. */
public enum ELanguage {

	/** Java. */
	JAVA("Java", true, "java"),

	/** C and C++. */
	CPP("C/C++", true, "c", "h", "cpp", "hpp", "cc", "cxx"),

	/** C#. */
	CS("C#", true, "cs"),

	/** JavaScript. */
	JAVASCRIPT("JavaScript", true, "js", "jsx", "mjs"),

	/** TypeScript. */
	TYPESCRIPT("TypeScript", true, "ts", "tsx"),

	/** Go. */
	GO("Go", true, "go"),

	/** Kotlin. */
	KOTLIN("Kotlin", true, "kt", "kts"),

	/** Python. */
	PYTHON("Python", false, "py"),

	/** ABAP. */
	ABAP("ABAP", false, "abap"),

	/** XML. */
	XML("XML", false, "xml"),

	/** Plain text, read line by line. */
	LINE("Line-based text", false, "txt", "md");

	/** The name shown to users. */
	private final String readableName;

	/** Whether blocks are written in braces with C-style comments. */
	private final boolean braceLanguage;

	/** The file extensions, lower case and without dot. */
	private final String[] fileExtensions;

	ELanguage(String readableName, boolean braceLanguage, String... fileExtensions) {
		this.readableName = readableName;
		this.braceLanguage = braceLanguage;
		this.fileExtensions = fileExtensions;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether blocks are written in braces with C-style comments. */
	public boolean isBraceLanguage() {
		return braceLanguage;
	}

	/** Returns the file extensions, lower case and without dot. */
	public String[] getFileExtensions() {
		return fileExtensions.clone();
	}

	/** Returns the language of the file extension (without dot, any case), or null. */
	public static ELanguage fromFileExtension(String extension) {
		String lowerCase = extension.toLowerCase(Locale.ROOT);
		for (ELanguage language : values()) {
			for (String fileExtension : language.fileExtensions) {
				if (fileExtension.equals(lowerCase)) {
					return language;
				}
			}
		}
		return null;
	}

	/** Returns the language of the file at the path by its extension, or null. */
	public static ELanguage fromPath(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return fromFileExtension(name.substring(dot + 1));
	}

	/** Returns all languages whose file extensions match the path; empty if none does. */
	public static Set<ELanguage> getAllLanguagesForPath(String path) {
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		String lowerCasePath = path.toLowerCase(Locale.ROOT);
		for (ELanguage language : values()) {
			for (String fileExtension : language.fileExtensions) {
				if (lowerCasePath.endsWith("." + fileExtension)) {
					languages.add(language);
				}
			}
		}
		return languages;
	}
}
