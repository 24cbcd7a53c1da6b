/*
 * Adapts credential checks and consumer secrets to an ERS server. Each public operation builds a
 * command element of name/type/value parameter elements with an ErsStream and sends it over one
 * ErsConnection, prefixed by a transaction name and a colon. The reply is parsed with
 * ErsServerResult. Verification and password change share handleVerificationResponse, which either
 * maps a failure status to a CredentialVerifier status through translateReason or reads user
 * details from a dataset reply. The connection is initialised once in the constructor and reused
 * by every request.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.CredentialVerifierResult;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

/**
 * Each instance owns one connection bound to the repository given at construction; none of the
 * methods shown read their repositoryID argument.
 */
public class ErsSecurityProvider implements SecurityProvider {

	
	private final ErsConnection connection;
	
	public ErsSecurityProvider(String repositoryId)
	{
		connection = new ErsConnection();
		// The connection is initialised here, so every method can send without any further setup
		// step.
		connection.init(repositoryId);
	}
	
	public CredentialVerifier.Result changePassword(Urn repositoryID,
			Credentials existingCredentials,
			String newPassword) {
		
		// The outer command element stays open while the parameters are added, so all three
		// parameter elements end up nested inside it.
		ErsStream writer = new ErsStream(ErsConstants.Element.COMMAND);
		
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME,
				"name");
		writer.writeAttribute(ErsConstants.Attribute.TYPE,
				"string");
		writer.writeAttribute(ErsConstants.Attribute.VALUE,
				existingCredentials.getUsername());
		writer.closeElement();
		
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME,
				"oldPassword");
		writer.writeAttribute(ErsConstants.Attribute.TYPE,
				"string");
		writer.writeAttribute(ErsConstants.Attribute.VALUE,
				existingCredentials.getPassword());
		writer.closeElement();
		
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME,
				"newPassword");
		writer.writeAttribute(ErsConstants.Attribute.TYPE,
				"string");
		writer.writeAttribute(ErsConstants.Attribute.VALUE,
				newPassword);
		writer.closeElement();
		
		
		// This closes the outer command element, which must happen after the last parameter has
		// been written.
		writer.closeElement();
		// The stream is flushed before its text is read, the same order every request in this
		// class follows.
		writer.flush();
		
		String requestParameters = writer.toString();
		
		// The request text is the transaction name, a colon, then the command XML, for example
		// CHANGE_PASSWORD followed by ":" and the command element.
		String response = connection.sendAndReceive(ErsConstants.Transaction.CHANGE_PASSWORD
				+ ":" + requestParameters, (String) null,
				ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT);
		
		// Password change replies are interpreted like verify replies, so a rejected new password
		// comes back as FAILED_PASSWORD_POLICY rather than as an exception.
		return handleVerificationResponse(response);
	}

	/**
	 * 
	 * @see com.torlavex.festival.datamodel.security.SecurityProvider#getPasswordRequired(com.torlavex.festival.generalservices.identity.Urn)
	 */
	public boolean getPasswordRequired(Urn repositoryID) {
		// Always false, whatever repository is passed.
		return false;
	}

	public CredentialVerifier.Result verify(Urn repositoryID,
			Credentials credentials) {
		ErsStream writer = new ErsStream(ErsConstants.Element.COMMAND);
		
		// Each credential field is sent only when it is non-null and, for strings, non-empty. For
		// example, credentials with a user name and a DN but no password produce only the name and
		// dn parameters.
		if(credentials.getUsername()!= null &&
				credentials.getUsername().length()>0){
			writer.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME, "name");
			writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE, credentials
					.getUsername());
			writer.closeElement();
		}

		if(credentials.getPassword()!=null &&
				credentials.getPassword().length()>0){
			writer.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME, "password");
			writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE, credentials
					.getPassword());
			writer.closeElement();
		}
		
		if(credentials.getPreAuthenticatedDN()!=null &&
				credentials.getPreAuthenticatedDN().length()>0){
			writer.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME,
					"dn");
			writer.writeAttribute(ErsConstants.Attribute.TYPE,
					"string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE,
					credentials.getPreAuthenticatedDN());
			writer.closeElement();
		}
		
		// A JSA principal with a non-empty user id adds four parameters: name and password from
		// the test.sso.username and test.sso.password system properties, the interop token from
		// SSOUtils, and the principal's user id as linkedAccountId. These parameters follow any
		// name and password already written from the credentials, so both sets can appear in one
		// command.
		if(credentials.getJsaPrincipal()!=null && 
				credentials.getJsaPrincipal().getUserId()!=null &&
				credentials.getJsaPrincipal().getUserId().length()>0){
			String username = System.getProperty("test.sso.username");
			String password = System.getProperty("test.sso.password");
			
			// Properties that are not set become empty strings, so the value attributes are always
			// written.
			if (username==null) username = "";
			if (password==null) password = "";
			writer
			.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME,
					"name");
			writer.writeAttribute(ErsConstants.Attribute.TYPE,
					"string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE,
					username);
			writer.closeElement();
			writer
					.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME, "password");
			writer.writeAttribute(ErsConstants.Attribute.TYPE, "string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE, password);
			writer.closeElement();	
			SSOUtils ssoUtils = SSOUtils.getInstance();
			String interopSSOToken = ssoUtils.getTokenForInterop();
			writer.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME,
					"accessToken");
			writer.writeAttribute(ErsConstants.Attribute.TYPE,
					"string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE,
					interopSSOToken);
			writer.closeElement();
			writer.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME,
					"linkedAccountId");
			writer.writeAttribute(ErsConstants.Attribute.TYPE,
					"string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE,
					credentials.getJsaPrincipal().getUserId());
			writer.closeElement();
		}
		
		// The certificate is sent as its toString text; no other encoding is applied here.
		if(credentials.getX509Certificate()!=null){
			writer.openElement(ErsConstants.Element.PARAM);
			writer.writeAttribute(ErsConstants.Attribute.NAME,
					"certificate");
			writer.writeAttribute(ErsConstants.Attribute.TYPE,
					"string");
			writer.writeAttribute(ErsConstants.Attribute.VALUE,
					credentials.getX509Certificate().toString());
			writer.closeElement();
		}
		writer.closeElement();
		writer.flush();
		
		String requestParameters = writer.toString();

		String response = connection.sendAndReceive(ErsConstants.Transaction.VERIFY_USER + ":"
				+ requestParameters, (String) null, ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT);
		
		return handleVerificationResponse(response);
	}
	
	/**
	 * Converts a raw server reply into a CredentialVerifier result. A null reply or a success
	 * without a dataset gives FAILED_UNEXPECTED_EXCEPTION. A failure status is translated to a
	 * specific failure, and a dataset gives SUCCESS with the user id, display name and user name
	 * read from it. A reply that cannot be parsed makes the ErsServerResult constructor throw.
	 */
	private CredentialVerifier.Result handleVerificationResponse(String verificationResponse)
	{
		// A null reply is logged and reported as an unexpected failure instead of being parsed.
		if(null==verificationResponse)
		{
			LogSystem.error(this.getClass(), "Verification failure:  unexpected (null) response from server");
			return new CredentialVerifierResult(CredentialVerifier.Result.Status.FAILED_UNEXPECTED_EXCEPTION);
		}
		
		ErsServerResult serverResult = new ErsServerResult(verificationResponse);
		
		if(serverResult.isFailure())
		{
			// if verification failed, look at the server status to determine the reason for failure.
			ServerStatus serverStatus = serverResult.getServerStatus();
			serverResult.close();
			// The server's stat id is mapped to a Reason and then to a verifier status; for
			// example, ACCOUNT_LOCKED_OUT becomes FAILED_ACCOUNT_LOCKED.
			ServerException.Reason reason = ServerException.Reason.getReason(serverStatus.getStatId());
			
			CredentialVerifier.Result.Status status = translateReason(reason);
			return new CredentialVerifierResult(status);
		}
		else
		{
			// A successful reply must carry a dataset; an EMPTY_SUCCESS or OTHER status is logged
			// and treated as an unexpected failure.
			if(serverResult.getStatus()!= ErsServerResult.Status.DATASET){
				LogSystem.error(this.getClass(), "Verification failure:  unexpected response from server: {0}", serverResult.getStatus());
				return new CredentialVerifierResult(CredentialVerifier.Result.Status.FAILED_UNEXPECTED_EXCEPTION);
			}
			
			String userId = null;
			String forename = null;
			String surname = null;
			String userFullname = null;
			String userName = null;
			
			
			XmlResultIterator iterator = serverResult.getChildIterator();
			
			// Every child element is examined. Elements other than USER_INFORMATION are logged, by
			// enum tag or by raw name when unknown, and then skipped. If several USER_INFORMATION
			// elements appear, the attributes of the last one are kept.
			while(iterator.hasElement())
			{
				ErsConstants.Element theElement = ErsConstants.Element.getElement(iterator.getElementName());
				
				if (theElement != ErsConstants.Element.USER_INFORMATION)
				{
					LogSystem.warn(this.getClass(), "Unexpected element in authentication verify response: {0}",
							theElement == null ? iterator.getElementName() : theElement.getXmlTag());
				}
				else
				{
					userId = iterator.getAttribute(ErsConstants.Attribute.USER_ID);
					forename = iterator.getAttribute(ErsConstants.Attribute.TD_FORENAME);
					surname = iterator.getAttribute(ErsConstants.Attribute.TD_SURNAME);
					userFullname = iterator.getAttribute(ErsConstants.Attribute.USER_FULL_NAME);
					userName = iterator.getAttribute(ErsConstants.Attribute.USERNAME);
				}
				
				// Advancing here is what lets the loop reach the next child and eventually end.
				iterator.getNext();
			}
			// Prefer "forename surname", then the full name, then whichever name part is present
			String theName;
			// For example, forename "Ann" with an empty surname uses a non-empty full name if
			// there is one and "Ann" otherwise. With no names at all, the display name is null.
			if(forename!=null && forename.length()>0 &&
					surname !=null && surname.length()>0){
				theName = forename+" " +surname;
			} else if(userFullname!=null && userFullname.length()>0){
				theName = userFullname;
			} else if(forename!=null && forename.length()>0){
				theName = forename;
			} else if(surname !=null && surname.length()>0){
				theName = surname;
			} else {
				theName = null;
			}
			// The assertion is checked only when assertions are enabled; the result is built from
			// whatever userId was read.
			assert userId != null && userId.length()>0 : "No userId supplied in verification result";
			return new CredentialVerifierResult(CredentialVerifier.Result.Status.SUCCESS, userId,
					theName, userName);
		}
	}

	/**
	 * 
	 * @see com.torlavex.festival.datamodel.security.SecurityProvider#close()
	 */
	public void close() {
	}

	/**
	 * <p>
	 * Translate the <code>ServerException.Reason</code> into the result
	 * indicated for an unsuccessful login.
	 * </p>
	 * 
	 * @param reason
	 * @return
	 */
	private CredentialVerifier.Result.Status translateReason(
			ServerException.Reason reason) {
		CredentialVerifier.Result.Status status;
		
		// Six reasons collapse to FAILED_BAD_CREDENTIALS: NO_ID, DUPLICATE_NAME, FAILED_LOGIN,
		// NO_SUCH_AGENT, NO_ACCOUNT_WITH_MATCHING_LOGIN and LOGIN_FAILED.
		// PASSWORD_OK_NEEDS_CHANGED is the only reason mapped to a success status.
		switch (reason) {
			case NO_ID:
				status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
				break;
			case DUPLICATE_NAME:
				status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
				break;
			case FAILED_LOGIN:
				status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
				break;
			case PASSWORD_EXPIRED_NO_CHANGE:
				status = CredentialVerifier.Result.Status.FAILED_PASSWORD_EXPIRED_NO_CHANGE;
				break;
			case NEED_PASSWORD:
				status = CredentialVerifier.Result.Status.FAILED_PASSWORD_REQUIRED;
				break;
			case NO_SUCH_AGENT:
				status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
				break;
			case BAD_NAME:
				status = CredentialVerifier.Result.Status.FAILED_BAD_USERNAME;
				break;
			case DISABLED:
				status = CredentialVerifier.Result.Status.FAILED_LOGIN_DISABLED;
				break;
			case NO_ACCOUNT_WITH_MATCHING_LOGIN:
				status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
				break;
			case NONMANAGER_LOGINS_DISABLED:
				status = CredentialVerifier.Result.Status.FAILED_LOGIN_DISABLED;
				break;
			case PASSWORD_TOO_SHORT:
				status = CredentialVerifier.Result.Status.FAILED_PASSWORD_POLICY;
				break;
			case PASSWORD_NO_GOOD:
				status = CredentialVerifier.Result.Status.FAILED_PASSWORD_POLICY;
				break;
			case PASSWORD_OK_NEEDS_CHANGED:
				status = CredentialVerifier.Result.Status.SUCCESS_PASSWORD_CHANGE_REQUIRED;
				break;
			case TDS_UNAVAILABLE:
				status = CredentialVerifier.Result.Status.FAILED_PROVIDER_UNAVAILABLE;
				break;
			case ACCOUNT_LOCKED_OUT:
				status = CredentialVerifier.Result.Status.FAILED_ACCOUNT_LOCKED;
				break;
			case LOGIN_FAILED:
				status = CredentialVerifier.Result.Status.FAILED_BAD_CREDENTIALS;
				break;
			case LOGIN_INFO_REQUIRED:
				status = CredentialVerifier.Result.Status.FAILED_USERNAME_REQUIRED;
				break;
			
			// Any reason not listed falls back to FAILED_UNEXPECTED_EXCEPTION; the assertion fires
			// only when assertions are enabled.
			default: {
				status = CredentialVerifier.Result.Status.FAILED_UNEXPECTED_EXCEPTION;
				assert false: "unknown exception received from server:" + reason;
			}
		}
		
		return status;
	}

	
	/**
	 * Handle the responses received from the server after we have executed
	 * the get a shared secret transaction.
	 * @param secretResponse The response from the server
	 * @return The shared secret returned in the record
	 */
	private String handleSecretResponse(String secretResponse) {
		// Each failure path returns an empty string, whereas a dataset whose first child is not a
		// SECRET element returns null.
		if(null==secretResponse)
		{
			LogSystem.error(this.getClass(), "OAuth secret failure:  unexpected (null) response from server");
			return "";
		}
		
		ErsServerResult serverResult = new ErsServerResult(secretResponse);
		if(serverResult.isFailure())
		{			
			return "";
		}
		else
		{
			if(serverResult.getStatus()!= ErsServerResult.Status.DATASET){
				return "";
			}
			String secret = null;
			XmlResultIterator ri = serverResult.getChildIterator();
			// Only the first child is checked; any later elements are ignored.
			if(ri.hasElement()){
				if (ErsConstants.Element.getElement(ri.getElementName()) == ErsConstants.Element.SECRET){
					secret = ri.getAttribute(ErsConstants.Attribute.SHARED_SECRET);
				}
			}
			return secret;
		}
	}
	
	/**
	 * <p>
	 * Given a token, fetch its shared secret from the server.
	 * </p>
	 * 
	 */
	public String getSecret(String key) {
		// The key is sent as the token parameter of a GET_SECRET command. Its type attribute is
		// "String", as in addOSLCConsumer, not the lowercase "string" used by verify and
		// changePassword.
		ErsStream writer = new ErsStream(ErsConstants.Element.COMMAND);
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME, "token");
		writer.writeAttribute(ErsConstants.Attribute.TYPE, "String");
		writer.writeAttribute(ErsConstants.Attribute.VALUE, key);
		writer.closeElement();
		writer.closeElement();
		writer.flush();
		String response = connection.sendAndReceive(ErsConstants.Transaction.GET_SECRET
				+ ":" + writer.toString(), (String) null, ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT);
		
		return handleSecretResponse(response);
	}

	/**
	 * <p>
	 * Register an OSLC consumer.
	 * </p>
	 * 
	 */
	public void addOSLCConsumer(String name, String key, String sharedSecret) {
		// Name, consumer key and shared secret are sent together in a single ADD_OSLC_CONSUMER
		// command.
		ErsStream writer = new ErsStream(ErsConstants.Element.COMMAND);
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME, "name");
		writer.writeAttribute(ErsConstants.Attribute.TYPE, "String");
		writer.writeAttribute(ErsConstants.Attribute.VALUE, name);
		writer.closeElement();
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME, "consumerKey");
		writer.writeAttribute(ErsConstants.Attribute.TYPE, "String");
		writer.writeAttribute(ErsConstants.Attribute.VALUE, key);
		writer.closeElement();
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME, "sharedSecret");
		writer.writeAttribute(ErsConstants.Attribute.TYPE, "String");
		writer.writeAttribute(ErsConstants.Attribute.VALUE, sharedSecret);
		writer.closeElement();
		writer.closeElement();
		writer.flush();
		String response = connection.sendAndReceive(ErsConstants.Transaction.ADD_OSLC_CONSUMER
				+ ":" + writer.toString(), (String) null, ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT);

		// A failure status becomes a ServerException carrying the server's status. Any other
		// status, including EMPTY_SUCCESS or OTHER, returns normally, and a malformed reply makes
		// the ErsServerResult constructor throw.
		ErsServerResult result= new ErsServerResult(response);
		if(result.isFailure()){
			ServerStatus serverStatus = result.getServerStatus();
			result.close();
			throw new ServerException(serverStatus);
		}
		
		if (result.isFailure()){
			throw new ServerException(result.getServerStatus());
		}
	}
	
}
