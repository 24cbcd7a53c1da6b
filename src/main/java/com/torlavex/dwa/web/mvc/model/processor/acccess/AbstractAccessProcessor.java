/*
 * Gives access processors an empty additional-headers store, so their views and error responses
 * add no extra HTTP headers.
 */
package com.torlavex.dwa.web.mvc.model.processor.acccess;

import com.torlavex.dwa.web.mvc.model.processor.AbstractRequestProcessor;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;

public abstract class AbstractAccessProcessor extends AbstractRequestProcessor implements AccessProcessor {

	/** {@inheritDoc} */
	@Override
	protected KeyValueStore<String, String> getAdditionalHeaders() {

		// The raw cast adapts KeyValueStringStore to the generic type. A fresh store is built on
		// every call.
		KeyValueStore<String, String> additionalHeaders = (KeyValueStore) new KeyValueStringStore();
		return additionalHeaders;
	}
}
