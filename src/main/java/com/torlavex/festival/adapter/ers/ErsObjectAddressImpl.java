package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * This class is a private implementation of an {@link ObjectAddress}
 */
public class ErsObjectAddressImpl
	extends ErsDocumentAddressImpl
	implements ObjectAddress
{
	/** 
	 * The GUID of the object
	 */
	private final Guid objectGuid;
	
	/**
	 * The destination type is always OBJECT; the document parts of the address go to the
	 * superclass.
	 */
	public ErsObjectAddressImpl(Guid destinationGuid, Guid viewGuid,Guid objectGuid)
	{
		super(Address.DestinationType.OBJECT,destinationGuid,viewGuid);
		this.objectGuid = objectGuid;
	}

	public Guid getObjectGuid()
	{
		return objectGuid;
	}

}
