package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.concurrent.SessionInformation;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.event.authentication.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.oauth.provider.ConsumerAuthentication;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.util.StringUtils;

public class FunctionalUserAuthenticationUtils implements ApplicationContextAware, ApplicationListener<ReloadConfigurationEvent> {


	private DWASessionRegistry dwaSessionRegistry;
	private AuthenticationManager authenticationManager;
	private ApplicationContext applicationContext;

    /**
     * Indicates whether the functional user authentication has been forced. Upon receipt of a 
     * <code>ReloadConfigurationEvent</code>, the value of this flag will be set to <code>true</code>.
     */
    private boolean forceAuthentication = false;

	/**
	 * Constructor.
	 * 
	 * @param dwaSessionRegistry The DWA session registry.
	 * @param authenticationManager The configured authentication manager.
	 */
	public FunctionalUserAuthenticationUtils(
		DWASessionRegistry dwaSessionRegistry,
		AuthenticationManager authenticationManager ) 
	{
		this.dwaSessionRegistry = dwaSessionRegistry;
		this.authenticationManager = authenticationManager;
	}

	/*
	 * ApplicationContextAware interface methods 
	 */
	
	/**
	 * Setter for the application context. This is invoked from the Spring Framework.
	 * @param applicationContext Reference to the application context.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		
		this.applicationContext = applicationContext;

	}

	public ApplicationContext getApplicationContext(){
		return applicationContext;
	}

    /*
     * ApplicationListener interface methods.
     */
	@Override
	public void onApplicationEvent(ReloadConfigurationEvent event) {
        // Only sets the flag; the next ensureAuthenticated call consumes it and reauthenticates
        // once.
        forceAuthentication = true;
    }

	/**
	 * Ensures that the given functional user is authenticated. If not, the user is authenticated.
	 * 
	 * @param functionalUserConsumerKey The functional user consumer key.
	 * @param currentPackage The currently active package for the given functional user.
	 */
	public void ensureAuthenticated(
		String functionalUserConsumerKey,
		PackageManager.UserPackage currentPackage)
	{
        
        // check that we are authenticated.
        Boolean isAuthenticationRequired = this.forceAuthentication ? true : !hasAuthenticated();

        // reset the force flag.
        this.forceAuthentication = false;

        // The force flag is cleared before authenticating, so if authentication throws, the next
        // call falls back to the normal session check.
        if( isAuthenticationRequired )
        {
			if( LogSystem.isTraceEnabled( this.getClass() ) ) {
				LogSystem.trace( this.getClass(),
						"Authentication required for a functional user with consumer key <{0}>.",
						functionalUserConsumerKey);
			}

            Urn repositoryUrn = getRepositoryUrn();

			authenticate(functionalUserConsumerKey, currentPackage, repositoryUrn);
        }
	}

    /**
     * A consumer (OAuth) authentication is replaced by the functional user's stored session
     * authentication if one is registered; only a username/password authentication is checked as
     * is. Anything else counts as not authenticated.
     */
    private boolean hasAuthenticated() {

        // test to see if we have a session ID in the registry... if yes, attempt to reuse it.
        boolean hasAuthenticated = false;

        Object authentication = SecurityContextHolder.getContext().getAuthentication();

        if( authentication instanceof ConsumerAuthentication ){

            String previousSessionId = getPreviousSessionId();

            findAndReusePreviousSessionAuthentication(previousSessionId);

            // If no previous session was found the context still holds the ConsumerAuthentication,
            // which counts as not authenticated.
            hasAuthenticated = SecurityContextHolder.getContext().getAuthentication() instanceof UsernamePasswordAuthenticationToken
                && isSessionAuthenticated();
        }
        else if( authentication instanceof UsernamePasswordAuthenticationToken ){

            hasAuthenticated = isSessionAuthenticated();
        }

        return hasAuthenticated;
    }

    private void authenticate(String functionalUserConsumerKey, PackageManager.UserPackage currentPackage, Urn repositoryUrn) {
        // Create a new session ID.
        String id = UUID.randomUUID().toString();
        // The "TRS" prefix is prepended to a random UUID, giving for example "TRS" plus 36
        // characters.
        String sessionId = "TRS" + id;

        // Returns null when the configured username or password is blank, and the next statement
        // would then throw a NullPointerException.
        Credentials credentials =
            getFunctionalUserCredentials( functionalUserConsumerKey, repositoryUrn );

        // Build a new Username/Password Authentication Token with the consumer key
        // as the license key and authenticate this token using the authentication manager.
        DWAAuthenticationToken dwaAuthenticationToken =
            new DWAUsernamePasswordAuthenticationToken(
	            credentials.getUsername(),
	            credentials.getPassword(),
	            repositoryUrn.toUrnString(),
	            null,
	            true,
	            functionalUserConsumerKey );

        if( LogSystem.isDebugEnabled( this.getClass() ) ){
            LogSystem.debug( this.getClass(),
                "Trying to authenticate with username/password token: " + dwaAuthenticationToken);
        }

        FunctionalUserSessionDetails details = new FunctionalUserSessionDetails(sessionId);

        dwaAuthenticationToken.setDetails( details );
        dwaAuthenticationToken.setSessionId( sessionId );
        dwaAuthenticationToken.setSelectedPackage( currentPackage );

        Authentication authResult =
            this.authenticationManager.authenticate(dwaAuthenticationToken);

        // The application context is used as the event publisher for the success event.
        successfulAuthentication(this.applicationContext, authResult);

        // Ensure we pass down the package to the user context object
        setUserPackage( authResult, dwaAuthenticationToken );

        // register the session id with the previously retrieved consumer key.
        this.dwaSessionRegistry.registerConsumerKey(sessionId, functionalUserConsumerKey);
    }

    public void findAndReusePreviousSessionAuthentication(String previousSessionId) {

        SessionInformation previousSessionInfo = this.dwaSessionRegistry.getSessionInformation(previousSessionId);

        if( previousSessionInfo != null ){

            Object principal = previousSessionInfo.getPrincipal();

            if( principal != null ){

                // The registry's session principal is assumed to be a
                // UsernamePasswordAuthenticationToken; anything else throws ClassCastException.
                UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = (UsernamePasswordAuthenticationToken)principal;
                SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);

				if( LogSystem.isDebugEnabled( this.getClass() ) ){

                    String consumerKey = "N/A";

                    Object obj = usernamePasswordAuthenticationToken.getPrincipal();

                    if (null != obj && (obj instanceof UserSessionContext))
                    {
                        UserSessionContext userSessionContext = (UserSessionContext) usernamePasswordAuthenticationToken.getPrincipal();
                        consumerKey = userSessionContext.getLicensedUsername();
                    }

					LogSystem.debug( this.getClass(),
							"Reusing the authentication object for consumer key <{0}> and session id <{1}>",
							consumerKey,
							previousSessionId);
				}
            }
        }
    }

	/**
	 * Assumes the context holds a non-null UsernamePasswordAuthenticationToken; a null or other
	 * type throws.
	 */
	public boolean isSessionAuthenticated() {
		boolean isAuthenticated = false;

		UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken =
			(UsernamePasswordAuthenticationToken)SecurityContextHolder.getContext().getAuthentication();

		if( usernamePasswordAuthenticationToken.isAuthenticated() ){
			isAuthenticated = true;
		}
		return isAuthenticated;
	}

	public void successfulAuthentication(
		ApplicationEventPublisher eventPublisher,
		Authentication authResult){

		if( LogSystem.isDebugEnabled( this.getClass() ) ){
			LogSystem.debug( this.getClass(),"Authentication success: " + authResult.toString() );
		}

		// Update session context
		SecurityContextHolder.getContext().setAuthentication(authResult);

		if( LogSystem.isDebugEnabled( this.getClass() ) ){
			LogSystem.debug( this.getClass(),"Updated SecurityContextHolder to contain the following Authentication: '" + authResult + "'");
		}

		// With a null publisher the context is still updated but no event is published.
		if( null != eventPublisher ){
			eventPublisher.publishEvent(
				new InteractiveAuthenticationSuccessEvent( authResult, this.getClass()) );
		}

	}

	public void unsuccessfulAuthentication( AuthenticationException failed ){
		SecurityContextHolder.getContext().setAuthentication(null);

		if( LogSystem.isDebugEnabled( this.getClass() ) ){

			LogSystem.debug( this.getClass(),"Updated SecurityContextHolder to contain null Authentication");
			LogSystem.debug( this.getClass(),"Authentication request failed: " + failed.toString());
		}
	}

	private void setUserPackage(Authentication authResult, DWAAuthenticationToken dwaAuthenticationToken )
	{
		Object principal = authResult.getPrincipal();
		if (principal instanceof UserSessionContext) 
		{
			UserSessionContext userSessionContext = (UserSessionContext) principal;

	        PackageManager.UserPackage currentPackage = dwaAuthenticationToken.getSelectedPackage();
	        // A null selected package leaves the user context's current package unchanged.
	        if( currentPackage != null)
	        {
	            userSessionContext.setCurrentPackage(currentPackage);
	        }
		}
	}

    /**
     * Gets the functional user credentials from the configuration.
     * 
     * @param consumerKey The consumer key of the functional user.
     * @param repositoryUrn The RMURN of the functional user's repository.
     * @return The functional user credentials, or <code>null</code> if the
     * configured username or password is empty.
     */
	private Credentials getFunctionalUserCredentials( String consumerKey, Urn repositoryUrn ){

		Credentials credentials = null;

		Configuration configuration = ConfigurationImpl.getInstance();

		String username = configuration.getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_NAME);

		String password = configuration.getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_PASSWORD);

		// Blank or whitespace-only values count as missing.
		if( !StringUtils.hasText(username) ){

			LogSystem.debug( this.getClass(),
				"Found functional user mapping for consumer key [" + consumerKey + "] but the username is invalid." );
		}
		else if( !StringUtils.hasText( password ) ){

			LogSystem.debug( this.getClass(),
				"Found functional user mapping for consumer key [" + consumerKey + "] but the password is invalid." );
		}
		else{

			credentials = new Credentials(username,	password, repositoryUrn);

			if( LogSystem.isDebugEnabled( this.getClass() ) ){

				LogSystem.debug( this.getClass(),"Found functional user [" + username + "] for consumer key [" + consumerKey + "]");
			}
		}

		return credentials;
	}


	/**
	 * Get the repository URN from configuration.
	 */
	private Urn getRepositoryUrn() {

		Urn urn = null;

		List<Map<String,String>> repositories =
			ConfigurationImpl.getInstance().getRepositoryDetailsForEndpointName(
				"RMSERVICES");
	
		// the URN of the last repository configured for the endpoint is used.
		for (Map<String, String> repositoryDetails: repositories) {

			String repositoryUrnStr = repositoryDetails.get("repositoryUrn");
        
	        urn = new TorlavexUrn(repositoryUrnStr);
		}

	    return urn;
    }

    private String getPreviousSessionId(){

        Configuration configuration = ConfigurationImpl.getInstance();

        String functionalUserConsumerKey = configuration.getStringProperty( ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_CONSUMER_KEY );

        // look up the session registered for the functional user's consumer key
        String previousSessionId = this.dwaSessionRegistry.getSessionIdByConsumerKey(functionalUserConsumerKey);
        return previousSessionId;
    }
}
