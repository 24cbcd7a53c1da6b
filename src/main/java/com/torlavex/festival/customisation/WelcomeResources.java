package com.torlavex.festival.customisation;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.session.DWAAuthenticationUtils;

/**
 * The Class WelcomeResources gathers the default repository information and the 'Change Password' setting for the welcome page.
 *
 */
public class WelcomeResources {
    /**
     * LOG_CONTEXT, logging context set while the welcome page resources are gathered.
     */
    private static final LogContext WELCOME_JSP_LOG_CONTEXT = new LogContext("WELCOME_JSP_LOG_CONTEXT", "WELCOME_JSP_LOG_CONTEXT");    
        
    /** Repository URN. */
    private String repositoryUrn;
    
    /** Repository Name. */
    private String repositoryName;
    
    /** Repository configured or not. */
    private boolean repositoryConfigured;

    /**
     * Default constructor for WelcomeResources.
     *
     */
    public WelcomeResources() {
        // The log context is set before the repository lookup so that any logging done during that
        // lookup is attributed to the welcome page.
        PublicContextHolder.setLogContext(WELCOME_JSP_LOG_CONTEXT);
        // Name and URN are read together; if either lookup throws, all three fields fall back so
        // the page never sees a half-filled state.
        try {
            repositoryName = DWAAuthenticationUtils.getDefaultRepositoryName();
            repositoryUrn = DWAAuthenticationUtils.getDefaultRepositoryUrn().toUrnString();
            // Set last, so it is true only when both name and URN were obtained without an
            // exception.
            repositoryConfigured = true;
        } catch (Exception e) {
            // Any exception, not only a configuration error, is treated as "no repository";
            // getters then return empty strings rather than null.
            repositoryConfigured = false;
            repositoryName = "";
            repositoryUrn = "";
        }     
    }
    
    /**
     * This method returns the Repository Name.
     *
     * @return repository name
     */
    public String getRepositoryName() {
        return repositoryName;
    }
    
    /**
     * This method returns the Repository URN.
     *
     * @return repository URN.
     */
    public String getRepositoryUrn() {
        return repositoryUrn;
    }
    
    /**
     * This method returns whether or not the repository is configured.
     *
     * @return true or false.
     */
    public boolean isRepositoryConfigured() {
        return repositoryConfigured;
    }
    
    /**
     * Public static checker to check whether changing password is enabled.
     *
     * @return true, if is change password enabled
     */
    public static boolean isChangePasswordEnabled() {
        // Read from configuration on every call, so a changed setting is seen without creating a
        // new WelcomeResources.
        Configuration configurationSystem = ConfigurationImpl.getInstance();
        boolean changePasswordEnabled = configurationSystem.getBooleanProperty(ConfigurationDefinition.BooleanProperty.CHANGE_PASSWORD_ENABLED);
        return changePasswordEnabled;
    }
}
