/*
 * Immutable value pairing a document's URN with its URL and title.
 */
package com.torlavex.festival.rest.result;

import com.torlavex.festival.generalservices.identity.Urn;

public final class DocumentResult {
	
	private final String docUrl;
	private final Urn docUrn;
	private final String title;

	/**
	 * The URN comes first and the URL second, unlike the field order, and no argument is checked
	 * for null.
	 */
	public DocumentResult(Urn docUrn, String docUrl, String title) {
		this.docUrl = docUrl;
		this.docUrn = docUrn;
		this.title = title;
	}

	public String getDocUrl() {	
		return docUrl;
	}
	
	public Urn getDocUrn() {
		return docUrn;
	}
	
	public String getTitle() {
		return title;
	}
	
	
}
