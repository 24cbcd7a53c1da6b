package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

public interface ViewContentElement
{
	/**
	 * unknown marks an element not yet compared against the current search, as distinct from
	 * noMatch.
	 */
	public enum Match{
		noMatch,
		match,
		unknown
	}
	
	public Guid getGuid();

	public boolean isCell();

	public boolean isHeading();

	public boolean isRowEnd();

	public boolean isTableEnd();

	public String getTableAttrDisplay();
	
	public boolean isTableStart();
	
	public void setIsTableStart(boolean isStart);

	public Guid getTableAttrGuid();

	public Match getIsMatch();
	
	public void setIsMatch(Match match);
	
	//returns the text from a heading element
	public String getHeaderText();
	
	//returns the heading under which this element is associated, null if it is top of file
	public ViewContentElement getRelevantHeading();

	//gets the paragraph number of this element
	public String getParaNum();

	public UserPermissions getPermissions();

	public int getLevel();
	
	public int getAbsNo();
	
	/**
	 * Integer, not int, so the offset can be left unset.
	 */
	public void setLevelOffset(Integer l);
	
	public Integer getLevelOffset();

	public void setParaNum(String paraNum);
	
	/**
	 * Compares elements by meaning, not by reference.
	 */
	public boolean isEquivalentTo(ViewContentElement element);

	public void setRelevantHeading(ViewContentElement lastRelevantHeading);

	public String getUri();
}
