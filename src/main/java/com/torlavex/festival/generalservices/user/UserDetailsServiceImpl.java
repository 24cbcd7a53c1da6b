/*
 * Serves both Spring Security user-lookup interfaces by ignoring its input and handing back a
 * newly built UserSessionContext with its default field values.
 */
package com.torlavex.festival.generalservices.user;

import org.springframework.dao.DataAccessException;
import org.springframework.security.Authentication;
import org.springframework.security.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

/**
 * Currently a shell: always returns a new, default UserSessionContext.
 */
public class UserDetailsServiceImpl implements UserDetailsService, AuthenticationUserDetailsService
{

	/**
	 * The username is never read, so this method never throws UsernameNotFoundException.
	 */
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
		UserSessionContext us = new UserSessionContext();
		return us;
	}

	@Override
	public UserDetails loadUserDetails(Authentication token) throws UsernameNotFoundException {
		// The token is not read; each call yields a separate object with an empty credentials
		// list.
		UserSessionContext us = new UserSessionContext();
		return us;
	}

}
