/*
 * A named list of external link contents; groups sort by name, so a sorted collection of them
 * orders by provider name.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;

import java.util.ArrayList;

public class ExternalLinkProviderGroup extends ArrayList<ExternalLinkContent> implements Comparable<ExternalLinkProviderGroup> {

	private final String name;
	
	public ExternalLinkProviderGroup(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public int compareTo(ExternalLinkProviderGroup o) {
		// Case-sensitive String order, so "Zeta" sorts before "alpha".
		return name.compareTo(o.getName());
	}
	
}
