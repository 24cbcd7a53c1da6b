/*
 * Mutable description of a linked provider: its root-services and service-document URLs, service
 * type, title, consumer key and shared secret, its forward and backward linking flags, a
 * link-discovery flag and an integer gcAware value. Link discovery can be set either from a
 * boolean or from a string, which is parsed leniently. toString never writes out the shared
 * secret.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Provider;

public class ProviderImpl implements Provider {
    /** Boolean value indicating if link discovery is done for a particular provider or not. */
    private static final boolean DO_LINK_DISCOVERY_DEFAULT = true;

    private String rootServicesURL;

    private String title;

    private String serviceDocumentURL;

    private String serviceTypeURI;

    private String consumerKey;

    private String sharedSecret;

    private boolean linksForward;

    private boolean linksBackward;

    private boolean doLinkDiscovery = DO_LINK_DISCOVERY_DEFAULT;
    
    /**
     * Plain integer, stored and returned exactly as given; no meaning is applied to it here.
     */
    private int gcAware;

    @Override
    public String getConsumerKey() {
        return consumerKey;
    }

    @Override
    public String getRootServicesURL() {
        return rootServicesURL;
    }

    @Override
    public String getServiceDocumentURL() {
        return serviceDocumentURL;
    }

    @Override
    public String getServiceTypeURI() {
        return serviceTypeURI;
    }

    @Override
    public String getSharedSecret() {
        return sharedSecret;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isForwardLinking() {
        return linksForward;
    }

    @Override
    public boolean isBackwardLinking() {
        return linksBackward;
    }

    @Override
    public boolean doLinkDiscovery() {
        return doLinkDiscovery;
    }

    /**
     * Each setter in this group stores its argument and returns that same argument unchanged.
     */
    public String setConsumerKey(String consumerKey_) {
        consumerKey = consumerKey_;
        return consumerKey_;
    }

    public String setRootServicesURL(String rootServicesURL_) {
        rootServicesURL = rootServicesURL_;
        return rootServicesURL_;
    }

    public String setServiceDocumentURL(String serviceDocumentURL_) {
        serviceDocumentURL = serviceDocumentURL_;
        return serviceDocumentURL_;
    }

    public String setServiceTypeURI(String serviceTypeURI_) {
        serviceTypeURI = serviceTypeURI_;
        return serviceTypeURI_;
    }

    public String setSharedSecret(String sharedSecret_) {
        sharedSecret = sharedSecret_;
        return sharedSecret_;
    }

    public String setTitle(String title_) {
        title = title_;
        return title_;
    }

    public boolean setForwardLinking(boolean linksForward_) {
        linksForward = linksForward_;
        return linksForward_;
    }

    public boolean setBackwardLinking(boolean linksBackward_) {
        linksBackward = linksBackward_;
        return linksBackward_;
    }

    /**
     * Only the strings true or false, in any letter case, set the flag to that value. Null, empty
     * or whitespace-only input, or any other text such as yes, resets it to the default true.
     * Surrounding whitespace is only trimmed for the emptiness check, not before comparison, so "
     * false " also yields true.
     */
    @Override
    public void doLinkDiscovery(String doLinkDiscovery) {
        if (doLinkDiscovery != null && doLinkDiscovery.trim().length() >= 1) {
            if (doLinkDiscovery.equalsIgnoreCase("true") || doLinkDiscovery.equalsIgnoreCase("false")) {
                this.doLinkDiscovery = Boolean.parseBoolean(doLinkDiscovery);
            } else {
                this.doLinkDiscovery = DO_LINK_DISCOVERY_DEFAULT;
            }
        } else {
            this.doLinkDiscovery = DO_LINK_DISCOVERY_DEFAULT;
        }
    }

    @Override
    public void doLinkDiscovery(boolean doLinkDiscovery) {
        this.doLinkDiscovery = doLinkDiscovery;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("rootServicesURL {" + rootServicesURL + "}");
        buf.append(", title {" + title + "}");
        buf.append(", serviceDocumentURL {" + serviceDocumentURL + "}");
        buf.append(", serviceTypeURI {" + serviceTypeURI + "}");
        buf.append(", consumerKey {" + consumerKey + "}");
        // The shared secret is replaced by N/A, so printing the provider does not reveal it.
        buf.append(", sharedSecret {N/A}");
        buf.append(", forwardLinking {" + linksForward + "}");
        buf.append(", backLinking {" + linksBackward + "}");
        buf.append(", doLinkDiscovery {" + doLinkDiscovery + "}");

        return buf.toString();
    }
    
    /**
     * Sets the value returned by gcAware(); unlike the setters above, it returns nothing.
     */
    public void gcAware(int gcAware) {
    	this.gcAware = gcAware;
    }
    
    @Override
    public int gcAware() {
    	return gcAware;
    }
}
