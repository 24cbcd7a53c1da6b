package com.torlavex.festival.adapter.ers.scripting;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generic.ScriptTreeNode;

/**
 * A hierarchy item read from the "guid;name;type" text of the hierarchy scripts (see
 * ErsGenericOperations).
 */
public class ErsScriptTreeNodeImpl implements ScriptTreeNode {

	private final Guid guid;
	private String primaryAttributeValue;
	private Kind.KindType type;

	/**
	 * The guid is fixed here; the name and type stay null until their setters are called.
	 */
	public ErsScriptTreeNodeImpl(Guid guid) {
		this.guid = guid;
	}

	public void setPrimaryAttributeValue(String primaryAttributeValue) {
		this.primaryAttributeValue = primaryAttributeValue;
	}

	public void setType(Kind.KindType type) {
		this.type = type;
	}
}
