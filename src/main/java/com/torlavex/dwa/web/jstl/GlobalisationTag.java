package com.torlavex.dwa.web.jstl;

import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.jstl.TranslationTag;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Tag that prints the translated text for its key from the "messageSource" bean and then still
 * evaluates its body.
 */
public class GlobalisationTag extends TranslationTag
{
	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag()
	{
		ApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
		
		FestivalMessageSource messageSource = (FestivalMessageSource)appContext.getBean("messageSource");
		String message = null;
		// With no locale set, the source picks the locale itself; a missing translation is printed
		// as whatever getMessage returns.
		if(getLocale() != null)
			message = messageSource.getMessage(getKey(), getLocale());
		else
			message = messageSource.getMessage(getKey());
		
		JspWriter out = pageContext.getOut();
		
		try
		{
			out.print(message);
		}
		catch(IOException e)
		{
			// If writing the message fails, the key itself is printed as a fallback.
			try
			{
				out.print(getKey());
				e.printStackTrace();
			}
			catch(IOException f)
			{
				f.printStackTrace();
			}
		}
		
		return EVAL_BODY_INCLUDE;
	}
	
}
