package com.melnevo.service.search.result;

/** Details of a search result about the entity it found: code, commit or issue. */
public interface IResultInfo {
	// marker interface
}
