package com.torlavex.festival.camel;

import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;

/**
 * Configuration properties for the router.
 *
 */
public class RoutingConfig {

	// Queue definitions
	private String routingCommandQueue = "TLOGIC.ADMIN";
	/**
	 * These defaults hold until a setter replaces them; queue names are used without the
	 * "activemq:" prefix.
	 */
	private String tomcatConnectedQueue = "TLOGIC.REQUEST";
	private String interopConnectedQueue = "DWA.INTEROP";
	private String tiredLetterQueue = "TLOGIC.TIREDLETTER";

	// Queue transacted status
	private boolean tiredLetterQueueTransacted = false;
	/**
	 * The transacted flag is passed to createSession for the request queue's sessions; it is off
	 * by default.
	 */
	private boolean tomcatConnectedQueueTransacted = false;
	private boolean interopConnectedQueueTransacted = false;

	// Broker connection information
	private String brokerUsername = ActiveMQConnection.DEFAULT_USER;
	/**
	 * The default credentials are the broker client's library defaults.
	 */
	private String brokerPassword = ActiveMQConnection.DEFAULT_PASSWORD;
	/**
	 * The default broker is in-VM, so a local broker is needed unless the URL is changed.
	 */
	private String brokerUrl = "vm://localhost";

	// Queue acknowledgement modes
	private int tomcatConnectedQueueAckMode = Session.AUTO_ACKNOWLEDGE;
	/**
	 * The ack modes use the javax.jms.Session constants.
	 */
	private int tiredLetterQueueAckMode = Session.AUTO_ACKNOWLEDGE;
	private int interopConnectedQueueAckMode = Session.AUTO_ACKNOWLEDGE;
	
	// message retrieving variables
	private long retrieveMessageTimeoutSeconds = 1;
	
	/**
	 * @return the brokerPassword
	 */
	public String getBrokerPassword() {
		return brokerPassword;
	}

	/**
	 * @param brokerPassword the brokerPassword to set
	 */
	public void setBrokerPassword(String brokerPassword) {
		this.brokerPassword = brokerPassword;
	}

	/**
	 * @return the brokerUrl
	 */
	public String getBrokerUrl() {
		return brokerUrl;
	}

	/**
	 * @param brokerUrl the brokerUrl to set
	 */
	public void setBrokerUrl(String brokerUrl) {
		this.brokerUrl = brokerUrl;
	}

	/**
	 * @return the brokerUsername
	 */
	public String getBrokerUsername() {
		return brokerUsername;
	}

	/**
	 * @param brokerUsername the brokerUsername to set
	 */
	public void setBrokerUsername(String brokerUsername) {
		this.brokerUsername = brokerUsername;
	}

	/**
	 * @return the interopConnectedQueue
	 */
	public String getInteropConnectedQueue() {
		return interopConnectedQueue;
	}

	/**
	 * @param interopConnectedQueue the interopConnectedQueue to set
	 */
	public void setInteropConnectedQueue(String interopConnectedQueue) {
		this.interopConnectedQueue = interopConnectedQueue;
	}

	/**
	 * @return the routingCommandQueue
	 */
	public String getRoutingCommandQueue() {
		return routingCommandQueue;
	}

	/**
	 * @param routingCommandQueue the routingCommandQueue to set
	 */
	public void setRoutingCommandQueue(String routingCommandQueue) {
		this.routingCommandQueue = routingCommandQueue;
	}

	/**
	 * @return the tiredLetterQueue
	 */
	public String getTiredLetterQueue() {
		return tiredLetterQueue;
	}

	/**
	 * @param tiredLetterQueue the tiredLetterQueue to set
	 */
	public void setTiredLetterQueue(String tiredLetterQueue) {
		this.tiredLetterQueue = tiredLetterQueue;
	}

	/**
	 * @return the tiredLetterQueueAckMode
	 */
	public int getTiredLetterQueueAckMode() {
		return tiredLetterQueueAckMode;
	}

	/**
	 * @param tiredLetterQueueAckMode the tiredLetterQueueAckMode to set
	 */
	public void setTiredLetterQueueAckMode(int tiredLetterQueueAckMode) {
		this.tiredLetterQueueAckMode = tiredLetterQueueAckMode;
	}

	/**
	 * @return the tiredLetterQueueTransacted
	 */
	public boolean isTiredLetterQueueTransacted() {
		return tiredLetterQueueTransacted;
	}

	/**
	 * @param tiredLetterQueueTransacted the tiredLetterQueueTransacted to set
	 */
	public void setTiredLetterQueueTransacted(boolean tiredLetterQueueTransacted) {
		this.tiredLetterQueueTransacted = tiredLetterQueueTransacted;
	}

	/**
	 * @return the tomcatConnectedQueue
	 */
	public String getTomcatConnectedQueue() {
		return tomcatConnectedQueue;
	}

	/**
	 * @param tomcatConnectedQueue the tomcatConnectedQueue to set
	 */
	public void setTomcatConnectedQueue(String tomcatConnectedQueue) {
		this.tomcatConnectedQueue = tomcatConnectedQueue;
	}

	/**
	 * @return the tomcatConnectedQueueAckMode
	 */
	public int getTomcatConnectedQueueAckMode() {
		return tomcatConnectedQueueAckMode;
	}

	/**
	 * @param tomcatConnectedQueueAckMode the tomcatConnectedQueueAckMode to set
	 */
	public void setTomcatConnectedQueueAckMode(int tomcatConnectedQueueAckMode) {
		this.tomcatConnectedQueueAckMode = tomcatConnectedQueueAckMode;
	}

	/**
	 * @return the tomcatConnectedQueueTransacted
	 */
	public boolean isTomcatConnectedQueueTransacted() {
		return tomcatConnectedQueueTransacted;
	}

	/**
	 * @param tomcatConnectedQueueTransacted the tomcatConnectedQueueTransacted to set
	 */
	public void setTomcatConnectedQueueTransacted(
			boolean tomcatConnectedQueueTransacted) {
		this.tomcatConnectedQueueTransacted = tomcatConnectedQueueTransacted;
	}

	/**
	 * @return the interopConnectedQueueTransacted
	 */
	public boolean isInteropConnectedQueueTransacted() {
		return interopConnectedQueueTransacted;
	}

	/**
	 * @param interopConnectedQueueTransacted the interopConnectedQueueTransacted to set
	 */
	public void setInteropConnectedQueueTransacted(
			boolean interopConnectedQueueTransacted) {
		this.interopConnectedQueueTransacted = interopConnectedQueueTransacted;
	}

	/**
	 * @return the interopConnectedQueueAckMode
	 */
	public int getInteropConnectedQueueAckMode() {
		return interopConnectedQueueAckMode;
	}

	/**
	 * @param interopConnectedQueueAckMode the interopConnectedQueueAckMode to set
	 */
	public void setInteropConnectedQueueAckMode(int interopConnectedQueueAckMode) {
		this.interopConnectedQueueAckMode = interopConnectedQueueAckMode;
	}
	
	/**
	 * The timeout is in seconds and is multiplied by 1000 when used as the receive timeout.
	 */
	public void setRetrieveMessageTimeoutSeconds(long retrieveMessageTimeoutSeconds) {
		this.retrieveMessageTimeoutSeconds = retrieveMessageTimeoutSeconds;
	}

	public long getRetrieveMessageTimeoutSeconds() {
		return this.retrieveMessageTimeoutSeconds;
	}
}
