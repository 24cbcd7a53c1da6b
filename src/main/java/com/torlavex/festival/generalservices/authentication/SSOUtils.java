/*
 * Decides for each request whether single sign-on applies, and from that picks the login, landing
 * and logout pages. It also runs requests through an external authenticator and exposes the
 * signed-in user's ids, principal and bearer token. The skip decision combines three checks: a
 * global configuration flag, URI prefix matches, and whether the first session credential belongs
 * to the Administrator user. authenticate rebuilds its configuration from servlet context
 * attributes on every call before delegating, so setServletContext must have run first. All
 * identity lookups read the first Credentials object of the current user session, and only when
 * the security context holds an Authentication. Sign-out ids and user-id-to-session-id mappings
 * live in concurrent collections shared by every caller of the single instance.
 */
package com.torlavex.festival.generalservices.authentication;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.AuthorizingHttpClientFactory;
import com.ibm.team.integration.auth.sdk.BearerException;
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.IAuthenticatorExceptionHandler;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.internal.BearerTokenProvider;
import com.ibm.team.integration.auth.sdk.internal.JsaPrincipal;
import com.ibm.team.integration.core.common.http.HttpClientFactory;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.management.JmxUtils;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.web.context.ServletContextAware;

/**
 * Spring hands in the servlet context through ServletContextAware; callers normally reach the
 * object through getInstance, which returns the bean found by JmxUtils rather than building a new
 * one.
 */
public class SSOUtils implements ServletContextAware
{

    public static final String DEFAULT_LOGIN_PAGE_SSO      = "/sso/login.jsp";
    /**
     * Unlike the SSO login page, this value has no leading slash, and the non-SSO page below has
     * none either; getLoginPage adds a slash to the non-SSO page, while getLandingPage returns
     * these values unchanged.
     */
    public static final String DEFAULT_LANDING_PAGE_SSO    = "welcome/welcome_sso.jsp";
    public static final String DEFAULT_LOGIN_PAGE_NON_SSO  = "welcome/welcome.jsp";
    /**
     * Compared with equals, so the match is exact and case-sensitive: "administrator" does not
     * turn SSO off.
     */
    public static final String ADMINISTRATOR_USER_ID       = "Administrator";

    /**
     * Matched with startsWith only, so any URI whose text begins with these three letters counts,
     * for example "jsaFoo" as well as "jsa?logout=true".
     */
    private static final String DEFAULT_JSA_URI_PREFIX = "jsa";

    private ServletContext servletContext;

    /**
     * Prefixes set through setUrlStartsWith; while the set is empty no configured prefix can cause
     * a skip.
     */
    private Set<String> startsWithUrls = new HashSet<String>();

    /**
     * The authenticator and its configuration stay null until initAuthentiator runs, and each call
     * replaces both.
     */
    private IAuthenticator authenticator = null;
    private IAuthenticator.IAuthenticationConfiguration authConfig = null;
    private IAuthenticatorExceptionHandler authenticatorExceptionHandler = null;
    private CloseableHttpClient vanillaHttpClient ;

    /**
     * Backed by a ConcurrentHashMap, so request threads can add and remove ids without extra
     * locking; a null id throws NullPointerException.
     */
    private Set<String> signOutIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Holds one session id per user id; a later put for the same id replaces the earlier one, and
     * null keys or values throw NullPointerException.
     */
    private Map<String, String> userIdToSessionIds = new ConcurrentHashMap<String, String>();

    private static volatile Object instanceLock = new Object();

    private static SSOUtils instance = null;

    /**
     * Protected, so instances come from the bean lookup in getInstance or from subclasses.
     */
    protected SSOUtils() {

    }
    /**
     * <p>Returns the shared SSOUtils bean, looking it up on first use.</p>
     *
     * @return The single instance of SSOUtils.
     */
    public static synchronized SSOUtils getInstance()
    {
      // The first call fetches the bean and caches it; later calls return the cached reference. If
      // the lookup gives null, the next call tries again.
      if (instance == null)
      {
    	  synchronized(instanceLock)
    	  {
	          if (instance == null)
	          {
	        	  instance = (SSOUtils)JmxUtils.getBeanForClass(SSOUtils.class);
	          }
    	  }
      }
      return instance;
    }

    public void setServletContext(ServletContext servletContext)
    {
        this.servletContext = servletContext;
    }

    public void setUrlStartsWith(Set<String> startsWithUrls)
    {
        // A null argument keeps the current set; a non-null set is stored by reference, not
        // copied.
        if (startsWithUrls != null)
        {
            this.startsWithUrls = startsWithUrls;
        }
    }

    public boolean isSSOEnabled()
    {
        // Read on every call rather than cached in this object.
        boolean isSSOEnabled = ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.ENABLE_SSO);
        return isSSOEnabled;
    }

    /**
     * This public form also treats URIs under the jsa prefix as skipped; the page helpers below
     * call the private form with that check turned off.
     */
    public boolean skipSSO(String uri)
    {
        return skipSSO(uri, true);
    }

    /**
     * Checks run in order and stop at the first hit, so a disabled flag returns true before the
     * URI or the session is examined. Example: SSO on, uri "jsa?logout=true", no configured prefix
     * matching it: with checkJsaServlet true the prefix check returns true; with false, the result
     * depends on the Administrator check.
     */
    private boolean skipSSO(String uri, boolean checkJsaServlet)
    {
        boolean skipSSO = false;

        if (!this.isSSOEnabled())
        {
            skipSSO = true;
        }
        else if (doSkipSSOByUri(uri, checkJsaServlet))
        {
            skipSSO = true;
        }
        else if (doSkipSSOByUserSessionContext())
        {
            skipSSO = true;
        }
        return skipSSO;
    }

    private boolean doSkipSSOByUri(String uri, boolean checkJsaServlet)
    {
        // An invalid URI counts as no match, so the caller goes on to the session check instead of
        // skipping.
        if (!UriUtils.isValidUri(uri))
        {
            if (LogSystem.isTraceEnabled(this.getClass()))
            {
                LogSystem.trace(this.getClass(), "Unable to check SSO uri because the value is invalid.");
            }
            return false;
        }

        boolean skipSSO = false;
        // Any single matching prefix is enough, so set order does not change the result.
        for (String startsWithUrl : this.startsWithUrls)
        {
            if (!uri.startsWith(startsWithUrl))
            {
                continue;
            }
            else
            {
                if (LogSystem.isTraceEnabled(this.getClass()))
                {
                    LogSystem.trace(this.getClass(), "Setting the skip SSO for uri <{0}> flag to true because a starts with match was found in <{1}>", uri, this.startsWithUrls.toString());
                }
                skipSSO = true;
                break;
            }
        }

        // check the jsa servlet
        if (checkJsaServlet)
        {
            if (uri.startsWith(DEFAULT_JSA_URI_PREFIX))
            {
                if (LogSystem.isTraceEnabled(this.getClass()))
                {
                    LogSystem.trace(this.getClass(), "Setting the skip SSO for uri <{0}> flag to true because a starts with match was found in <{1}>", uri, DEFAULT_JSA_URI_PREFIX);
                }
                skipSSO = true;
            }
        }
        return skipSSO;
    }

    // SSO is skipped when the logged in user is the Administrator
    private boolean doSkipSSOByUserSessionContext()
    {
        boolean skipSSO = false;


        // without an authentication object there is no user to check
        if ( SecurityContextHolder.getContext().getAuthentication() != null)
        {
            // Relies on UserSession returning a context whenever an Authentication is present.
            UserSessionContext userSessionContext = UserSession.getUserSessionContext();
            List<Credentials> credentials = userSessionContext.getCredentials();
            if (credentials != null && credentials.size() > 0)
            {
                // Only the first credential is examined; an Administrator credential later in the
                // list never causes a skip.
                Object credential = credentials.get(0);
                if (credential != null && credential instanceof Credentials)
                {
                    Credentials ssoCredential = (Credentials) credential;
                    if (ssoCredential != null)
                    {
                        String username = ssoCredential.getUsername();
                        if (username != null) 
                        {
                            if (username.equals(ADMINISTRATOR_USER_ID))
                            {
                                skipSSO = true;
                                if (LogSystem.isTraceEnabled(this.getClass()))
                                {
                                    LogSystem.trace(this.getClass(), "Setting the skip SSO to true because the user is 'Administrator'");
                                }
                            }
                        }
                    }
                }
            }
        }
        return skipSSO;
    }

    /**
     * The jsa prefix test is off here, so a jsa URI still gets the SSO landing page unless SSO is
     * disabled, a configured prefix matches or the user is Administrator.
     */
    public String getLandingPage(String uri) {
        String defaultLandingPage = null;

        boolean skipSSO = skipSSO(uri, false);
        if (skipSSO) {
        	defaultLandingPage = DEFAULT_LOGIN_PAGE_NON_SSO;
        }
        else {
        	defaultLandingPage = DEFAULT_LANDING_PAGE_SSO;
        }
        return defaultLandingPage;
    }

    /**
     * Example: with SSO disabled the result is "/welcome/welcome.jsp"; with SSO on, no prefix
     * match and a non-Administrator user it is "/sso/login.jsp".
     */
    public String getLoginPage(String uri) {
        String loginPage = null;

        boolean skipSSO = skipSSO(uri, false);

        if (skipSSO) {
            loginPage = "/"+DEFAULT_LOGIN_PAGE_NON_SSO;
        }
        else {
            loginPage = DEFAULT_LOGIN_PAGE_SSO;
        }
        return loginPage;
    }

    /**
     * Both results are relative paths without a leading slash. The SSO form is
     * "jsa?logout=true&landingPage=welcome/welcome_sso.jsp", which names the SSO landing page as
     * the destination.
     */
    public String getLogoutPage(String uri)
    {
        String logoutPage = null;

        boolean skipSSO = skipSSO(uri, false);

        if (skipSSO)
        {
            logoutPage = "j_acegi_logout";
        }
        else
        {
            logoutPage = "jsa?logout=true&landingPage=" + DEFAULT_LANDING_PAGE_SSO;
        }

        return logoutPage;
    }

    public HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
        // The configuration is rebuilt from the current servlet context attributes on every call,
        // so a changed attribute applies to the next request.
        this.initAuthentiator();

        HttpServletRequest newRequest = this.authenticator.authenticate(request, response, authConfig);

        // A null result from the authenticator is passed back unchanged and is not logged; the
        // caller decides what null means.
        if(newRequest != null)
        {
            if (LogSystem.isTraceEnabled(this.getClass()))
            {
                // The ids are looked up only when tracing is on, and a missing id is logged as an
                // empty string.
                String ssoUserId = this.getSSOUserId();
                String doorsUserId = this.getDoorsUserId();
                LogSystem.trace(this.getClass(), "Authenticated doors user id <{0}> with sso user id <{1}> for uri <{2}>", doorsUserId != null? doorsUserId : "", ssoUserId != null? ssoUserId : "", request.getRequestURI());
            }
        }
        return newRequest;
    }

    /**
     * Returns the first Credentials of the current session. Returns null when there is no
     * Authentication, the list is null or empty, or its first entry is not a Credentials.
     */
    private Credentials getUserCredentials()
    {
        Credentials userCredentials = null;

        // TODO: Need to figure out is I need the spring object at all or
        // can I use them directly
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null)
        {
            UserSessionContext userSessionContext = UserSession.getUserSessionContext();
            List<Credentials> credentials = userSessionContext.getCredentials();
            if (credentials != null && credentials.size() > 0)
            {
                Object credential = credentials.get(0);
                if (credential != null && credential instanceof Credentials)
                {
                    userCredentials = (Credentials) credential;
                }
            }
        }

        return userCredentials;
    }

    /**
     * Null when there are no session credentials or the credential carries no principal.
     */
    public String getSSOUserId()
    {
        String userId = null;

        IJsaPrincipal jsaPrincipal = this.getSSOPrincipal();
        if (jsaPrincipal != null)
        {
            userId = jsaPrincipal.getUserId();
        }

        return userId;
    }

    /**
     * This is the same username that the Administrator skip check compares.
     */
    public String getDoorsUserId()
    {
        String userId = null;

        // get the user id from the credentials rather than have a
        // separate api
        Credentials credentials = this.getUserCredentials();
        if (credentials != null)
        {
            userId = credentials.getUsername();
        }

        return userId;
    }

    /**
     * Returns the credential's JsaPrincipal as the interface type, or null without credentials.
     */
    public IJsaPrincipal getSSOPrincipal()
    {
        JsaPrincipal principal = null;

        Credentials credentials = this.getUserCredentials();
        if (credentials != null)
        {
            principal = credentials.getJsaPrincipal();
        }

        return principal;
    }

    /**
     * Builds a new provider for the session principal on each call. Callers get null both when
     * there is no principal and when the token request fails with a BearerException, which is
     * logged.
     */
    public String getTokenForInterop()
    {
        String token = null;

        // use the jsa user to get an interop token
        IJsaPrincipal jsaPrincipal = this.getSSOPrincipal();
        if (jsaPrincipal == null)
        {
            LogSystem.error(this.getClass(), "Unable to get SSO token for Interop because the jsa principla is null.");
            return null;
        }

        try
        {
            // The principal's own user id is passed next to the principal itself.
            IBearerTokenProvider bearerTokenProvider = new BearerTokenProvider(this.servletContext, jsaPrincipal, jsaPrincipal.getUserId());
            token = bearerTokenProvider.provideBearerToken(false);
            if (LogSystem.isTraceEnabled(this.getClass()))
            {
                LogSystem.trace(this.getClass(), "Setting the Interop access token for SSO user id <{0}>", jsaPrincipal.getUserId());
            }

        }
        catch (BearerException ex)
        {
            LogSystem.error(this.getClass(), "Unable to get the Interop SSO bearer token for SSO user id <{0}> because: error code <{1}>, message <{2}>", jsaPrincipal.getUserId(), ex.getMessage());
        }

        return token;
    }


    /**
     * Executes a request through an HTTP client authorized for the given
     * principal and verifies the bearer response.
     */
    public String executeRequest(IJsaPrincipal jsaPrincipal, String uri)
        throws Exception
    {

        // A fresh plain client is built for each call and wrapped by one that authorizes as the
        // given principal, then a GET is sent. Key-store and algorithm failures while building the
        // client are rethrown as ServletException.
        AuthorizingHttpClientFactory httpClientFactory = new AuthorizingHttpClientFactory(servletContext);
        CloseableHttpClient vanillaHttpClient;

        try
        {
            vanillaHttpClient = new HttpClientFactory(false).build();
        }
        catch (KeyManagementException ex)
        {
            throw new ServletException(ex);
        }
        catch (UnrecoverableKeyException ex)
        {
            throw new ServletException(ex);
        }
        catch (KeyStoreException ex)
        {
            throw new ServletException(ex);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new ServletException(ex);
        }

        HttpClient authorizingHttpClient = httpClientFactory.createAuthorizingHttpClient(jsaPrincipal, vanillaHttpClient);
        HttpUriRequest request = new HttpGet(uri);
        HttpResponse response = null;
        try
        {
            response =  authorizingHttpClient.execute(request);
            // Throws BearerException if not valid bearer response, e.g. 302
            AuthenticatorUtil.verifyBearerResponse(response);
        }
        catch (ClientProtocolException ex)
        {
            // TODO: handle exception
            return null;
        }
        catch (IOException ex)
        {
            // TODO: handle exception
            return null;
        }
        finally
        {
            // closeQuietly accepts the null response left when execute throws, and both closes run
            // even when verification throws.
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(vanillaHttpClient);
        }
        return null;
    }

    /**
     * Get a parameter. Looks for a servlet context attribute with the given
     * name and returns it if it is a string.
     */
    private String getParameter(String parameterName)
    {
        // Only String attributes count; a missing attribute or one of another type reads as null.
        // servletContext must already be set.
        Object parameterValueViaContext = servletContext.getAttribute(parameterName);
        if (parameterValueViaContext instanceof String)
        {
            return (String)parameterValueViaContext;
        }
        return null;
    }

    /**
     * Builds the authentication configuration from the servlet context
     * attributes and obtains the authenticator.
     */
    public void initAuthentiator()
    {
        LogSystem.debug(this.getClass(),"Authenticator is being enabled...");

        // A new builder on every call, so settings from an earlier call never carry over.
        AuthenticatorFactory.AuthenticatorConfigurationBuilder authConfigBuilder = new AuthenticatorFactory.AuthenticatorConfigurationBuilder();

        // The protection attribute holds a JSON array of mode names, and each known name turns on
        // one mode. Unknown names are ignored, and a non-string element fails the cast with
        // ClassCastException. Example: ["web","bearer"] turns on only web and bearer from this
        // list.
        String protectionString = getParameter("protection");
        if (protectionString != null)
        {
            JSONArray protectionList;
            try
            {
                protectionList =
                    JSONArray.parse(new StringReader(protectionString));
            }
            catch (IOException e)
            {
                String developerMessage =
                    String.format(
                        "This is a bug in the client application. The provided %s string '%s' failed to parse as a json array",
                        "protection", protectionString);
                LogSystem.debug(this.getClass(), developerMessage);
                throw new InternalException(e);
            }
            for (Object protectionElement : protectionList)
            {
                String protect = (String)protectionElement;
                if ("web".equals(protect))
                {
                    authConfigBuilder = authConfigBuilder.protectWeb(true);
                }
                else if ("ltpa".equals(protect))
                {
                    // Token names are lowercased with the English locale and trimmed, so "
                    // LtpaToken2 " becomes "ltpatoken2". Without this attribute, the names
                    // ltpatoken and ltpatoken2 are passed instead.
                    String tokenNames = getParameter("ltpa_token_names");
                    if (tokenNames != null)
                    {
                        JSONArray tokenNamesList;
                        try
                        {
                            tokenNamesList = JSONArray.parse(new StringReader(tokenNames));
                        }
                        catch (IOException e)
                        {
                            String developerMessage =
                                String.format(
                                    "This is a bug in the client application. The provided %s string '%s' failed to parse as a json array",
                                    "ltpa_token_names", tokenNames);
                            LogSystem.debug(this.getClass(), developerMessage);
                            throw new InternalException(e);
                        }
                        List<String> tokenNameValues = new ArrayList<String>();
                        for (Object tokenNameElement : tokenNamesList)
                        {
                            tokenNameValues.add(((String)tokenNameElement).toLowerCase(Locale.ENGLISH).trim());
                        }
                        authConfigBuilder = authConfigBuilder.protectLtpa(tokenNameValues.toArray(new String[tokenNameValues.size()]));
                    }
                    else
                    {
                        authConfigBuilder.protectLtpa(new String[] { "ltpatoken", "ltpatoken2" });
                    }
                }
                else if ("basic".equals(protect))
                {
                    authConfigBuilder = authConfigBuilder.protectBasic(true);
                }
                else if ("bearer".equals(protect))
                {
                    authConfigBuilder = authConfigBuilder.protectBearer(true);
                }
            }
        }
        else
        {
            // if not configured protect all
            authConfigBuilder = authConfigBuilder.protectWeb(true).protectBasic(true).protectBearer(true);
        }

        // Scopes are trimmed but keep their case, unlike ltpa token names. An
        // AuthenticatorException from setScopes is wrapped in InternalException, the same way as a
        // parse failure.
        String scopes = getParameter("scopes");
        if (scopes != null)
        {
            try
            {
                JSONArray scopesList;
                try
                {
                    scopesList = JSONArray.parse(new StringReader(scopes));
                }
                catch (IOException e)
                {
                    String developerMessage =
                        String.format(
                            "This is a bug in the client application. The provided %s string '%s' failed to parse as a json array",
                            "scopes", scopes);
                    LogSystem.error(this.getClass(), developerMessage);
                    throw new InternalException(e);
                }
                // The array is sized from the parsed list and filled with a running index, so it
                // keeps the list order.
                String scopesAsArray[] = new String[scopesList.size()];
                int i = 0;
                for (Object scopeListElement : scopesList)
                {
                    scopesAsArray[i] = ((String)scopeListElement).trim();
                    i++;
                }
                authConfigBuilder = authConfigBuilder.setScopes(scopesAsArray);
            }
            catch (AuthenticatorException e)
            {
                throw new InternalException(e);
            }
        }
        
        String setupUserId = getParameter("setup_user_id");
        if (setupUserId != null)
        {
            // Trimmed once for the builder and again for the log line.
            authConfigBuilder = authConfigBuilder.setupUserId(setupUserId.trim());

            LogSystem.info(this.getClass(), "The setup user id is set to \"" + setupUserId.trim() + "\"");

        }
        
        // Parsed and trimmed the same way as scopes; the log line shows the raw, untrimmed
        // attribute string.
        String setupUserRoles = getParameter("setup_user_roles");
        if (setupUserRoles != null)
        {
            JSONArray setupUserRoleList;
            try
            {
                setupUserRoleList = JSONArray.parse(new StringReader(setupUserRoles));
            }
            catch (IOException e)
            {
                String developerMessage =
                    String.format(
                        "This is a bug in the client application. The provided %s string '%s' failed to parse as a json array",
                        "setup_user_roles", setupUserRoles);
                LogSystem.error(this.getClass(), developerMessage);
                throw new InternalException(e);
            }
            String setupUsersAsArray[] = new String[setupUserRoleList.size()];
            int i = 0;
            for (Object setupUserRoleElement : setupUserRoleList)
            {
                setupUsersAsArray[i] = ((String)setupUserRoleElement).trim();
                i++;
            }
            authConfigBuilder = authConfigBuilder.setupUserRoles(setupUsersAsArray);
            LogSystem.error(this.getClass(), "The setup user roles are set to \"" + setupUserRoles + "\"");
        }
        
        String impersonationString = getParameter("impersonation");
        // Boolean.valueOf ignores case and treats anything other than "true" as false, so "TRUE"
        // permits impersonation and "yes" does not.
        if (impersonationString != null && Boolean.valueOf(impersonationString))
        {
            authConfigBuilder = authConfigBuilder.permitImpersonation(true);
            LogSystem.error(this.getClass(), "Impersonation is permitted");

        }

        // Fixed rather than read from an attribute; it is the same text as the URI prefix that
        // skipSSO checks.
        String jsaServiceName = "jsa";
        authConfigBuilder = authConfigBuilder.jsaServiceName(jsaServiceName.trim());
        LogSystem.error(this.getClass(), "The jsa service is set to \"" + jsaServiceName + "\"");

        // optional custom exception handler, instantiated by class name
		String qualifiedNameOfAuthenticatorExceptionHandler = getParameter("error_handler");
		if (qualifiedNameOfAuthenticatorExceptionHandler != null) {
			try {
				// The class is loaded with this class's loader and initialized. If it cannot be
				// found or built, or has the wrong type, the failure is only logged and the
				// handler field keeps its previous value.
				Class<?> authenticatorExceptionHandlerClass = Class.forName(qualifiedNameOfAuthenticatorExceptionHandler, true, this.getClass().getClassLoader());
				Object authenticatorExceptionHandlerObject = authenticatorExceptionHandlerClass.newInstance();
				if (authenticatorExceptionHandlerObject instanceof IAuthenticatorExceptionHandler) {
					authenticatorExceptionHandler = (IAuthenticatorExceptionHandler) authenticatorExceptionHandlerObject;
				} else {
					String devMessage = String.format(
							"An object with the fully qualified name %s was instantiated but is not of type IAuthenticatorExceptionHandler",
							qualifiedNameOfAuthenticatorExceptionHandler);
					LogSystem.error(this.getClass(), devMessage);
				}
			} catch (ClassNotFoundException e) {
				String devMessage = String.format("The name \"%s\" does not refer to a class on the classpath of your web application",
						qualifiedNameOfAuthenticatorExceptionHandler);
				LogSystem.error(this.getClass(), devMessage);
			} catch (IllegalAccessException e) {
				String devMessage = String.format("The class identified by %s has no publicaly visible parameterless constructor",
						qualifiedNameOfAuthenticatorExceptionHandler);
				LogSystem.error(this.getClass(), devMessage);
			} catch (InstantiationException e) {
				String devMessage = String.format("The class identified by %s was unable to get instantiated",
						qualifiedNameOfAuthenticatorExceptionHandler);
				LogSystem.error(this.getClass(), devMessage);
			}

		}

        // Reached only when every parse succeeded; an earlier exception leaves authConfig and
        // authenticator as they were. A failure to get the authenticator is wrapped in
        // InternalException.
        authConfig = authConfigBuilder.build();

        try {
            authenticator = AuthenticatorFactory.getAuthenticator(servletContext);
        } catch (AuthenticatorException e) {
            throw new InternalException(e);
        }

        LogSystem.debug(this.getClass(),"Authenticator is enabled");
    }

    public void addSignOutId(String id)
    {
        // Adding an id that is already present leaves the set unchanged.
        signOutIds.add(id);
        if (LogSystem.isTraceEnabled(this.getClass()))
        {
            LogSystem.trace(this.getClass(), "Adding the SSO sign out id <{0}>", id);
        }
    }

    public boolean removeSignOutId(String id)
    {
        boolean isRemoved = false;

        // True only if the id was present, so a second remove of the same id returns false.
        isRemoved = signOutIds.remove(id);
        if (LogSystem.isTraceEnabled(this.getClass()))
        {
            LogSystem.trace(this.getClass(), "Removed SSO sign out id <{0}> with found status <{1}>", id, isRemoved);
        }
        return isRemoved;
    }

    public void setUserIdToSessionId(String id, String sessionId)
    {
        if (LogSystem.isTraceEnabled(this.getClass()))
        {
            LogSystem.trace(this.getClass(), "Adding mapping for SSO id <{0}> to session id <{1}>", id, sessionId);
        }
        userIdToSessionIds.put(id, sessionId);
    }

    public String getUserIdToSessionId(String id)
    {
        // Null when no mapping was set for this id.
        String sessionId = userIdToSessionIds.get(id);
        if (LogSystem.isTraceEnabled(this.getClass()))
        {
            LogSystem.trace(this.getClass(), "User id to session id mapping for SSO id <{0}> is <{1}>", id, sessionId);
        }
        return sessionId;
    }

    @Override
    public String toString()
    {
        // Appends straight after Object.toString with no separator, for example
        // "SSOUtils@1a2bStarts with urls=[[/a]]Username to skip=[Administrator]"; the inner
        // brackets come from Set.toString.
        StringBuilder buf = new StringBuilder(super.toString());
        buf.append("Starts with urls=[" + (this.startsWithUrls != null? this.startsWithUrls.toString() : "") + "]");
        buf.append("Username to skip=[" + ADMINISTRATOR_USER_ID + "]");
        return buf.toString();
    }
}
