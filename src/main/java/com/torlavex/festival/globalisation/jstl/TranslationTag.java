package com.torlavex.festival.globalisation.jstl;

import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.globalisation.ICUMessageSource;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Class to be used as a custom tag for formatting the output items using globalisationKeys.
 * Invoked during the runtime function execution.
 * 
 */
public class TranslationTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	private GlobalisationKey key;

	/**
	 * Passed unchanged to the message source; this tag applies no default when the attribute is
	 * absent.
	 */
	private Locale locale;

	/**
	 * Function to write a globalised string to the page.
	 * 
	 * @return EVAL_BODY_INCLUDE, so the tag body is evaluated
	 */
	@Override
	public int doStartTag() {
		// Look up needed spring beans.
		final ApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
		// The bean must be registered under the name "messageSource" and be an ICUMessageSource,
		// otherwise the cast fails at page render time.
		final ICUMessageSource messageSource = (ICUMessageSource) appContext.getBean("messageSource");

		// Write the string to the page.
		final String message = messageSource.getMessage(key, locale);
		final JspWriter out = pageContext.getOut();
		try {
			out.print(message);
		} catch (final IOException e) {
			// If printing the message fails, the key itself is printed instead so the page still
			// shows something; the original exception is only logged to stderr.
			try {
				out.print(key);
				e.printStackTrace();
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
		}
		// The body is evaluated after the translated text has been written, so any body content
		// appears after it.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Function to set the key of the text / String.
	 * 
	 * This should only be called from the containing JSP. <br/>
	 * e.g. &lt;op:xlate key="somekey"/&gt;
	 * 
	 * @param translationKey
	 *            is the value (name) of the GlobalisationKey to use.
	 */
	public void setKey(final GlobalisationKey translationKey) {
		key = translationKey;
	}

	/**
	 * Function to set the current locale of the text.
	 * 
	 * This data is obtained from the containing jsp. <br/>
	 * e.g. &lt;op:xlate key="somekey" locale="en"/&gt;
	 * 
	 * @param locale
	 *            is the current locale passed in from the containing JSP.
	 */
	public void setLocale(final Locale locale) {
		this.locale = locale;
	}

	/**
	 * Function to retrieve the current value of the key of the text.<br/>
	 * 
	 * This should only be used from the tag itself.
	 * 
	 * @return the key for the text.
	 */
	protected GlobalisationKey getKey() {
		return key;
	}

	/**
	 * Function to retrieve the current value of the locale.<br/>
	 * 
	 *@return the locale.
	 */
	public Locale getLocale() {
		return locale;
	}

}
