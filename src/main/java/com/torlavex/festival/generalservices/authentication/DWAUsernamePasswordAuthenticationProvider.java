package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import org.springframework.security.AuthenticationException;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.dao.DaoAuthenticationProvider;
import org.springframework.security.userdetails.UserDetails;

public class DWAUsernamePasswordAuthenticationProvider extends DaoAuthenticationProvider{

	private DWAAuthenticationHandler dwaAuthenticationHandler;
	
	public DWAUsernamePasswordAuthenticationProvider(){
		super();
	}
	
	/**
	 * A null handler is rejected here because additionalAuthenticationChecks calls it without a
	 * null test.
	 */
	public void setAuthenticationHandler(DWAAuthenticationHandler dwaAuthenticationHandler){
		if( dwaAuthenticationHandler == null ){
			LogSystem.error( DWAUsernamePasswordAuthenticationProvider.class, "The DWA Authentication handler can not be null." );
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,"The DWA Authentication handler can not be null." );
		}
		this.dwaAuthenticationHandler = dwaAuthenticationHandler;
	}
	
	protected void additionalAuthenticationChecks(UserDetails userDetails,	UsernamePasswordAuthenticationToken token) throws AuthenticationException {

		// Tokens that are not DWA tokens skip the DWA handler and get the standard password check
		// instead, so the handler only ever sees DWAAuthenticationToken instances.
		if( !(token instanceof DWAAuthenticationToken) ){
			super.additionalAuthenticationChecks( userDetails, token );
			return;
		}
		dwaAuthenticationHandler.doAuthentication( userDetails,(DWAAuthenticationToken)token);
	}
	
	/**
	 * Only the username/password DWA token class or one of its subclasses is accepted; supertypes
	 * such as a plain username/password token report false.
	 */
	public boolean supports(Class authentication) {
		return (DWAUsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
	}

}
