package com.torlavex.festival.rmservices;

import com.torlavex.festival.globalisation.GlobalisationKey;

/**
 * Message keys for this module; the constant names are the lookup keys, so renaming one breaks its
 * translations.
 */
public enum RmServicesGlobalisationKey implements GlobalisationKey
{
	
	/**
	 * Text shown while links are loading.
	 */
	LINKS_LOADING,
	
	/**
	 * Label for the enhanced column.
	 */
	DWA_ENHANCED_COLUMN,

	/**
	 * Lock scope shown when the scope of a lock is not known.
	 */
	LOCK_SCOPE_UNKNOWN,

	/**
	 * Lock scope of a single object.
	 */
	LOCK_SCOPE_OBJECT,

	/**
	 * Lock scope of a whole module.
	 */
	LOCK_SCOPE_MODULE,

	/**
	 * Lock scope of a section.
	 */
	LOCK_SCOPE_SECTION;


}
