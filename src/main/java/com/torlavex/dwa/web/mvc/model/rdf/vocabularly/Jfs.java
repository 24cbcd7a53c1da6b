/*
 * Supplies a namespace resource and eight properties, seven of them oauth-named, each built from
 * the namespace plus its local name; the getters expose the prefix and namespace strings, which
 * have no setters.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Jfs {
	
	private static final String nsPrefix = "jfs";
	private static final String uri = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";
	/**
	 * Static and private; it stays empty, since creating a resource or property adds no
	 * statements.
	 */
	private static final Model model = ModelFactory.createDefaultModel();

	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
	
	/** class declarations */
	public static final Resource Namespace = model.createResource(uri);
	
	/** property declarations */
	public static final Property oauthRequestTokenUrl = model.createProperty(uri + "oauthRequestTokenUrl");
	public static final Property oauthAccessTokenUrl = model.createProperty(uri + "oauthAccessTokenUrl");
	public static final Property oauthUserAuthorizationUrl = model.createProperty(uri + "oauthUserAuthorizationUrl");
	public static final Property oauthRealmName = model.createProperty(uri + "oauthRealmName");
	public static final Property oauthDomain = model.createProperty(uri + "oauthDomain");
	public static final Property oauthRequestConsumerKeyUrl = model.createProperty(uri + "oauthRequestConsumerKeyUrl");
	public static final Property oauthApprovalModuleUrl = model.createProperty(uri + "oauthApprovalModuleUrl");
	/**
	 * Because the namespace ends in '/', concatenation places "version" directly after it as the
	 * last path segment.
	 */
	public static final Property version = model.createProperty(uri + "version");

}
