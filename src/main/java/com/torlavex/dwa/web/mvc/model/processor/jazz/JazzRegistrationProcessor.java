/*
 * Handles the Jazz registration callback. get reads the Jazz root URL, title, key, secret and
 * application id from the request parameters. It calls doPost to send this server's configured
 * functional-user consumer key and secret to the Jazz server, then renders a registration view
 * that echoes the title and root URL. doPost signs a request with the Jazz-supplied key and secret
 * and posts the application id and those credentials to the Jazz update endpoint. Failures inside
 * that exchange are logged in doPost rather than raised, so the view is rendered whether or not
 * the Jazz server accepted the details.
 */
package com.torlavex.dwa.web.mvc.model.processor.jazz;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.oauth.v1.BaseOAuthAuthentication;
import com.torlavex.festival.generalservices.authentication.oauth.v1.JazzOAuthV1ConfigurationDetails;
import com.torlavex.festival.generalservices.authentication.oauth.v1.ProtectedResourceResponse;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.security.oauth.consumer.token.OAuthConsumerToken;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Registration processor allows DWA to register with a Jazz-enabled server (JTS).
 */
public class JazzRegistrationProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {

    @Override
    public Set<String> getSupportedRequestMethods() {
        // Only POST is advertised. The set is rebuilt and wrapped read-only on each call.
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.POST.name());
        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    @Override
    public Set<String> getSupportedMimeTypes() {
        // TreeSet keeps the advertised mime types sorted. The set is rebuilt and wrapped read-only
        // on each call.
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add("");
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.TEXT_HTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_XHTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());
        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    @Override
    public String getVersion() {
        return OslcVersion.V2.getVersion();
    }

    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
            KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {

        // For base B the about URL becomes B/public/registration, the same registration URL that
        // the SCR processor publishes.
        String JAZZ_REGISTRATION_URI = "/public/registration";

        ModelAndView modelAndView = null;
        try {

            DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
            String baseUri = databaseConfiguration.getDwaUri();

            // hasText rejects null, empty and whitespace-only URIs. The check runs before doPost,
            // so no callback goes to the Jazz server when this server has no base URI to describe
            // itself.
            if ( !StringUtils.hasText(baseUri) ) {
                LogSystem.error(getClass(), "The Database Configuration values are either invalid or have not been set.");
                throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
            }

            String rdfAboutUrl = baseUri + JAZZ_REGISTRATION_URI;
            // The root URL, title, key, secret and appId parameters are used exactly as received.
            // No validation happens here before they reach doPost and the view.
            String jazzRootUrl = requestParams.getValue("rooturl");   // i.e. https://jazz.example:9443/jts
            String jazzTitle = requestParams.getValue("title");
            String status =  "";
            String jazzKey = requestParams.getValue("key");
            String jazzSecret = requestParams.getValue("secret");
            String appId = requestParams.getValue("appId");

            // The callback runs before the view is built. Because doPost swallows failures of the
            // exchange, reaching the next line does not mean registration succeeded.
            doPost(jazzRootUrl, appId, jazzKey, jazzSecret);

            modelAndView = new ModelAndView(WebConstants.GetJazzRegistrationViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_RDF.getIdentifier());
            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("TITLE", jazzTitle);
            modelAndView.addObject("ROOT_URL", jazzRootUrl);
            modelAndView.addObject("STATUS", status);


        } catch (UncheckedException ue) {
            // An UncheckedException from the block becomes an error view with the XML RDF content
            // type and the same additional headers.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), this.getAdditionalHeaders());
        }
        return modelAndView;
    }

    /**
     * Perform a server to server POST back to the Jazz server with details he will need to reach DWA.
     *
     * @param jazzRootUrl    i.e. https://jazz.example:9443/jts
     * @param id             application id sent to the Jazz server.
     * @param jazzKey        jazz generated OAuth public key.
     * @param jazzSecret     jazz generated OAuth secret.
     */
    private void doPost(String jazzRootUrl, String id, String jazzKey, String jazzSecret) {
        // The consumer key and secret that the Jazz server is given for calling back into this
        // server come from configuration, not from the request.
        Configuration configuration = ConfigurationImpl.getInstance();
        final String dwaConsumerKey = configuration.getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_CONSUMER_KEY);
        final String dwaConsumerSecret = configuration.getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_CONSUMER_SECRET);

        if (jazzRootUrl == null) {
            LogSystem.error(this.getClass(), "Error sending jazz application registration handler POST because the jazz remote url is null.");
        }
        // The update endpoint path is appended to whatever root URL was sent. For example, root R
        // gives
        // R/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/updateFriend.
        String postUrl = jazzRootUrl + "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/updateFriend";

        // Secrets are masked so they never reach the log.
        LogSystem.debug( this.getClass(), "Sending jazz application registration handler POST using dwa consumer key " +
                "[" + dwaConsumerKey + "], dwa consumer secret [***], jazz key [" + jazzKey + "], jazz secret [***], " +
                "id [" + id + "]" + ", post url [" + postUrl +"]" );

        // A new authentication helper and details object are built from the Jazz root URL on every
        // call, so nothing is shared between registrations.
        final BaseOAuthAuthentication oauthAuthentication = new BaseOAuthAuthentication();
        final JazzOAuthV1ConfigurationDetails oauthDetails = new JazzOAuthV1ConfigurationDetails(jazzRootUrl);
        OAuthConsumerToken accessToken;
        try {
            boolean acceptsAuthorizationHeader = true;
            String tokenKey = "";
            String tokenSecret = "";
            // The consumer token is built from the Jazz-issued key and secret taken from the
            // request, together with the root URL and the authorization-header flag set above.
            accessToken = oauthAuthentication.createOAuthConsumerToken(oauthDetails, jazzKey, jazzSecret, tokenKey, tokenSecret, jazzRootUrl, acceptsAuthorizationHeader);

            Map<String, String> additionalRequestHeaders = new HashMap<String, String>();
            Map<String, String> additionalParameters = new HashMap<String, String>();

            // The parameters go as a form body to match this content type. They carry the
            // application id and this server's own consumer key and secret.
            additionalRequestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
            additionalParameters.put("id", id);
            additionalParameters.put("oauthConsumerKey", dwaConsumerKey);
            additionalParameters.put("oauthConsumerSecret", dwaConsumerSecret);

            final ProtectedResourceResponse response = oauthAuthentication.runProtectedResource(accessToken, "POST", postUrl, additionalRequestHeaders, additionalParameters, true);

            // A null response and any status other than OK are both only logged; neither is thrown
            // or reported back to get.
            if (response == null) {
                LogSystem.error( this.getClass(), "Error sending POST registration handler details back to the jazz server.  The response object is null.");
            } else if (response.getResponseCode() != WebConstants.HttpStatusCode.OK.getHttpStatusCode()) {
                LogSystem.error( this.getClass(), "Error sending POST registration handler details back to the jazz server.  Received unexpected response: <{0}>", response);
            }

        } catch (Exception ex) {
            // Every exception from token creation or the post is caught and logged here, so get
            // never sees it and still renders its view.
            LogSystem.error(this.getClass(),"Error encountered sending the POST registration handler details back to jazz server: " + ex );
            // A message containing the hostname-mismatch text adds a hint about the remote
            // certificate. The null check keeps exceptions without a message from failing the
            // contains call.
            if (ex.getMessage() != null && ex.getMessage().contains("HTTPS hostname wrong:")) {
                LogSystem.error(this.getClass(),"The remote servers ssl certificate may contain an unexpected hostname.  Check the certificate matches the hostname requested." );
            }
        }
    }
}
