/*
 * Wraps the external analysis infos of one upload for JSON. The "infos" property holds each entry
 * with the "type" tag from its base class, so a reader can rebuild the right subclass.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** The external analysis data of one upload: a list of {@link ExternalAnalysisImportInfo}. */
public class ExternalAnalysisImportInfos {

	/** The infos, in upload order. */
	@JsonProperty("infos")
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/** Creates an empty list of infos. */
	public ExternalAnalysisImportInfos() {
		// Filled through addInfo.
	}

	/** Creates the infos from the given ones. */
	public ExternalAnalysisImportInfos(List<? extends ExternalAnalysisImportInfo<?>> infos) {
		// Copies the elements of the given list into this object's own list; a null list throws
		// NullPointerException.
		this.infos.addAll(infos);
	}

	/** Adds an info. */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/** Returns the {@link #infos}. */
	public List<ExternalAnalysisImportInfo<?>> getInfos() {
		// Returns the live list, so changes made by the caller alter this object.
		return infos;
	}
}
