package com.torlavex.festival.generalservices.synchronisation;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 
 * Aspect that provides a mechanism to synchronise a particular 
 * user session, so that operations for the same session do not
 * run concurrently.
 * 
 */
public class SynchronisationAspect {

    private static final String CLOSE_SESSION_METHOD = "closeSession";
	private final String REQUEST_ELAPSED_RM_EXECUTE_TIME = "REQUEST_ELAPSED_RM_EXECUTE_TIME";
	private final String REQUEST_ELAPSED_RM_WAIT_TIME = "REQUEST_ELAPSED_RM_WAIT_TIME";

	/**
	 * Method to handle synchronisation for pointcuts supplied.
	 * @param proceedingJoinPoint the join point to run under the session lock
	 * @return the result of the join point
	 * @throws Throwable
	 */
    public Object handleSynchronisation(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
    	
    	// Trace the method about to be synchronised...
    	if(LogSystem.isTraceEnabled(getClass())){
    		// The message is only built when trace is on, because it calls toString on every
    		// argument.
    		String logMsg = getLogMessage(proceedingJoinPoint);
    		LogSystem.trace(getClass(), logMsg);
    	}
    	
		// endWaitTime starts equal to startWaitTime, so a failed acquire records a wait of zero.
		long startWaitTime = System.currentTimeMillis();
		long endWaitTime = startWaitTime;
    	long startExecuteTime = 0;
    	
    	String sessionId = getSessionId();
    	// Without an id there is no key to lock on, so the call is refused rather than run without
    	// a lock.
    	if (sessionId == null) {
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,"Unable to acquire session lock because the session id is null");
    	}

    	Object retVal = null;
    	try {
    	    // The lock is acquired inside the try. If acquiring throws, the finally block still
    	    // releases it and records the times.
    	    UserSession.acquireSessionLock(sessionId);
			endWaitTime = System.currentTimeMillis();
			// Execute time starts when the lock is held. If acquiring throws, startExecuteTime
			// stays zero and the recorded execute time becomes the current epoch millis.
			startExecuteTime = endWaitTime;
	    	retVal = proceedingJoinPoint.proceed();
    	} finally {

    		// The lock is not released when the session is being closed.
    		if(!CLOSE_SESSION_METHOD.equals(proceedingJoinPoint.getSignature().getName())){
      	    	UserSession.releaseSessionLock(sessionId);
    		}
    		
    		// Timing totals are kept only when debug logging is on. Without a current request they
    		// are dropped.
    		if (LogSystem.isDebugEnabled(getClass())) { // if we are not debugging dont invoke the method
				incrementElapsedWaitForLockTime(startWaitTime, endWaitTime);
				incrementElapsedRmExecuteTime(startExecuteTime);
			}
    	}

    	return retVal;
    }

	/**
	 * Get log message for this join point.
	 * @param proceedingJoinPoint the join point being synchronised
	 * @return the trace message
	 */
	private String getLogMessage(ProceedingJoinPoint proceedingJoinPoint) {
		String target = proceedingJoinPoint.getTarget().toString();
		int indexStart = target.lastIndexOf(".");
		int indexEnd = target.indexOf("@");
		// For a target string "a.b.Foo@1f2e", index 3 and index 7 give "Foo". With no dot the
		// substring starts at 1, which drops the first character.
		indexStart = indexStart>-1 ? indexStart : 0;
		indexEnd = indexEnd>-1 ? indexEnd : target.length();
		String className = target.substring((indexStart+1), indexEnd);
    	Signature signature = proceedingJoinPoint.getSignature();
    	String methodName = signature.getName();
    	Object[] args = proceedingJoinPoint.getArgs();
    	StringBuilder methodArgs = new StringBuilder();
    	
    	if(args!=null){
    		for(int i=0; i< args.length; i++){
    			if(methodArgs.length()>0){
    				methodArgs.append(", ");
    			}
    			// Each argument is written as "[i] {value}", with ", " between them, for example
    			// "[0] {x}, [1] {null}".
    			methodArgs.append("[" + i + "]");
    			methodArgs.append(" {");
    			methodArgs.append(args[i]);
    			methodArgs.append("}");
    		}
    	}
    	String logMsg = "Synchronisation invoked for <"+ className + "."+methodName+"> with method args <" + methodArgs.toString()+">";
		return logMsg;
	}

    /**
     * To get session id, first UserSessionContext is attempted, and if that is not available then http session id is used
     * @return the session id, or null if none could be found
     */
	private String getSessionId() {
        String sessionId = null;
        
        try {
            UserSessionContext userSessionContext = UserSession.getUserSessionContext();
            sessionId = userSessionContext.getUniversalSessionIdentifier();
        } catch (SecurityException se) {
        	LogSystem.trace(SynchronisationAspect.class, "Security Exception during synchronised execution {0}", se);
        } finally {
            // The HTTP session id is tried whenever the user-session id is null, and also after a
            // SecurityException.
            if (sessionId == null) {
                sessionId = getHttpSessionId();
            }
        }
        return sessionId;
    }

	/**
	 * Method that looks up the current web/servlet context to get the session id
	 * @return the http session id, or null if there is no current request
	 */
	private String getHttpSessionId() {
		String sessionId = null;

		try {
			// Outside a request this throws IllegalStateException, which means null is returned.
			// The cast assumes a servlet request.
			ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
			sessionId = attr.getSessionId();
		} catch (IllegalStateException e) {
			// Ignore this if the current request attributes cannot be retrieved
		}
		
		return sessionId;
	}

	private HttpServletRequest getHttpRequest() {
		HttpServletRequest request = null;

		try {
			// See if there is a currently executing request...
			ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
			request = attr.getRequest();
		} catch (IllegalStateException e) {
			// Ignore this if the current request attributes cannot be retrieved
		}
		
		return request;
	}
	
	private void incrementElapsedWaitForLockTime(long startTime, long endTime) {

		HttpServletRequest request = getHttpRequest();
		if (request == null) {
			return;
		}
		
		// The totals add up over every synchronised call in one request. A wait of 5 ms then 7 ms
		// stores 12.
		long totalElapsedTime = getElapsedTime(request, REQUEST_ELAPSED_RM_WAIT_TIME);
		long elapsedWaitTime = endTime - startTime;
		
		// add the last method call
		totalElapsedTime += elapsedWaitTime;
		
		// store the running total on the request
		request.setAttribute(REQUEST_ELAPSED_RM_WAIT_TIME, totalElapsedTime);
	}
	
	private void incrementElapsedRmExecuteTime(long startTime) {

		HttpServletRequest request = getHttpRequest();
		if (request == null) {
			return;
		}
		
		long elapsedMethodTime = System.currentTimeMillis() - startTime;
		long totalElapsedTime = getElapsedTime(request, REQUEST_ELAPSED_RM_EXECUTE_TIME);
		
		// add the last method call
		totalElapsedTime += elapsedMethodTime;
		
		// store the running total on the request
		request.setAttribute(REQUEST_ELAPSED_RM_EXECUTE_TIME, totalElapsedTime);
	}

	private long getElapsedTime(HttpServletRequest request, String attributeName) {
		long elapsedTime = 0;
		
		if (request == null) {
			return elapsedTime;
		}

		try { 
			// we use the previously recorded value if present otherwise use the default zero value
			Long savedTotalTime = (Long) request.getAttribute(attributeName);
			
			if (savedTotalTime != null) {
				elapsedTime = savedTotalTime;
			}
		} catch (Exception ex) { 
			LogSystem.debug(this.getClass(),"Unable to retrieve previously set elapsed RM time because <{0}>", ex.getMessage());
		}
		
		return elapsedTime;
	}
}
