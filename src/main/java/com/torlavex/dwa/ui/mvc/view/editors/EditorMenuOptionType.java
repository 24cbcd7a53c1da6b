package com.torlavex.dwa.ui.mvc.view.editors;

/**
 * This controls what behaviour the editor menu options will appear in.
 */
public enum EditorMenuOptionType 
{
	/**
	 * The numeric codes are what toString emits, so reordering or renumbering changes the values
	 * the editor menu sees.
	 */
	DEFAULT(0), OBJECT_HEADING(1), OBJECT_TEXT(2), OBJECT_HEADING_AND_TEXT(3); 

	private final int type;

	EditorMenuOptionType(int t){type = t;}

	/**
	 * Returns the numeric code, not the constant name; for example, OBJECT_TEXT gives "2".
	 */
	@Override
	public String toString() { return (String.valueOf(type)); }
}
