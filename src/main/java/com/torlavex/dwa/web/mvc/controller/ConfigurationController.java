package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping
({
		"/json/doors/configuration", "/json/doors/configuration/*"
})
public class ConfigurationController extends BaseController
{
	
	public ConfigurationController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession)
	{
		super(messageSource, rmCore, rmView, rmSession);
	}
	
	// Only POST requests reach this endpoint.
	@RequestMapping(value="/getConfiguration", method=RequestMethod.POST)
	public ModelAndView getConfiguration() 
	{
		// Reads the JSON HTTP timeout from the shared configuration on each call, so changes show
		// up without a restart.
		Configuration configurationSystem = ConfigurationImpl.getInstance(); 
		int httpJsonTimeOut = configurationSystem.getIntegerProperty(ConfigurationDefinition.IntegerProperty.HTTP_JSON_TIMEOUT);
		Map<String,String> configuration = new HashMap<String,String>();
		// The value is sent as a string under the enum name, e.g. HTTP_JSON_TIMEOUT mapped to
		// "30".
		configuration.put(ConfigurationDefinition.IntegerProperty.HTTP_JSON_TIMEOUT.name(), "" + httpJsonTimeOut);
		
		ModelAndView modelAndView = new ModelAndView(WebConstants.ConfigurationViewDefinition.VIEW_NAME);
		modelAndView.addObject("CONFIGURATION", configuration);
		return  modelAndView;
	}
}
