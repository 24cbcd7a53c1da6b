/*
 * Makes a GuidList cacheable by giving it a fixed Guid of its own, so the whole list can be stored
 * and looked up as one Identifiable.
 */
package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.io.Serializable;

public class CacheableDiscussionsObjectSet extends GuidList implements Identifiable, Serializable {

	private static final long serialVersionUID = 1L;

	private final Guid guid;

	/**
	 * Takes the other set's Guid and adds all its entries, so the copy has the same identity; a
	 * null argument throws NullPointerException.
	 */
	public CacheableDiscussionsObjectSet(CacheableDiscussionsObjectSet discussionsObjectSet) {
		guid = discussionsObjectSet.getGuid();
		addAll(discussionsObjectSet);
	}

	public CacheableDiscussionsObjectSet(Guid guid) {
		this.guid = guid;
	}

	public Guid getGuid() {
		return guid;
	}

}
