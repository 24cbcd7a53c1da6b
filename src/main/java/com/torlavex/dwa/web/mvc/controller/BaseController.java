package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;

/**
 * @description This abstract class is the base class for all Controllers.
 * Specifically, methods that should be available to any class extending {@link org.springframework.stereotype.Controller} are defined here.
 */
@Controller
public abstract class BaseController
{
	private final RmCore rmCore;
	private final RmView rmView;
	private final RmSession rmSession;
	private final FestivalMessageSource messageSource;

	/**
	 * Only the FestivalMessageSource that GlobalisationUtils finds within the given source is
	 * kept.
	 */
	public BaseController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession)
	{
		this.messageSource = GlobalisationUtils.findFestivalMessageSource(messageSource);  

		this.rmCore = rmCore;
		this.rmView = rmView;
		this.rmSession = rmSession;
	}

	protected RmCore getRmCore()
	{
		return rmCore;
	}

	protected RmView getRmView()
	{
		return rmView;
	}

	public RmSession getRmSession()
	{
		return rmSession;
	}

	protected FestivalMessageSource getMessageSource()
	{
		return messageSource;
	}
	
	/**
	 * Subclasses call this to rethrow; nothing is handled here.
	 */
	protected void handleException(UncheckedException e)
	{
		throw e;
	}
	
}
