package com.torlavex.festival.datamodel.api;

public interface Provider {
	/**
	 * Each comment names the JSON property that supplies the value.
	 */
	public String getRootServicesURL(); // "rootServicesURL"

	public String getTitle(); // "title": "IBM Rational RequisitePro",

	public String getServiceDocumentURL(); // "serviceDocumentURL"

	public String getServiceTypeURI(); // "serviceTypeURI": "http://openservices.net/ns/rm/1.0/"

	public String getConsumerKey(); // "consumerKey"

	public String getSharedSecret(); // "sharedSecret"

	public boolean isForwardLinking(); // "forwardLinking": true else no link

	public boolean isBackwardLinking(); // "backwardLinking": true else no link discovery

	public boolean doLinkDiscovery(); // "doLinkDiscovery": true else no link discovery

	/**
	 * Sets the property that identifies links during discovery.
	 */
	public void doLinkDiscovery(String linkIdentifierPropertyName);

	public void doLinkDiscovery(boolean flag);

	/*
	 * Does this provider support global configurations,
	 * and if so does it do so by Configuration management application(CM) or by 
	 * an OSLC Configuration(OC).
	 * @return 0 = not aware
	 * @return 1 = CM aware
	 * @return 2 = OC aware
	 */
	public int gcAware();
}
