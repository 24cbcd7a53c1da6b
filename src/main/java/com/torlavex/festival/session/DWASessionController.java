package com.torlavex.festival.session;

import com.torlavex.festival.concurrency.ReadWriteLockManager;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.security.Authentication;
import org.springframework.security.concurrent.ConcurrentSessionControllerImpl;
import org.springframework.security.concurrent.SessionInformation;
import org.springframework.security.concurrent.SessionRegistryUtils;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.ui.session.HttpSessionCreatedEvent;
import org.springframework.security.ui.session.HttpSessionDestroyedEvent;

/**
 * Provides the means to manage the sessions in the system and keeps the
 * session registry in step with HTTP session creation and destruction.
 */
public class DWASessionController extends ConcurrentSessionControllerImpl implements
		ApplicationListener<ApplicationEvent>,  ApplicationContextAware, Ordered {

	/* The name of the RM session Spring bean. */
	private static final String rmSessionBeanName = "rmsession";

	/* The name of the user session authentication manager Spring bean. */
	private static final String authenticationManagerBeanName = "userSessionContextAuthenticationManager";

	/* To ensure that operations to the session registry are
	 * thread safe then we use read/write locking. */
	private final ReadWriteLockManager sessionRegistryAccessMutex = new ReadWriteLockManager();
	
	/* Application context. */
	private ApplicationContext applicationContext;

	/**
	 * @see org.springframework.security.concurrent.ConcurrentSessionControllerImpl#registerSuccessfulAuthentication(org.springframework.security.Authentication)
	 */
	public void registerSuccessfulAuthentication(
			final Authentication authentication) {

		// The session id is read from the authentication details, so it must be resolved before
		// the write lock is taken.
		final String sessionId = SessionRegistryUtils
				.obtainSessionIdFromAuthentication(authentication);
		
		// Register under the write lock as a precaution.
		try {
			// A registration failure is only logged, never rethrown, so the login still succeeds
			// but the session is absent from the registry.
			this.sessionRegistryAccessMutex.doOperationUnderWriteLock(new ReadWriteLockManager.WriteLockOperation<Boolean>(){
	
				@Override
				public Boolean doOperation() throws Throwable {
					getSessionRegistry().registerNewSession(sessionId,
							authentication);
					return true;
				}
				
			});
		} catch ( Throwable t ) {
			LogSystem.error( DWASessionController.class, "Failed to register session <{0}>", new Object[] {t.getMessage()} );
		} 

	}
	
		
	/**
	 * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
	 */
	public void onApplicationEvent(ApplicationEvent applicationEvent){

		// This is not chained with the session checks below, so configuration events still fall
		// through to them. Until this event arrives, the authentication manager does not call back
		// into this controller.
		if(applicationEvent instanceof InitialConfigurationEvent){
			// This event is fired after the configuration is loaded.
			// It is safe at this point in time to wire up the session controller
			// with the user session authentication manager.
			ProviderManager providerManager = (ProviderManager)this.applicationContext.getBean(authenticationManagerBeanName);
			providerManager.setSessionController(this);
		}
		
		// Creation only sets the log context and logs; a session enters the registry only on
		// successful authentication.
		if(applicationEvent instanceof HttpSessionCreatedEvent){
			sessionCreated((HttpSessionCreatedEvent) applicationEvent);
		} else if(applicationEvent instanceof HttpSessionDestroyedEvent){
			sessionDestroyed((HttpSessionDestroyedEvent) applicationEvent);
		}
	}

	/**
	 * Session created method.
	 *
	 * @param event http session created event.
	 */
	private void sessionCreated(HttpSessionCreatedEvent event) {
		HttpSession session = event.getSession();
		PublicContextHolder.setLogContext(new LogContext("HttpSessionManagement", session.getId()));
		LogSystem.debug(DWASessionController.class, "Session Creation Fired", new Object[0]);
	}
			
	
	/**
	 * Session destroyed method.
	 *
	 * @param evt http session destroyed event.
	 */
	private void sessionDestroyed(final HttpSessionDestroyedEvent evt) {
		// Set the log context
		PublicContextHolder.setLogContext(new LogContext("HttpSessionManagement", evt.getSession().getId()));	
		LogSystem.debug(DWASessionController.class, "Session Destruction Occurred {0}", new Object[] {evt.getSession().getId()});
		// The creation time is kept only for the debug log below.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(evt.getSession().getCreationTime());

		final SessionInformation sessionInformation = this
				.getSessionRegistry().getSessionInformation(
						evt.getSession().getId());

		// Sessions that never authenticated have no registry entry, so they are neither closed
		// with the RM session nor removed.
		if (null != sessionInformation) {

			final SecurityContext securityContext = SecurityContextHolder
					.getContext();

			final Authentication authentication = (Authentication) sessionInformation
					.getPrincipal();

			// The destroyed session's principal is installed on this thread so that closeSession
			// runs as that user; it is cleared again in the finally block.
			securityContext.setAuthentication(authentication);

			try {
				
				LogSystem.debug(DWASessionController.class, "Creation Time for {0} was {1}", new Object[]{evt.getSession().getId(), evt.getSession().getCreationTime(), calendar.toString()});
				
				// Explicitly close the session with the RM session.
				RmSession rmsession = (RmSession)applicationContext.getBean(rmSessionBeanName);
				
				LogSystem.debug(DWASessionController.class, "Got rmsession - invoking closeSession", new Object[0]);
				
				// If closeSession throws, the exception propagates to the event publisher only
				// after the finally block has removed the registry entry and cleared the context.
				rmsession.closeSession(evt.getSession().getId());

			} finally {

				// The outer catch stops a failure in error reporting from skipping clearContext
				// below.
				try {
					try{
						// Remove the user's session from the session registry
						// irrespective of whether an exception was generated
						// by rmsession.
						// This is done under the write lock for thread safety.
						this.sessionRegistryAccessMutex.doOperationUnderWriteLock(new ReadWriteLockManager.WriteLockOperation<Boolean>(){

							@Override
							public Boolean doOperation() throws Throwable {
								
								getSessionRegistry().removeSessionInformation(
										evt.getSession().getId());
								
								return true;
								
							}
							
						});	
					} catch ( Throwable t ) {
						LogSystem.error( DWASessionController.class, "Failed to remove session <{0}>", new Object[] {t.getMessage()} );
					}
				} catch ( RuntimeException e ) {
					// Failures while reporting the removal error are ignored.
				}
				// Clearing is required because event threads may be reused and would otherwise
				// carry the destroyed session's authentication.
				SecurityContextHolder.clearContext();
			}
		}
	}

	
	/**
	 * Retrieves the <code>SessionInformation</code> for a specified session identifier. This 
	 * may be useful when trying to obtain the actual user which holds the specified
	 * session.
	 * 
	 * @param sessionId the session identifier.
	 * @return the session information. If no session information can be found then <code>null</code>
	 * is returned.
	 */
	public SessionInformation getSessionInformation(String sessionId) {

		// Returns null for an unknown or already removed session id.
		SessionInformation sessionInformation = this.getSessionRegistry()
				.getSessionInformation(sessionId);

		return sessionInformation;
	}

	/**
	 * Obtains the list of active session identifiers from the session registry. This 
	 * list may change over time as sessions expire.
	 * @return an unmodifiable list of active session identifiers. A user may have several active sessions
	 * and so this call is not in any form intended to obtain the number of users logged on.
	 */
	public List<String> getActiveSessionIds() {

		try {
			// This is done under the read lock for thread safety.
			
			List<String> sessionIds = this.sessionRegistryAccessMutex.doOperationUnderReadLock(new ReadWriteLockManager.ReadLockOperation<List<String>>(){

				@Override
				public List<String> doOperation() throws Throwable {

					List<String> sessionIds = new ArrayList<String>();

					Object[] principals = getSessionRegistry().getAllPrincipals();
				
					for (Object principal : principals) {
						// Passing false leaves out sessions marked expired, so only live session
						// ids are collected.
						SessionInformation[] sessionInformations = getSessionRegistry().getAllSessions(principal, false);
						if(sessionInformations != null) {
							for(SessionInformation sessionInformation : sessionInformations){
								sessionIds.add(sessionInformation.getSessionId());
							}
						}
					}
					return sessionIds;
				}
				
			});	
			
			// The wrapper stops callers from changing the snapshot. Later registry changes are not
			// reflected in it.
			return Collections.unmodifiableList(sessionIds);
		
		} catch ( Throwable t ) {
			LogSystem.error( DWASessionController.class, "Failed to add session <{0}>", new Object[] {t.getMessage()} );
		} 

		// On failure callers get an empty list, the same as when no sessions exist; only the error
		// log tells the two apart.
		return new ArrayList<String>();
	}
	
	/**
	 * Sets the application context.
	 * @param applicationContext the application context.
	 */
	public void setApplicationContext(ApplicationContext applicationContext){
		this.applicationContext = applicationContext;
	}
	
	/**
	 * Returns the order of the listener. Integer.MIN_VALUE means it should be
	 * highest priority and appear in the list before any other listener.
	 * 
	 * @see org.springframework.core.Ordered#getOrder()
	 */
	@Override
	public int getOrder() {
		return Integer.MIN_VALUE;
	}
}
