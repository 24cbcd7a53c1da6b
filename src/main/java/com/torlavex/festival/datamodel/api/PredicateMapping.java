package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Map;

/** PredicateMapping contains data for mapping internal attribute names to 
 *  names as expected by Focal Point or other external applications.
 */
public interface PredicateMapping extends RemoteObject {
	/** Query the date published, e.g. "2012-10-11 12:34:56". */
	public String getPublishedDate();

	/** Query the Shapes specified by the given name. */
	public Shapes getShapes(String shapesName);
	
	/** Query the Link Module to predicate mapping.
	 * Keys are the Guids, and values are full URLs, e.g. "http://server.example:80/modules/OAT/unfiltered". */
	public Map<Guid, String> getLinkModulePredicateMappings();

	/** Query the default Link Module predicate. */
	public String getDefaultLinkPredicateMapping();
}
