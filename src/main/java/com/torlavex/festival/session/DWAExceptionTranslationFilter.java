package com.torlavex.festival.session;

import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.DWASecurityException;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.AuthenticationException;
import org.springframework.security.InsufficientAuthenticationException;
import org.springframework.security.SpringSecurityException;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.AccessDeniedHandler;
import org.springframework.security.ui.AccessDeniedHandlerImpl;
import org.springframework.security.ui.ExceptionTranslationFilter;
import org.springframework.security.ui.savedrequest.SavedRequest;
import org.springframework.security.util.ThrowableAnalyzer;
import org.springframework.security.util.ThrowableCauseExtractor;

/**
 * Deals with Spring Security exceptions which may be thrown from the filter chain.
 * <p>It does <em>not</em> do authentication itself, and must be backed by a functioning
 * AuthenticationEntryPoint implementation that will actually prompt the user with login
 * details or whatever is appropriate.</p>
 *
 * When unauthorized requests are to be rejected, a 401 response with an OAuth
 * {@code WWW-Authenticate} header is sent.
 * The processing of {@link org.springframework.security.AccessDeniedException}s thrown by an authenticated user are delegated to the configured AccessDeniedHandler.
 * The processing of {@link org.springframework.security.AccessDeniedException}s thrown by an anonymous user are delegated to the AuthenticationEntryPoint.
 * Authentication exceptions are delegated to the AuthenticationEntryPoint.
 * A {@link DWASecurityException} caused by an invalid CSRF token results in a 400 response.
 */
public class DWAExceptionTranslationFilter extends ExceptionTranslationFilter {
	
	protected static final Logger logger = LogManager.getLogger(DWAExceptionTranslationFilter.class);
	
	private ThrowableAnalyzer throwableAnalyzer = new DefaultThrowableAnalyzer();
	private AccessDeniedHandler accessDeniedHandler = new AccessDeniedHandlerImpl();
	private Boolean rejectUnauthorized = false;
	private String realmName;

    /**
     * Calls the next filter. Catches any {@link SpringSecurityException} s thrown and passes it to <tt>handleException</tt>.
     */
	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// A DWASecurityException with any other reason is rethrown and no response is written
		// here.
		try {
			chain.doFilter(request, response);
			if (logger.isDebugEnabled()) {
				logger.debug("Chain processed normally");
			}
		}
		catch (IOException ex) {
			// IOExceptions are rethrown before the generic handler so they are never searched for
			// a security cause or wrapped.
			throw ex;
		}
   		catch (DWASecurityException ex) {
   			if (ex.getReason() == DWASecurityException.Reason.INVALID_CSRF_TOKEN) {
   				response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getLocalizedMessage());
   			}
   			else {
   				throw ex;
   			}
   		}
		catch (Exception ex) {
			// Try to extract a SpringSecurityException from the stacktrace
			Throwable[] causeChain = throwableAnalyzer.determineCauseChain(ex);
            // The first SpringSecurityException anywhere in the cause chain is handled, including
            // one wrapped in a ServletException root cause.
            SpringSecurityException ase = (SpringSecurityException) throwableAnalyzer.getFirstThrowableOfType(SpringSecurityException.class, causeChain);

			if (ase != null) {
				handleException(request, response, chain, ase);
			}
			else {
				// Rethrow ServletExceptions and RuntimeExceptions as-is
				if (ex instanceof ServletException) {
					throw (ServletException) ex;
				}
				else if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				}
                // Wrap other Exceptions as RuntimeExceptions
				throw new RuntimeException(ex);
			}
		}
	}

    /**
     * Keeps a copy of the configured AccessDeniedHandler for use when handling exceptions.
     */
    public void setAccessDeniedHandler(AccessDeniedHandler accessDeniedHandler) {
        super.setAccessDeniedHandler(accessDeniedHandler);
        // The parent keeps its handler private, so a local copy is needed for handleException.
        this.accessDeniedHandler = accessDeniedHandler;
    }

	private void handleException(ServletRequest request, ServletResponse response, FilterChain chain, SpringSecurityException exception) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Built for logging only; unlike the parent, this method stores nothing in the session
		// itself.
		SavedRequest savedRequest =  new SavedRequest(httpRequest, getPortResolver());
		
		// When rejection is enabled every security exception, including access denied for an
		// authenticated user, gets a 401 instead of a login redirect.
		if (rejectUnauthorized) {
			if (logger.isTraceEnabled()) {
				logger.trace(RequestLogHelper.getRequestId(request) + " | Access is denied; Rejecting with 401 status code: " + exception.getMessage());
			}
			sendUnauthorizedResponse(response, exception);
		} else if (exception instanceof AuthenticationException) {
			if (logger.isTraceEnabled()) {
				logger.trace(RequestLogHelper.getRequestId(request) + " | Authentication exception occurred; redirecting to authentication entry point.");
				logger.trace(RequestLogHelper.getRequestId(request) + " | Authentication entry point being called; SavedRequest added to Session: " + savedRequest);
			}
			super.sendStartAuthentication(request, response, chain, (AuthenticationException) exception);
		} else if (exception instanceof AccessDeniedException) {
			// An anonymous user is sent to log in rather than shown an access denied page.
			if (getAuthenticationTrustResolver().isAnonymous(SecurityContextHolder.getContext().getAuthentication())) {
				if (logger.isTraceEnabled()) {
					logger.trace(RequestLogHelper.getRequestId(request) + " | Full authentication is required to access this resource");
					
					logger.trace(RequestLogHelper.getRequestId(request) + " | Access is denied (user is anonymous); redirecting to authentication entry point [" +  super.getAuthenticationEntryPoint()   + "]" + exception.getMessage());
					logger.trace(RequestLogHelper.getRequestId(request) + " | Authentication entry point being called; SavedRequest added to Session: " + savedRequest);
				}
                // The anonymous user has to fully authenticate to access this resource
                super.sendStartAuthentication(request, response, chain, new InsufficientAuthenticationException("Full authentication is required to access this resource"));
			}
            else {
				if (logger.isTraceEnabled()) {
					logger.trace(RequestLogHelper.getRequestId(request) + " | Access is denied (user is not anonymous); delegating to AccessDeniedHandler" + exception.getMessage());
				}
                accessDeniedHandler.handle(request, response, (AccessDeniedException) exception);
			}
		}
		HttpSession session = httpRequest.getSession(false);
		logger.trace(RequestLogHelper.getRequestId(request) + " | Session: " + (session != null ? session.getId() : null) + RequestLogHelper.getSessionAttributes(request));
	}

	private static final class DefaultThrowableAnalyzer extends ThrowableAnalyzer {

		@Override
		protected void initExtractorMap() {

			// Keeps the default extractors and adds one for ServletException, whose root cause is
			// not exposed through getCause.
			super.initExtractorMap();

			registerExtractor(ServletException.class, new ThrowableCauseExtractor() {
				public Throwable extractCause(Throwable throwable) {
					ThrowableAnalyzer.verifyThrowableHierarchy(throwable, ServletException.class);
					return ((ServletException) throwable).getRootCause();
				}
			});

		}

	}

	private void sendUnauthorizedResponse(ServletResponse response, SpringSecurityException exception) throws IOException {
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		StringBuilder headerValue = new StringBuilder("OAuth");
		
		// Resolve realm name
		if (realmName == null) {
			// Looked up lazily once; while the property stays null it is fetched again on every
			// rejection.
			realmName = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.DWA_OAUTH_REALM);
		}
		if (realmName != null) {
			// Example: realm "dwa" gives the header value OAuth realm="dwa"; with no realm the
			// value is just OAuth.
			headerValue.append(" realm=\"").append(realmName).append('"');
		}
		
		httpResponse.addHeader("WWW-Authenticate", headerValue.toString());
		httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,exception.getMessage());
	}
	
	public void setRejectUnauthorized(Boolean rejectUnauthorized) {
		this.rejectUnauthorized = rejectUnauthorized;
	}
}
