// Stand-in for the analysis engine's parser of Checkstyle reports: it reads the XML report (files with their errors)
// into findings of the project's files; the engine's parsers of all other formats are not part of this build.
package com.melnevo.index.report;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a Checkstyle XML report: each {@code <file name="...">} names a file of the project (matched by the longest
 * path suffix, after the path prefix), each {@code <error line="" severity="" message="" source=""/>} becomes a
 * finding of the group "Checkstyle" whose type is the check's class name; errors are red, all else yellow.
 */
public class CheckstyleReportParser implements IPathPrefixedReportParser {

	/** The uniform paths of the files. */
	private PathLookupIndex pathLookupIndex;

	/** The text of the files. */
	private TokenElementIndex tokenElementIndex;

	/** The prefix put before the report's paths. */
	private Optional<String> pathPrefix = Optional.empty();

	/** {@inheritDoc} */
	@Override
	public void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			PathLookupIndex pathLookupIndex, TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex descriptionIndex) {
		this.tokenElementIndex = tokenElementIndex;
		this.pathLookupIndex = pathLookupIndex;
	}

	/** {@inheritDoc} */
	@Override
	public void setPathPrefix(Optional<String> pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	/** {@inheritDoc} */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile profile, String project)
			throws PreconditionFailedException {
		if (profile != null && !profile.getLanguages().contains(ELanguage.JAVA)) {
			throw new PreconditionFailedException("Checkstyle reports need Java in the analysis profile of " + project);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisImportInfos parseReport(String report) throws ReportParserException, StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		NodeList files = readXml(report).getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element file = (Element) files.item(i);
			String path = pathPrefix.map(prefix -> prefix + "/").orElse("") + file.getAttribute("name");
			Optional<String> uniformPath = tokenElementIndex.getValue(path) != null ? Optional.of(path)
					: pathLookupIndex.lookupBestPath(path);
			if (!uniformPath.isPresent()) {
				throw new ReportParserException("File " + path + " of the report is not in the project.");
			}
			List<DetachedFinding> findings = new ArrayList<>();
			NodeList errors = file.getElementsByTagName("error");
			for (int j = 0; j < errors.getLength(); j++) {
				findings.add(createFinding(uniformPath.get(), (Element) errors.item(j)));
			}
			infos.addInfo(new ExternalAnalysisImportInfoFindings(uniformPath.get(), findings));
		}
		return infos;
	}

	/** Creates the finding of an error element. */
	private static DetachedFinding createFinding(String uniformPath, Element error) throws ReportParserException {
		int line;
		try {
			line = Integer.parseInt(error.getAttribute("line"));
		} catch (NumberFormatException e) {
			throw new ReportParserException("Invalid line '" + error.getAttribute("line") + "' in " + uniformPath);
		}
		String source = error.getAttribute("source");
		String check = source.substring(source.lastIndexOf('.') + 1);
		DetachedFinding finding = new DetachedFinding("Checkstyle", check, error.getAttribute("message"),
				new TextRegionLocation(uniformPath, uniformPath, -1, -1, line, line));
		finding.setTypeId(check);
		finding.setAssessment(
				"error".equals(error.getAttribute("severity")) ? ETrafficLightColor.RED : ETrafficLightColor.YELLOW);
		return finding;
	}

	/** Reads the report as XML whose root is {@code <checkstyle>}. */
	private static Element readXml(String report) throws ReportParserException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(report)))
					.getDocumentElement();
			if (!"checkstyle".equals(root.getTagName())) {
				throw new ReportParserException("Not a Checkstyle report: the root element is <" + root.getTagName()
						+ ">, not <checkstyle>.");
			}
			return root;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ReportParserException("Not a well-formed Checkstyle report: " + e.getMessage());
		}
	}
}
