package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

/**
 * Applies the server's reply to a command written by ErsTreeModificationBuilder to the local
 * objects.
 */
interface ErsCommandUpdater {

	/**
	 * Gets the reply as an XML iterator, together with the managers of the local objects and of
	 * the type system.
	 */
	void handleResult(XmlResultIterator iterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager);
}
