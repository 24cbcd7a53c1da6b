package com.torlavex.festival.generalservices.oslc.constants;

/**
 * Lists only the resource types currently handled; adding a constant here does not by itself add
 * handling elsewhere.
 */
public interface OslcResource {
	
	/**
	 * The currently supported resource types 
	 */
	public enum ResourceType {
		Requirement,
		RequirementCollection
		};
}
