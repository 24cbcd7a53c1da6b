package com.torlavex.festival.session;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.security.event.authentication.InteractiveAuthenticationSuccessEvent;

/**
 * DWA Client Agent instance that logs active users.
 */
@ImmutableByConvention
public class ActiveSessionAgent implements ApplicationListener<ApplicationEvent>, Runnable, ApplicationContextAware {

	private final DWASessionController dwaSessionController;

	private volatile int activeSessionAlertIntervalSeconds = 30;

	private volatile InstanceIdentifier instanceIdentifier = null;

	private final List<Urn> visibleRepositoryUrns = new ArrayList<Urn>();

	private volatile boolean live = true;

	private volatile ApplicationContext applicationContext;

	public ActiveSessionAgent(DWASessionController dwaSessionController) {
		this.dwaSessionController = dwaSessionController;
	}

	/**
	 * Setup Agent.
	 */
	public void onApplicationEvent(ApplicationEvent applicationEvent) {
		// Immediately start the monitor agent for the right context
		if ((applicationEvent instanceof ContextRefreshedEvent)
				&& ((ContextRefreshedEvent) applicationEvent).getApplicationContext().equals(applicationContext)) {
			// Start the background monitoring thread.
			Thread thisRunner = new Thread(this, "Active Session Agent Thread");
			// A daemon thread does not keep the JVM alive, so shutdown is not blocked if the
			// closed event never arrives.
			thisRunner.setDaemon(true);
			thisRunner.start();
		}

		// Configuration is copied into fields here, so values read before this event keep their
		// defaults: a 30 second interval and a null instance identifier.
		if (applicationEvent instanceof InitialConfigurationEvent) {
			Configuration configuration = ConfigurationImpl.getInstance();

			// Get the active session refresh interval from configuration
			activeSessionAlertIntervalSeconds = configuration
					.getIntegerProperty(ConfigurationDefinition.IntegerProperty.ACTIVE_SESSIONS_REGISTRATION_SECONDS);

			// Get the instance identifier
			instanceIdentifier = configuration.getInstanceIdentifier();

			// Get a list of the repositories that are visible to this instance
			visibleRepositoryUrns.clear(); // these can change if the config is refreshed
			// The list is not synchronized, and the worker thread iterates it, so a refresh during
			// a registration pass can make that iteration fail.
			visibleRepositoryUrns.addAll(configuration.visibleRepositoryUrns());

		}

		// Only the context this agent was given stops it; close events from other contexts, such
		// as child contexts, are ignored.
		if ((applicationEvent instanceof ContextClosedEvent)
				&& ((ContextClosedEvent) applicationEvent).getApplicationContext().equals(applicationContext)) {
			// Stop the agent
			live = false;

		}

		// Registration runs on the calling request thread here, alongside the periodic run on the
		// agent thread.
		if (applicationEvent instanceof InteractiveAuthenticationSuccessEvent) {
			// A new user has logged in - force the set of active registered sessions to be
			// refreshed
			registerActiveSessions();
		}

	}

	/**
	 * Runs on the agent thread until live is cleared by a close event or an interrupt; each pass
	 * registers and then sleeps for the interval.
	 */
	public void run() {
		LogContext logContext = new LogContext(null, "ActiveSessionAgent", LogContext.Level.DEBUG);
		PublicContextHolder.setLogContext(logContext);
		// Initial pause to allow the rest of the application to start up.
		try {
			// The interval is read at each sleep, so a configuration change takes effect on the
			// next cycle. For example, 30 seconds gives a sleep of 30000 milliseconds.
			Thread.sleep(activeSessionAlertIntervalSeconds * 1000);
		} catch (InterruptedException e) {
			// An interrupt during the first pause clears live, so the loop below never runs.
			live = false;
			LogSystem.error(ActiveSessionAgent.class, "Shutting down active session registration.",
					new Object[] { e.getMessage(), null });

		}

		// The flag is checked only between cycles, so after a close event at most one more
		// registration may run before the thread exits.
		while (live) {
			try {

				registerActiveSessions();

				// Loop for ever sleeping for a certain number of seconds
				Thread.sleep(activeSessionAlertIntervalSeconds * 1000);
			} catch (InterruptedException e) {
				live = false;
				LogSystem.error(ActiveSessionAgent.class, "Shutting down active session registration.",
						new Object[] { e.getMessage(), null });

			}
		}
	}

	/**
	 * Get the list of active sessions and register on each of the known repositories.
	 */
	private void registerActiveSessions() {
		// One snapshot of session ids is sent to every repository in this pass.
		List<String> activeSessions = dwaSessionController.getActiveSessionIds();

		for (Urn repositoryUrn : visibleRepositoryUrns) {
			// A new server interface is made for each repository on every pass, with empty strings
			// for the two remaining arguments.
			ServerInterface serverInterface = ServerInterfaceFactory.getFactory(repositoryUrn.getRepositoryId())
					.makeServerInterface(repositoryUrn.getRepositoryId(), "", "");

			// Each repository is tried separately, so one failure is logged and the rest are still
			// registered.
			try {
				serverInterface.registerActiveSessions(instanceIdentifier, activeSessions);
			} catch (Exception e) {
				LogSystem.error(ActiveSessionAgent.class, "Failed to register active sessions: {0} with <{1}>",
						new Object[] { e.getMessage(), repositoryUrn.getRepositoryId() });

			}
		}
	}

	/**
	 * Set the application context.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
}
