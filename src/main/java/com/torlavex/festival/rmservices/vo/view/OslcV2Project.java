/*
 * OSLC v2 project resource adding an etag, title and description.
 */
package com.torlavex.festival.rmservices.vo.view;

public interface OslcV2Project extends OslcV2Resource {

	public String getEtag();

	public String getTitle();

	public String getDescription();

}
