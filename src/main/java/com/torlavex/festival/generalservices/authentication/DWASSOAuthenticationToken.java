/*
 * Token for SSO logins whose credentials are an IJsaPrincipal from the SSO library, together with
 * a repository name. DWASSOAuthenticationProvider authenticates it and, on success, builds a new
 * one through the GrantedAuthority[] constructor, with the loaded UserDetails as principal and the
 * same IJsaPrincipal as credentials. The generateCredentials overloads mirror those of
 * DWAPreAuthenticatedAuthenticationToken, but they hand the principal object itself to Credentials
 * instead of a String and a certificate.
 */
package com.torlavex.festival.generalservices.authentication;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.internal.JsaPrincipal;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.ProviderNotFoundException;
import org.springframework.util.StringUtils;

/**
 * Authentication token for SSO authentication.
 *
 */
public class DWASSOAuthenticationToken extends DWAAuthenticationToken {
    private static final long serialVersionUID = -3391396717457760235L;

    public DWASSOAuthenticationToken(Object principal, IJsaPrincipal credentials, String repository) {
    	super(principal, credentials, repository);
    }

    /**
     * Also sets the license-required flag; the fifth superclass argument is always null here.
     */
    public DWASSOAuthenticationToken(Object principal, IJsaPrincipal credentials, String repository, boolean isLicenseRequired) {
        super(principal, credentials, repository, isLicenseRequired, null);
    }

    /**
     * Used for the authenticated result; no repository is passed to this constructor.
     */
    public DWASSOAuthenticationToken(Object principal, IJsaPrincipal credentials, GrantedAuthority[] authorities) {
    	super (principal, credentials, authorities);
    }
    
    //~ Methods ========================================================================================================

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken#generateCredentials()
     */
    protected Credentials generateCredentials() {
    	// Casts to the concrete JsaPrincipal rather than the IJsaPrincipal the constructors
    	// accept, so credentials of another IJsaPrincipal implementation throw ClassCastException
    	// here; toString casts to the interface instead.
    	JsaPrincipal jsaPrincipal = (JsaPrincipal)getCredentials();    

		// A missing principal is logged as an error and reported as ProviderNotFoundException.
		if (jsaPrincipal == null) {
			LogSystem.error((Class<?>) getClass(), "Contract violation: no SSO credentials provided");
			throw new ProviderNotFoundException("Contract violation: no SSO credentials provided"); 
		}
		
		Urn repositoryUrn = new TorlavexUrn(getRepository());
		
		Credentials credentials = new Credentials(getName(), repositoryUrn, jsaPrincipal);
		
		return credentials;
        
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken#generateCredentials(com.torlavex.festival.generalservices.authentication.CredentialVerifier.Result)
     */
    protected Credentials generateCredentials(CredentialVerifier.Result result) {

    	JsaPrincipal jsaPrincipal = (JsaPrincipal)getCredentials();    

		if (jsaPrincipal == null) {
			LogSystem.error((Class<?>) getClass(), "Contract violation: no SSO credentials provided");
			throw new ProviderNotFoundException("Contract violation: no SSO credentials provided"); 
		}
		
		Urn repositoryUrn = new TorlavexUrn(getRepository());
            	
		// The token's own name is used when it has text, otherwise the verifier's user name;
		// getName(username) below returns that same value.
		String username = getName(result.getUserName());
		
		
	    // Adds the verifier's user id and full name and the superclass's license key to what the
	    // no-argument overload passes.
	    Credentials credentials = new Credentials(getName(username), repositoryUrn, jsaPrincipal, 
	    		result.getUserId(), result.getFullName(), getLicenseKey());
		
		return credentials;
    }

    /**
     * Never returns null: a blank own name falls back to the default, and a null default becomes
     * "".
     */
    private String getName(String defaultUsername) {
		String username = super.getName();
		if(StringUtils.hasText(username) == false) {
			username = defaultUsername;
		}
		
		username = (username == null ? "" : username);
		return username;
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken#doPostAuthenticationResultChecks(com.torlavex.festival.generalservices.authentication.CredentialVerifier.Result.Status)
     */
    public void doPostAuthenticationResultChecks(CredentialVerifier.Result.Status status) {
    	// do nothing here;
    }

    /**
     * @see java.lang.Object#toString()
     * 
     */
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());
        IJsaPrincipal jsaPrincipal = (IJsaPrincipal) getCredentials();
        
        // Nothing is appended without credentials. The user id part is left out when the principal
        // has no user id, while the principal's own toString is appended whenever a principal is
        // present.
        if(jsaPrincipal != null) {
	        if(jsaPrincipal.getUserId() != null) {
	        	buf.append(", SSO User Id=" + jsaPrincipal.getUserId());
	        }
	        buf.append(", SSO Principal=[" + jsaPrincipal.toString() + "]");
        }
        
        return buf.toString();    
    }
}
