package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.view.ViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;

import java.util.List;

/**
 * Model specific implementation of <code>ViewDefinitionResults</code>
 * which acts as a container for a list of view definitions.
 * 
 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults
 * 
 *
 * @param <T> sub type to <code>ViewDefinition</code>
 */
public class ViewDefinitionResultsImpl<T extends ViewDefinition> implements ViewDefinitionResults<T>
{
	/**
	 * Stays null until setDefinitions is called. The list is stored and returned as given, without
	 * a copy.
	 */
	private List<T> definitions;
	
	/**
	 * Sets the view definitions.
	 * @param definitions list of view definitions.
	 */
	public void setDefinitions(List<T> definitions)
	{
		this.definitions = definitions;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults#getDefinitions()
	 */
	public List<T> getDefinitions() 
	{
		return definitions;
	}
}
