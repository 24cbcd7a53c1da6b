package com.torlavex.festival.rest.model;

/**
 * This is the class to hold the content for REST API logic
 */

public class DocumentEntity {
	/**
	 * The class declares only private fields with no constructor or accessors shown, so it holds
	 * state without exposing it.
	 */
	private String id;
	private String author;
	private String sumamry;
	private String content;
}
