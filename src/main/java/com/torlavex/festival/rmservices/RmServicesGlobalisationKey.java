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
	DWA_ENHANCED_COLUMN;


}
