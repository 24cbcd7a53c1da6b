package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationUtils;

import org.springframework.context.MessageSource;

/**
 * Base class of the RM services that produce localised text.
 */
public abstract class BaseRmService
{
	/**
	 * Final and set once in the constructor, so every call of a service uses the same message
	 * source.
	 */
	private final FestivalMessageSource messageSource;

	/**
	 * Keeps the FestivalMessageSource found within the given source.
	 */
	protected BaseRmService(MessageSource messageSource)
	{
		this.messageSource = GlobalisationUtils.findFestivalMessageSource(messageSource);
	}

	protected FestivalMessageSource getMessageSource()
	{
		return messageSource;
	}
}
