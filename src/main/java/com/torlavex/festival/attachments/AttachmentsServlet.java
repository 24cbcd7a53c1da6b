/*
 * Serves stored attachment content over HTTP. init looks up the attachment service and message
 * source beans and reads the cache-expiry settings. Each GET or POST then sets a per-request log
 * context, reads four mandatory query parameters, optionally sets an Expires header, and streams
 * the attachment through an AttachmentOutputStream that wraps the response. Missing or malformed
 * parameters and attachments that are not found become 404, other failures become 500, and aborted
 * client downloads get no error response.
 */
package com.torlavex.festival.attachments;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.rmservices.RmAttachments;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Concrete implementation of HttpServlet for handling requests of attachment
 * resources from the database. Its collaborators are looked up as beans in the
 * web application context.
 */
public class AttachmentsServlet extends HttpServlet
{
    static final long serialVersionUID = 1L;

    private static final String ATTACHMENTS_BEAN_NAME = "rmattachments";
    private static final String MESSAGE_SOURCE_BEAN_NAME = "messageSource";

    private RmAttachments rmAttachments;
    private MessageSource messageSource;
    private long attachmentExpiryTimeMillis;
    private boolean expiryHeaderEnabled;


    private static String HEADER_NAME_EXPIRES = "Expires";

    /**
     * Must run before any request, because handleRequest depends on the beans and settings read
     * here; the configuration values come from the ConfigurationImpl singleton.
     */
    public void init()
    {
        ApplicationContext appContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        this.rmAttachments = (RmAttachments) appContext.getBean(ATTACHMENTS_BEAN_NAME);

        Configuration config = ConfigurationImpl.getInstance();
        int attachmentExpiryTimeSecs = config.getIntegerProperty(ConfigurationDefinition.IntegerProperty.ATTACHMENT_CACHE_EXPIRY_SECS);
        // The long literal makes the multiplication 64-bit: 3,000,000 seconds gives 3,000,000,000
        // ms, which would overflow an int.
        this.attachmentExpiryTimeMillis = attachmentExpiryTimeSecs * 1000L;
        this.expiryHeaderEnabled = config.getBooleanProperty(ConfigurationDefinition.BooleanProperty.ATTACHMENT_EXPIRY_HEADER_ENABLE);
        this.messageSource = (MessageSource)appContext.getBean(MESSAGE_SOURCE_BEAN_NAME);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
    	handleRequest(request, response, false);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
    	// POST requests are served exactly like GET; the flag only causes a warning to be logged.
    	handleRequest(request, response, true);
    }

    public void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean isPost)
    throws ServletException, IOException
    {
        // Runs before the try block, and the finally block below clears the context it sets.
        initialiseLogging(request);

        try
        {
            if (isPost)
            {
                LogSystem.warn(getClass(), "POST operation received.  Treating as GET.");
            }

            // Parameters are read in this order, so the first missing or invalid one determines
            // the 404 message.
            Guid objectId = readMandatoryGuidParameter(request, XhtmlConstants.XhtmlQueryParameter.OBJECTGUID.toString());
            String sourceUrn = readMandatoryParameter(request, XhtmlConstants.XhtmlQueryParameter.SOURCE.toString());
            String stateVerifier = readMandatoryParameter(request, XhtmlConstants.XhtmlQueryParameter.STATEVERIFIER.toString());
            String variantStr = readMandatoryParameter(request, XhtmlConstants.XhtmlQueryParameter.VARIANT.toString());
            AttachmentVariant variant = AttachmentVariant.fromString(variantStr);

            assert (rmAttachments != null) : "Initialisation error - rmAttachments not set";

            // Headers are set before any body bytes, because the first write commits the response.
            setResponseHeaders(response);
            // The stream fetches the response output stream only when first needed, so
            // readAttachment can still set the content type before writing.
            TypedOutputStream outStream = new AttachmentOutputStream(response);
            rmAttachments.readAttachment(outStream, objectId, sourceUrn, stateVerifier, variant);
            // Flushing also obtains the output stream when nothing was written.
            outStream.flush();
        }
        catch(InvalidMethodException ime)
        {
            // Only ATTACHMENT_NOT_FOUND maps to 404; any other reason is reported as 500 with the
            // exception message.
            if (ime.getReason() == InvalidMethodException.Reason.ATTACHMENT_NOT_FOUND)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, ime.getMessage());
            }
            else
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ime.getMessage());
            }
        }
        catch(HttpStatusException hse)
        {
            response.sendError(hse.getHttpStatusCode(), hse.getMessage());
        }
        catch(Exception e)
        {
            // a client that aborted the download gets no error response
            boolean isClientAbortException = isClientAbortException(e);
            if (!isClientAbortException)
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
        finally
        {
            // Removes the per-request log context so that it does not stay on the thread after
            // this request.
            PublicContextHolder.clear();
        }
    }

    /**
     * Walks the cause chain recursively. It returns true when any exception in the chain is an
     * IOException whose cause is a SocketException and whose toString starts with
     * "ClientAbortException:". For a RuntimeException wrapping such an IOException, the first
     * level fails the test and the recursive call on its cause returns true. A chain that ends
     * without a match returns false.
     */
    private boolean isClientAbortException(Exception exception)
    {
        if (exception instanceof IOException)
        {
            if (exception.getCause() != null && exception.getCause() instanceof SocketException)
            {
                if (exception.toString().startsWith("ClientAbortException:"))
                {
                    return true;
                }
            }
        }

        if (null == exception.getCause() )
        {
            return false;
        }
        else
        {
            return isClientAbortException((Exception) exception.getCause());
        }
    }

    private void initialiseLogging(HttpServletRequest request)
    {
        // When the client log id header is absent, null is passed on; getSession creates a session
        // if the request has none.
        String clientLogId = request.getHeader("CLIENT_LOG_ID");
        String sessionId = request.getSession().getId();
        LogContext logContext = new LogContext(clientLogId, sessionId);
        PublicContextHolder.setLogContext(logContext);
    }

    /**
     * Reads the specified request parameter, which must be present and have a
     * non-empty value, or a 404 HTTP status is returned.
     * @param request The HttpServletRequest
     * @param parameterName The request parameter name
     * @throws HttpStatusException if the parameter is missing or has an empty value
     */
    private String readMandatoryParameter(HttpServletRequest request, String parameterName)
    throws HttpStatusException
    {
        String value = request.getParameter(parameterName);
        // An empty value is rejected just like an absent one.
        if ((value == null) || (value.length() == 0))
        {
            throw new HttpStatusException(HttpServletResponse.SC_NOT_FOUND, "missing request parameter: " + parameterName);
        }
        return value;
    }

    /**
     * Reads the specified request parameter, which must be present and be a
     * valid GUID, or a 404 HTTP status is returned.
     * @param request The HttpServletRequest
     * @param parameterName The request parameter name
     * @throws HttpStatusException if the parameter is missing, empty or invalid
     */
    private Guid readMandatoryGuidParameter(HttpServletRequest request, String parameterName)
    throws HttpStatusException
    {
        try
        {
            String parameterValue = readMandatoryParameter(request, parameterName);
            // A malformed value surfaces as InternalException, which must be unchecked because
            // only HttpStatusException is declared.
            Guid parameterGuid = GuidFactory.makeGuid(parameterValue);
            return parameterGuid;
        }
        catch(InternalException ie)
        {
            if (ie.getReason() == InternalException.Reason.INVALID_GUID)
            {
                // The reason name is the message code and the parameter name is its single
                // argument, localised for the current user session.
                String errorMessage = messageSource.getMessage(
                        ie.getReason().toString(),
                        new Object[] {parameterName},
                        UserSession.getUserSessionContext().getLocale());
                throw new HttpStatusException(HttpServletResponse.SC_NOT_FOUND, errorMessage);
            }
            else
            {
                // Unexpected reason - rethrow for outer handler to catch
                throw ie;
            }
        }
    }

    private void setResponseHeaders(HttpServletResponse response)
    {
        if (this.expiryHeaderEnabled)
        {
            // Expires is set to now plus the configured expiry; with 86,400 seconds it lands
            // 86,400,000 ms (one day) ahead, and setDateHeader sends the millisecond value as an
            // HTTP date.
            long now = System.currentTimeMillis();
            long futureDate = now + this.attachmentExpiryTimeMillis;
            response.setDateHeader(HEADER_NAME_EXPIRES, futureDate);
        }
    }
}
