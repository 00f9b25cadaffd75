/*
 * Flattens an architecture that has already been annotated into an assessment. It produces one
 * entry per component with its elements and their files, one entry per policy with its allowed
 * count and violations, and the orphans. convertToAssessmentInfo fills the structural part and
 * addArchitectureInformation fills the descriptive fields, so callers need both for a complete
 * assessment.
 */
package com.melnevo.index.architecture;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.architecture.scope.DependencyPolicy.ElementDependency;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ComponentAssessment;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyAssessment;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.PolicyAssessment;

/** Turns an assessed architecture (see ArchitectureAnnotater) into its {@link ArchitectureAssessmentInfo}. */
public class ArchitectureAssessmentInfoUtils {

	/** Returns the assessment of the assessed architecture. */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition architecture,
			ITypeToFileLookup typeToFileLookup) {
		ArchitectureAssessmentInfo info = new ArchitectureAssessmentInfo();
		for (ComponentNode component : architecture.getAllComponents()) {
			// The root, which is the architecture itself, is among all components but gets no
			// entry of its own.
			if (component == architecture) {
				continue;
			}
			ComponentAssessment assessment = new ComponentAssessment();
			assessment.name = component.getName();
			assessment.elements.addAll(component.getElements());
			// Several elements can map to the same file, so a linked set keeps each file once in
			// first-seen order; for example, types a.A and a.B, both defined in A.java, give the
			// single file A.java.
			Set<String> files = new LinkedHashSet<>();
			component.getElements().forEach(element -> files.addAll(typeToFileLookup.getFiles(element)));
			assessment.files.addAll(files);
			info.components.add(assessment);
		}
		for (DependencyPolicy policy : architecture.getPolicies()) {
			PolicyAssessment assessment = new PolicyAssessment();
			assessment.source = policy.getSource();
			assessment.target = policy.getTarget();
			assessment.type = policy.getType().name();
			// Only the number of allowed dependencies is kept, not the dependencies themselves.
			assessment.allowedCount = policy.getAllowed().size();
			for (ElementDependency violation : policy.getViolations()) {
				DependencyAssessment dependency = new DependencyAssessment();
				dependency.source = violation.source();
				dependency.target = violation.target();
				// The locations of a violation become its files, which is where findings for it
				// are later placed.
				dependency.files.addAll(violation.locations());
				assessment.violations.add(dependency);
			}
			info.policies.add(assessment);
		}
		info.orphans.addAll(architecture.getOrphans());
		return info;
	}

	/** Adds the name, kind, finding creation and creation info of the architecture to its assessment. */
	public static void addArchitectureInformation(ArchitectureAssessmentInfo info, ArchitectureDefinition architecture) {
		info.name = architecture.getName();
		info.fileBased = architecture.isFileBased();
		info.findingCreation = architecture.getFindingCreation();
		info.creationModificationInfo = architecture.getCreationAndModificationInfo();
	}
}
