package com.torlavex.dwa.ui.mvc.view.http;

import com.torlavex.dwa.ui.DwaGlobalisationNlsType;
import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;
import com.torlavex.dwa.web.mvc.view.BaseView;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.ContextStringBuilder;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

/**
 * This is the base class for all the HTTP-based views.
 */
public abstract class HttpView extends BaseView {

	public HttpView(MessageSource messageSource) {
		super(messageSource);
	}

	/**
	 * Render the view and update the response to reflect the input data.
	 * 
	 * @param modelMap
	 *            A map of key/value pairs containing the data to be used when
	 *            creating the view.
	 * @param request
	 *            The HTTP request.
	 * @param response
	 *            The HTTP response
	 * @throws Exception
	 */
	protected abstract void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * {@inheritDoc}
	 * 
	 * Set the response HTTP header information and then create the view.
	 */
	public final void renderMergedOutputModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// set the default response header values.
		setDefaultResponseHeaderValues();
		// Headers and status are set before renderModel writes any body, because once the body is
		// committed they can no longer be changed.
		setResponseHeaders(modelMap, request, response);

		// render the model.
		try {

			// write the response
			renderModel(modelMap, request, response);

		} catch (Exception ex) {

			// handle the error - typically a rendering error.
			handleRenderModelError(modelMap, request, response, ex);
		}

		// log the view details.
		logViewDetails(modelMap, request, response);
	}

	/**
	 * Handle the rendering exceptions by updating the response to contain the
	 * error details and updating the response status to internal server error.
	 */
	private void handleRenderModelError(Map modelMap, HttpServletRequest request, HttpServletResponse response, Exception renderingException) {

		// log the rendering exception.
		String errorMsg = "An error occurred writing the response";
		// Only the exception message is logged, so the stack trace of the rendering failure is not
		// recorded here.
		LogSystem.error(getClass(), errorMsg + " because <{0}>", new Object[] { renderingException.getMessage() });

		// Any failure while reporting the error is caught and logged, so renderMergedOutputModel
		// still goes on to log the view details and the original exception is not rethrown.
		try {

			// update the status to indicate the server error and write the
			// response.
			modelMap.put("STATUS_CODE", WebConstants.HttpStatusCode.INTERNAL_SERVER_ERROR);
			// Reapplies all headers with STATUS_CODE forced to internal server error; this has
			// effect only if the response is not yet committed, and the error text is appended
			// after whatever renderModel already wrote.
			setResponseHeaders(modelMap, request, response);

			// insert the error details in the response.
			response.getWriter().print(errorMsg + " because: " + renderingException.getMessage());

		} catch (Exception ex) {

			// log the updating response error problem.
			LogSystem.error(getClass(), "Unable to update the response details after the rendering view error because <{0}>", new Object[] { ex.getMessage() });
		}
	}

	/**
	 * Set the default the HTTP header information.
	 */
	protected void setDefaultResponseHeaderValues() {
	}

	/**
	 * Set the HTTP header information.
	 * 
	 * @param modelMap
	 *            The model map generated for the view.
	 * @param request
	 *            The HTTP request.
	 * @param response
	 *            The HTTP response.
	 * 
	 * @throws Exception
	 */
	private void setResponseHeaders(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// The encoding is set before the content type so the writer obtained later uses UTF-8.
		response.setCharacterEncoding("UTF-8");

		// check all the response headers and set them.
		WebConstants.HttpStatusCode httpStatusCode = checkHttpStatusCode(modelMap);
		String httpContentType = checkHttpContentType(modelMap);
		String etag = checkEtag(modelMap);
		// A null, empty or whitespace-only ETag is skipped rather than sent as an empty header.
		if (etag != null && etag.trim().length() > 0) {
			response.setHeader("Etag", etag);
		}

		response.setContentType(httpContentType);
		response.setStatus(httpStatusCode.getHttpStatusCode());

		// Runs last so a model-supplied header can overwrite Etag or any header set above.
		setAdditonalHeaders(modelMap, response);
	}

	@SuppressWarnings("unchecked")
	protected void setAdditonalHeaders(Map modelMap, HttpServletResponse response) {

		// add the headers if available.
		KeyValueStore<String, String> additionalHeaders = (KeyValueStore<String, String>) modelMap.get("ADDITIONAL_HEADERS");
		// ADDITIONAL_HEADERS is optional; entries with a null name or a null value are skipped one
		// by one rather than failing the whole set.
		if (additionalHeaders != null) {

			// Add each key value to the response as a header
			for (String headerName : additionalHeaders.getKeys()) {
				if (headerName != null) {
					
					String headerValue = additionalHeaders.getValue(headerName);

					if (headerValue != null) {
						response.setHeader(headerName, headerValue);
					}
				}
			}
		}
	}

	/**
	 * Retrieve the globalised message
	 * 
	 * @param key
	 *            The globalisation key.
	 * @return The globalised message.
	 */
	public String getGlobalisedMessage(GlobalisationKey key) {
		return getGlobalisedMessage(key, new String[0]);
	}

	/**
	 * Retrieve the globalised message.
	 * 
	 * @param key
	 *            The globalisation key.
	 * @param msgContextParams
	 *            The message context to be added to the globalised message.
	 * @return The globalised messages.
	 */
	public String getGlobalisedMessage(GlobalisationKey key, String[] msgContextParams) {
		String globalisedMsg = getGlobalisedMessageFromKey(key);

		if (globalisedMsg == null) {
			// Lookup order: the plain key first, then each NLS type prefix in enum declaration
			// order; the first hit wins.
			for (DwaGlobalisationNlsType nlsType : DwaGlobalisationNlsType.values()) {
				globalisedMsg = getGlobalisedMessageFromNlsKey(key, nlsType);

				if (globalisedMsg != null) {
					break;
				}
			}
		}

		// if neither the global message nor an nls message can be found then
		// fall back to the unexpected error message
		if (globalisedMsg == null && !key.name().endsWith(".details")) {
			LogSystem.info(getClass(), "unable to find a globalised message for key: " + key.name());
			globalisedMsg = getGlobalisedMessageFromNlsKey(WebConstants.DwaErrorMessage.UNEXPECTED_ERROR, DwaGlobalisationNlsType.EXCEPTION);
		}

		// Last resort for non-details keys: the key name itself is shown when even the
		// unexpected-error message is missing.
		if (globalisedMsg == null && !key.name().endsWith(".details")) {
			globalisedMsg = key.name();
		}

		// For a ".details" key with no message, globalisedMsg is still null when it reaches this
		// call.
		String globalisedContextMsg = ContextStringBuilder.getResourceBundleMessage(globalisedMsg, msgContextParams);

		return globalisedContextMsg;
	}

	private String getGlobalisedMessageFromKey(GlobalisationKey key) {

		String msg = null;

		try {
			msg = getMessageSource().getMessage(key);

		} catch (NoSuchMessageException ex) {
			// msg will be null
			msg = null;
		}

		return msg;
	}

	private String getGlobalisedMessageFromNlsKey(GlobalisationKey key, DwaGlobalisationNlsType nlsType) {

		String msg = null;

		try {
			// The NLS lookup key is the type's string form directly followed by the key name, with
			// no separator.
			msg = getMessageSource().getMessage(nlsType.toString() + key.name());

		} catch (NoSuchMessageException e) {
		}

		return msg;
	}

	/**
	 * Retrieve the message context parameters from the model.
	 * 
	 * @param modelMap
	 *            The model.
	 * 
	 * @return The message context parameters.
	 */
	@SuppressWarnings("unchecked")
	protected String[] getMessageContextParams(Map modelMap) {
		// The model value must be an Object[] or absent; any other type fails the cast with
		// ClassCastException.
		Object[] params = (Object[]) modelMap.get("MSG_CONTEXT_PARAMS");
		return ContextStringBuilder.populateContext(params);
	}

	/**
	 * Retrieve the extended message context parameters from the model.
	 * 
	 * @param modelMap
	 *            The model.
	 * 
	 * @return The message context parameters.
	 */
	@SuppressWarnings("unchecked")
	protected String[] getExtendedMessageContextParams(Map modelMap) {
		Object[] params = (Object[]) modelMap.get("EXTENDED_MSG_CONTEXT_PARAMS");
		return ContextStringBuilder.populateContext(params);
	}

	/**
	 * Log details about the response.
	 * 
	 * @param request
	 *            The HTTP request.
	 * @param response
	 *            The HTTP response.
	 * @param result
	 *            The result.
	 */
	protected void logResponse(HttpServletRequest request, HttpServletResponse response, String result) {

		// Logged at debug level, so the full result body is written only when debug logging is
		// enabled.
		String logMsg = RequestLogHelper.getRequestMethod(request) + RequestLogHelper.getRequestId(request) + RequestLogHelper.getRequestUri(request)
				+ RequestLogHelper.getResponseContentType(response) + RequestLogHelper.getResponseValue("Result", "\n" + result);

		LogSystem.debug(getClass(), logMsg);
	}
}
