package com.torlavex.festival.generalservices.logging;

/**
 * Log context for use where there is no request scope
 */
public class NoRequestLogContext extends LogContext {
	
	private static final String NO_REQUEST_SCOPE = "NO_REQUEST_SCOPE";
	private static final String NO_SESSION = "NO_SESSION";

	public NoRequestLogContext() {
		// The client logging id must match the id pattern, and this constant contains only capital
		// letters and '_', so it passes.
		super(NO_REQUEST_SCOPE, NO_SESSION);
	}
	
}
