/*
 * Resolves the status code, content type and Etag for each response from the model, falling back
 * to per-instance defaults, and logs what a view rendered. Subclasses call the check methods while
 * writing headers. Each check method writes any default it uses back into the model map, so a
 * later logViewDetails call sees and logs the same values. Defaults start as the OK status, the
 * text/html identifier and no Etag, and subclasses may change them through the protected setters.
 */
package com.torlavex.dwa.web.mvc.view;

import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationUtils;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.view.AbstractView;

public abstract class BaseView extends AbstractView
{
    protected static final Logger logger = LogManager.getLogger(BaseView.class);

    /**
     * Resolved once in the constructor and exposed to subclasses only through getMessageSource.
     */
    private final FestivalMessageSource messageSource;

    private static final WebConstants.HttpStatusCode DEFAULT_HTTP_STATUS_CODE = WebConstants.HttpStatusCode.OK;
    private static final String DEFAULT_CONTENT_TYPE = WebConstants.MimeType.TEXT_HTML.getIdentifier();
    private static final String DEFAULT_ETAG = null;

    /**
     * Per-instance fallbacks used by the check methods when the model has no value under the
     * matching key; they start from the static defaults above and change only through the setters.
     */
    private WebConstants.HttpStatusCode defaultHttpStatusCode;
    private String defaultContentType;
    private String defaultEtag;

	public BaseView(MessageSource messageSource)
	{
		defaultHttpStatusCode = DEFAULT_HTTP_STATUS_CODE;
		defaultContentType = DEFAULT_CONTENT_TYPE;
		defaultEtag = DEFAULT_ETAG;

		// The field holds whatever GlobalisationUtils resolves from the supplied Spring
		// MessageSource.
		this.messageSource = GlobalisationUtils.findFestivalMessageSource(messageSource);
	}

	protected FestivalMessageSource getMessageSource()
	{
	    return messageSource;
	}

    /**
     * Builds one log line describing the request, the response and the model, and writes it at
     * trace level if that is enabled, otherwise at debug. Nothing is built when neither level is
     * on. Any exception while building or logging is caught and reported as a warning, so this
     * method cannot fail the render that called it.
     */
    protected void logViewDetails(Map modelMap, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            if (logger.isDebugEnabled() || logger.isTraceEnabled())
            {
                // These calls may insert the default status and Etag into modelMap, so the view
                // map printed below includes them. A null Etag is stored but not printed, because
                // null values are skipped.
                WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(modelMap);
                String etag = checkEtag(modelMap);
                // Optional extra headers; only pairs with a non-null name and a non-null value are
                // printed, each as " | (name) value".
                KeyValueStore<String, String> additionalHeaders = (KeyValueStore<String, String>)modelMap.get("ADDITIONAL_HEADERS");

                StringBuilder buf = new StringBuilder();
                buf.append(RequestLogHelper.getRequestMethod(request));
                buf.append(RequestLogHelper.getRequestId(request));
                buf.append(RequestLogHelper.getRequestUri(request));
                buf.append(RequestLogHelper.getResponseContentType(response));
                buf.append(" | (Status Code) " + httpStatusCode.getHttpStatusCode());
                if (additionalHeaders != null)
                {
                    for (String headerName : additionalHeaders.getKeys())
                    {
                        if (headerName != null)
                        {
                            String headerValue = additionalHeaders.getValue(headerName);
                            if (headerValue != null)
                            {
                                buf.append(" | (" + headerName + ") " + headerValue);
                            }
                        }
                    }
                }
                buf.append(etag == null ? "" : " | (Etag) " + etag);
                buf.append(" | (View Map)");
                // Entries with a null key or a null value are left out; the others are printed
                // through toString.
                for(Object key : modelMap.keySet())
                {
                    if (key != null)
                    {
                        Object value = modelMap.get(key);
                        buf.append(value == null ? "" : " : Key [" + key + "], Value [" + value.toString() + "]");
                    }
                }
                // Exception details from the EXCEPTION entry are added only at trace level, and a
                // value under that key that is not an Exception is ignored.
                if (logger.isTraceEnabled())
                {
                    Object obj = modelMap.get("EXCEPTION");
                    if (obj != null)
                    {
                        Exception ex = null;
                        if (obj instanceof Exception)
                        {
                            ex = (Exception)obj;
                            buf.append(" | (Exception)");
                            buf.append(" Message [" + ex.getMessage() + "]");
                            int maxStackTraces = 7;
                            int totalStackTraces = 0;
                            final String INDENT = "    ";
                            if (ex.getStackTrace() != null)
                            {
                                buf.append(", Stacktrace [");
                                for(StackTraceElement stackTraceElement : ex.getStackTrace())
                                {
                                    buf.append("\n" + INDENT + stackTraceElement);
                                    // Each frame is appended before the count is checked, so at
                                    // most eight frames are written. After the eighth the count is
                                    // 8, which exceeds 7, and "..." is added even if no frames
                                    // remain.
                                    if (++totalStackTraces > maxStackTraces)
                                    {
                                        buf.append("\n" + INDENT + "...");
                                        break;
                                    }
                                }
                                buf.append("\n]");
                            }
                        }
                    }
                    logger.trace(buf.toString());
                }
                else if (logger.isDebugEnabled())
                {
                    logger.debug(buf.toString());
                }
            }
        }
        catch(Exception ex)
        {
            logger.warn("Unable to log view details.  Exception [" + ex.getMessage() + "]");
            ex.printStackTrace();
        }
    }

    protected void setDefaultHttpStatusCode(WebConstants.HttpStatusCode defaultHttpStatusCode)
    {
        this.defaultHttpStatusCode = defaultHttpStatusCode;
    }

	protected void setDefaultContentType(String defaultContentType)
	{
	    this.defaultContentType = defaultContentType;
	}

	protected void setDefaultEtag(String defaultEtag)
	{
	    this.defaultEtag = defaultEtag;
	}

	/**
	 * Returns the status from the STATUS_CODE entry, or else the instance default, which is then
	 * stored in the model. A value of another type there causes a ClassCastException.
	 */
	protected WebConstants.HttpStatusCode checkHttpStatusCode(Map modelMap)
	{
		WebConstants.HttpStatusCode statusCode = (WebConstants.HttpStatusCode)modelMap.get("STATUS_CODE");
		if (statusCode == null)
		{
			statusCode = defaultHttpStatusCode;
			modelMap.put("STATUS_CODE", statusCode);
		}
		return statusCode;
	}

    /**
     * Same pattern for CONTENT_TYPE; without a setter call, the stored default is the text/html
     * identifier.
     */
    protected String checkHttpContentType(Map modelMap)
    {
        String contentType = (String)modelMap.get("CONTENT_TYPE");
        if (contentType == null)
        {
            contentType = defaultContentType;
            modelMap.put("CONTENT_TYPE", contentType);
        }
        return contentType;
    }

    /**
     * Same pattern for ETAG. It stores and returns null when neither the model nor setDefaultEtag
     * supplied a value, so callers must handle null.
     */
    protected String checkEtag(Map modelMap)
    {
        String etag = (String)modelMap.get("ETAG");
        if (etag == null)
        {
            etag = defaultEtag;
            modelMap.put("ETAG", etag);
        }
        return etag;
    }
}
