package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;

import org.springframework.security.providers.ProviderNotFoundException;

/**
 * Extends the DWA Authentication Token to support username/password authentication,
 * including changing the password during authentication.
 *
 */
public class DWAUsernamePasswordAuthenticationToken extends DWAAuthenticationToken {

	private static final long serialVersionUID = -726188470698994624L;

	private String newPassword;
	
	/**
	 * Constructor for username/password DWA token. 
	 * @param principal The username (userID) of the authenticating user.
	 * @param credentials The password of the authenticating user.
	 * @param repository A repository to which the user requires access (if any).
	 * @param newPassword A new password for the user; if specified, the user's password will be changed and then authenticated.
	 */
	public DWAUsernamePasswordAuthenticationToken(Object principal, Object credentials, String repository, String newPassword) {
		
		super( principal, credentials, repository );
		
		this.newPassword = newPassword;
	}
	
	/**
	 * Constructor for username/password DWA token. 
	 * @param principal The username (userID) of the authenticating user.
	 * @param credentials The password of the authenticating user.
	 * @param repository A repository to which the user requires access (if any).
	 * @param newPassword A new password for the user; if specified, the user's password will be changed and then authenticated.
	 * @param isLicenseRequired Indicates whether the required product or server license is being requested for this authentication token. 
	 * @param licenseKey Id of the required product or server license.
	 */
	public DWAUsernamePasswordAuthenticationToken(Object principal, Object credentials, String repository, String newPassword, boolean isLicenseRequired, String licenseKey) {
		
		super( principal, credentials, repository, isLicenseRequired, licenseKey);
		
		this.newPassword = newPassword;
	}

	/**
	 * Constructor for username/password DWA token. 
	 * @param principal the username (userID) of the authenticating user.
	 * @param credentials The password of the authenticating user.
	 * @param repository A repository to which the user requires access (if any).
	 */
	public DWAUsernamePasswordAuthenticationToken(Object principal, Object credentials, String repository) {

		// No new password, so doDwaAuthentication performs a plain verification.
		this( principal, credentials, repository, null);
	}
	
	public DWAUsernamePasswordAuthenticationToken(Object principal, Object credentials, String repository,
			boolean isLicenseRequired) {

		// License required with no license key and no new password.
		this( principal, credentials, repository, null, isLicenseRequired, null);
	}
	
	@Override
	public CredentialVerifier.Result doDwaAuthentication(CredentialVerifier credentialVerifier) {

		CredentialVerifier.Result verificationResult;
		
		// When a new password is present, the change itself is the verification; the old password
		// is never checked separately first.
		if( null != this.newPassword ){
		
			Credentials suppliedCredentials  = generateCredentials();
		
			Urn repositoryUrn = new TorlavexUrn( getRepository() );
		
			verificationResult = credentialVerifier.changePassword( repositoryUrn, suppliedCredentials, this.newPassword );
		}
		else{
			
			verificationResult = super.doDwaAuthentication(credentialVerifier);
		}

		return verificationResult;
	}
	
	@Override
	public void doPostAuthenticationResultChecks(CredentialVerifier.Result.Status status) {

		// Any failure status on a token carrying a new password is reported as a failed password
		// change, whatever the status was.
		String newPassword = getNewPassword();
		
		// a failed password change is reported with its own exception.
		if( null != newPassword ){

			throw new PasswordChangeFailedException( status );
		}
	}

	/**
	 * Generates the credentials without the user id, full name and license key.
	 * @return The credentials built from the username, password and repository.
	 */
	@Override
	protected Credentials generateCredentials() {

		// Builds a username, password and repository triple only; user id, full name and license
		// key come later from the verification result.
		Urn repositoryUrn = new TorlavexUrn( getRepository() );    
		
		String password = ""; // if there's no password, then just use an empty string.
		Object obj = getCredentials();    
		// A non-String credential is treated like a missing one and becomes the empty string.
		if( null != obj &&  obj instanceof String){        	
			password = (String) obj;
		}

		Credentials suppliedCredentials  = new Credentials( getName(), password, repositoryUrn );

		return( suppliedCredentials );

	}

	/**
	 * Generates the credentials from a username/password token.
	 * @param verificationResult The result supplying the user id and full name.
	 * @return The full credentials of the authenticated user.
	 */
	@Override
	protected Credentials generateCredentials(CredentialVerifier.Result verificationResult) {

		// If the new password field is non-null then the caller
		// is in the middle of a password change and we need to pull
		// the new password from the credential given, rather than the old one.
		String credentials; 
		// After a successful change the new password is the one that will work, so it replaces the
		// supplied credential.
		if( newPassword == null ){
			
			// This cast throws ClassCastException if the credential object is not a String.
			credentials = (String)getCredentials(); 
		}
		else{
			
			credentials = newPassword;	
		}

		// Missing credentials violate the contract of this token.
		if( credentials == null ){

			LogSystem.error( getClass(),"Contract violation: no credentials provided");
			throw new ProviderNotFoundException("Contract violation: no credentials provided");
		}

		Urn repositoryUrn = new TorlavexUrn( getRepository() );

		Credentials suppliedCredentials  = new Credentials( getName(), credentials, repositoryUrn, verificationResult.getUserId(), verificationResult.getFullName(), getLicenseKey() );

		return(suppliedCredentials);
	}


	public String getNewPassword() {
		return newPassword;
	}

}
