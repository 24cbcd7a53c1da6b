package com.torlavex.festival.datamodel.api;

/**
 * An external link. It may interop with other applications.
 */
public interface ExternalLink {
	/**
	 * The direction of the link relative to the object that owns it.
	 */
	public enum Direction {
		IN, OUT
	};

	public String getName() ;
	public String getDescription() ;
	public String getPath();
	public boolean isURL();
	public Direction getDirection() ;
	public String getLinkType() ;
	public String getContainingView();
	public String getContainer();
	/**
	 * Compares two links by content rather than by identity.
	 */
	public boolean isEquivalent(ExternalLink other);
}
