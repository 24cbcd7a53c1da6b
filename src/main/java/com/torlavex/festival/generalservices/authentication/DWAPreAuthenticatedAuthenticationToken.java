/*
 * Token for pre-authenticated logins whose credentials are expected to be a String, together with
 * a repository name and an optional X.509 certificate that only this subclass holds. Two
 * constructors carry the repository and certificate of an incoming request. The two taking
 * GrantedAuthority[] build the authenticated result, which
 * DWAPreAuthenticatedAuthenticationProvider.createSuccessAuthentication creates without a
 * certificate. The generateCredentials overloads turn the token into a Credentials object: both
 * reject null credentials and wrap the repository in a TorlavexUrn, and the overload given a
 * CredentialVerifier.Result also adds the verifier's user id and full name and the license key.
 */
package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.security.cert.X509Certificate;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.ProviderNotFoundException;
import org.springframework.util.StringUtils;

/**
 * Token for DWA Authentication.
 *
 */
public class DWAPreAuthenticatedAuthenticationToken extends DWAAuthenticationToken {
    //~ Static fields/initializers =====================================================================================

	private static final long serialVersionUID = -3391396717457760235L;
	
	//~ Instance fields ================================================================================================

	private X509Certificate x509Certificate;

	//~ Constructors ===================================================================================================

	public DWAPreAuthenticatedAuthenticationToken(Object principal, Object credentials, String repository, X509Certificate x509Certificate) {
		// Stores the request's repository and certificate; the certificate may be null, and
		// toString then prints an empty DN.
		super(principal, credentials, repository);
		this.x509Certificate = x509Certificate;
	}

	/**
	 * Same as above but also sets the license-required flag; the fifth argument handed to the
	 * superclass is always null here.
	 */
	public DWAPreAuthenticatedAuthenticationToken(Object principal, Object credentials, String repository, X509Certificate x509Certificate, boolean isLicenseRequired) {
		super(principal, credentials, repository, isLicenseRequired, null);
		this.x509Certificate = x509Certificate;
	}

	/**
	 * Used for the authenticated result; no certificate is passed, so x509Certificate stays null
	 * and getX509Certificate returns null on such tokens.
	 */
	public DWAPreAuthenticatedAuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities) {
		super (principal, credentials, authorities);
	}

	public DWAPreAuthenticatedAuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities, boolean isLicenseRequired) {
		super (principal, credentials, authorities, isLicenseRequired);
	}
    
    //~ Methods ========================================================================================================

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken#generateCredentials()
     */
    protected Credentials generateCredentials() {
		// The cast runs before the null check, so non-null credentials of any type other than
		// String fail here with ClassCastException.
		String pwd = (String) getCredentials();    

		// Null credentials are logged as an error and reported as ProviderNotFoundException rather
		// than BadCredentialsException.
		if(pwd == null) {
			LogSystem.error((Class<?>) getClass(), "Contract violation: no credentials provided");
			throw new ProviderNotFoundException("Contract violation: no credentials provided"); 
		}
		
		Urn repositoryUrn = new TorlavexUrn(getRepository());
		
		Credentials credentials = new Credentials(getName(), repositoryUrn, (String) getCredentials(), x509Certificate);
		
		return credentials;
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken#generateCredentials(com.torlavex.festival.generalservices.authentication.CredentialVerifier.Result)
     */
    protected Credentials generateCredentials(CredentialVerifier.Result result) {
		String pwd = (String) getCredentials();    

		if(pwd == null) {
			LogSystem.error((Class<?>) getClass(), "Contract violation: no credentials provided");
			throw new ProviderNotFoundException("Contract violation: no credentials provided"); 
		}
		
		Urn repositoryUrn = new TorlavexUrn(getRepository());
		
		// The token's own name wins when it has text, otherwise the verifier's user name is used;
		// the getName(username) call below then returns this same value.
		String username = getName(result.getUserName());
		
	    // Unlike the no-argument overload, this also passes the verifier's user id and full name
	    // and the superclass's license key.
	    Credentials credentials = new Credentials(getName(username), repositoryUrn, (String) getCredentials(), 
	    		x509Certificate, result.getUserId(), result.getFullName(), getLicenseKey());
		
		return credentials;
    }

    /**
     * hasText is false for null, empty and whitespace-only names. Example: an own name of "  "
     * with default "u1" gives "u1"; with a null default the result is "", so this never returns
     * null.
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

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

    /**
     * @see java.lang.Object#toString()
     * 
     */
    public String toString() {
        // Appends the certificate's subject DN after the superclass's text, or an empty "[]" when
        // no certificate is held.
        StringBuilder buf = new StringBuilder(super.toString());
        buf.append(", Certificate DN=["
        		+ (x509Certificate == null ? "" : x509Certificate.getSubjectDN().getName()) + "]");
        
        return buf.toString();    
    }
}
