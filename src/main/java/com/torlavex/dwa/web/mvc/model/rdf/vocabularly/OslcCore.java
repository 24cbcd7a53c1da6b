/*
 * Holds the terms of one RDF vocabulary as shared constants. Each term is a Jena Resource or
 * Property, built once during class initialization by appending a local name to a single namespace
 * string. All constants sit on one private in-memory model that nothing else reaches, so callers
 * use them only as identifiers when they build or query their own models. getNsPrefix and getURI
 * return the prefix and namespace, which a caller needs to register the mapping these terms are
 * written under.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 * Vocabulary definitions from http://open-services.net/ns/core#
 * 
 */
public class OslcCore {

    /** <p>The prefix used for the vocabulary namespace</p> */
    private static final String nsPrefix = "oslc";
    /**
     * The namespace keeps its trailing '#' separator, because every term below is this string plus
     * a local name. Dropping the separator would join the name onto the last path segment and
     * change every term.
     */
    private static final String uri = "http://open-services.net/ns/core#";
    /**
     * This model must stay above every field that calls it: static fields are set in textual
     * order, and the compiler rejects a forward reference in an initializer. The constants are
     * used only for their URIs, and a Jena resource compares equal by its node, so they match
     * statements in any other model.
     */
    private static final Model model = ModelFactory.createDefaultModel();

    /** <p>The namespace of the vocabulary as a resource</p> */
    public static final Resource Namespace = model.createResource( uri );
    /**
     * Each field pairs a Java name with the same local name in its string. Renaming a field
     * changes no URI, but editing the string changes the term written into RDF; for example, label
     * is uri followed by label.
     */
    public static final Property label = model.createProperty( uri+"label" );
    public static final Property oauthConfiguration = model.createProperty( uri+"oauthConfiguration" );
    public static final Property domain = model.createProperty( uri+"domain" );
    public static final Property resourceShape = model.createProperty( uri+"resourceShape" );
    public static final Property resourceType = model.createProperty( uri+"resourceType" );
    public static final Property usage = model.createProperty( uri+"usage" );
    public static final Property publisher = model.createProperty( uri+"publisher" );
    /**
     * Here the capitalised name is created as a Resource and the lower-case name with the same
     * spelling as a Property. They are distinct terms, because the case of the local name is part
     * of the URI.
     */
    public static final Resource ServiceProviderCatalog = model.createResource( uri+"ServiceProviderCatalog" );
    public static final Property serviceProvider = model.createProperty( uri+"serviceProvider" );
    public static final Property serviceProviderCatalog = model.createProperty( uri+"serviceProviderCatalog" );
    public static final Resource ServiceProvider = model.createResource( uri+"ServiceProvider" );
    public static final Property service = model.createProperty( uri+"service" );
    public static final Property details = model.createProperty( uri+"details" );
    public static final Property prefixDefinition = model.createProperty( uri+"prefixDefinition" );
    public static final Resource Service = model.createResource( uri+"Service" );
    public static final Property creationFactory = model.createProperty( uri+"creationFactory" );
    public static final Property queryCapability = model.createProperty( uri+"queryCapability" );
    public static final Property selectionDialog = model.createProperty( uri+"selectionDialog" );
    public static final Property creationDialog = model.createProperty( uri+"creationDialog" );
    public static final Resource CreationFactory = model.createResource( uri+"CreationFactory" );
    public static final Property creation = model.createProperty( uri+"creation" );
    public static final Resource QueryCapability = model.createResource( uri+"QueryCapability" );
    public static final Property queryBase = model.createProperty( uri+"queryBase" );
    public static final Resource Dialog = model.createResource( uri+"Dialog" );
    public static final Property dialog = model.createProperty( uri+"dialog" );
    public static final Resource Publisher = model.createResource( uri+"Publisher" );
    public static final Property icon = model.createProperty( uri+"icon" );
    public static final Resource PrefixDefinition = model.createResource( uri+"PrefixDefinition" );
    public static final Property prefix = model.createProperty( uri+"prefix" );
    public static final Property prefixBase = model.createProperty( uri+"prefixBase" );
    public static final Resource OAuthConfiguration = model.createResource( uri+"OAuthConfiguration" );
    public static final Property oauthRequestTokenURI = model.createProperty( uri+"oauthRequestTokenURI" );
    public static final Property authorizationURI = model.createProperty( uri+"authorizationURI" );
    public static final Property oauthAccessTokenURI = model.createProperty( uri+"oauthAccessTokenURI" );
    public static final Property results = model.createProperty( uri+"results" );
    /**
     * Error shares its local name with the Error term in OslcV1Rm, but the namespaces differ, so
     * the two constants are never equal.
     */
    public static final Resource Error = model.createResource( uri+"Error" );
    public static final Property statusCode = model.createProperty( uri+"statusCode" );
    public static final Property message = model.createProperty( uri+"message" );
    public static final Property extendedError = model.createProperty( uri+"extendedError" );
    public static final Resource ExtendedError = model.createResource( uri+"ExtendedError" );
    public static final Property moreInfo = model.createProperty( uri+"moreInfo" );
    public static final Property rel = model.createProperty( uri+"rel" );
    /**
     * This field has the same name as the Jena Resource type. In declarations such as the next
     * line, Java still reads the name as the type. In an expression inside this class, however, a
     * bare Resource means this field, so code here that needs the type in an expression must
     * qualify it with its package.
     */
    public static final Resource Resource = model.createResource( uri+"Resource" );
    public static final Resource LocalResource = model.createResource( uri+"LocalResource" );
    public static final Resource Reference = model.createResource( uri+"Reference" );
    public static final Resource Inline = model.createResource( uri+"Inline" );
    public static final Resource Either = model.createResource( uri+"Either" );
    public static final Resource ResponseInfo = model.createResource( uri+"ResponseInfo" );
    public static final Property hintWidth = model.createProperty( uri+"hintWidth" );
    public static final Property hintHeight = model.createProperty( uri+"hintHeight" );
    public static final Property instanceShape = model.createProperty( uri+"instanceShape" );
    public static final Property title = model.createProperty( uri+"title" );
    public static final Property shortTitle = model.createProperty( uri+"shortTitle" );
    public static final Property discussedBy = model.createProperty( uri+"discussedBy" );
    /**
     * These occurrence values are declared as Property, which in Jena is a kind of Resource, so
     * they can stand as objects of occurs. ZeroOrMore and ZeroOrMany are separate terms with
     * different URIs.
     */
    public static final Property ExactlyOne = model.createProperty( uri+"ExactlyOne" );
    public static final Property ZeroOrMore = model.createProperty( uri+"ZeroOrMore" );
    public static final Property ZeroOrMany = model.createProperty( uri+"ZeroOrMany" );
    public static final Property OneOrMany = model.createProperty( uri+"OneOrMany" );
    public static final Property nextPage = model.createProperty( uri+"nextPage" );
    public static final Property totalCount = model.createProperty( uri+"totalCount" );
    public static final Resource ResourceShape = model.createResource( uri+"ResourceShape" );
    public static final Property describes = model.createProperty( uri+"describes" );
    public static final Property property = model.createProperty( uri+"property" );
    public static final Resource AllowedValues = model.createResource( uri+"AllowedValues" );
    public static final Property allowedValue = model.createProperty( uri+"allowedValue" );
    /**
     * This Resource is named after the Jena Property type. The declarations below still parse
     * Property as the type, but a bare Property in an expression inside this class now names this
     * field. Note that allowedValue and allowedValues differ only by a trailing s.
     */
    public static final Resource Property = model.createResource( uri+"Property" );
    public static final Property allowedValues = model.createProperty( uri+"allowedValues" );
    public static final Property defaultValue = model.createProperty( uri+"defaultValue" );
    public static final Property hidden = model.createProperty( uri+"hidden" );
    public static final Property isMemberProperty = model.createProperty( uri+"isMemberProperty" );
    public static final Property name = model.createProperty( uri+"name" );
    public static final Property maxSize = model.createProperty( uri+"maxSize" );
    public static final Property occurs = model.createProperty( uri+"occurs" );
    public static final Property propertyDefinition = model.createProperty( uri+"propertyDefinition" );
    public static final Property range = model.createProperty( uri+"range" );
    public static final Property readOnly = model.createProperty( uri+"readOnly" );
    public static final Property representation = model.createProperty( uri+"representation" );
    public static final Property valueType = model.createProperty( uri+"valueType" );
    public static final Property valueShape = model.createProperty( uri+"valueShape" );
    public static final Resource Comment = model.createResource( uri+"Comment" );
    public static final Property partOfDiscussion = model.createProperty( uri+"partOfDiscussion" );
    public static final Property inReplyTo = model.createProperty( uri+"inReplyTo" );
    public static final Resource Discussion = model.createResource( uri+"Discussion" );
    public static final Property comment = model.createProperty( uri+"comment" );
    public static final Resource Compact = model.createResource( uri+"Compact" );
    public static final Resource Preview = model.createResource( uri+"Preview" );
    public static final Property smallPreview = model.createProperty( uri+"smallPreview" );
    public static final Property largePreview = model.createProperty( uri+"largePreview" );
    public static final Property document = model.createProperty( uri+"document" );
    public static final Property initialHeight = model.createProperty( uri+"initialHeight" );
    /**
     * The extra spaces around the name have no effect; like the rest, this term is the namespace
     * plus archived.
     */
    public static final Property  archived  = model.createProperty( uri+"archived" );
    /**
     * Returns the fixed prefix oslc, which is private and final and so the same for every caller.
     */
    public static String getNsPrefix(){
    	return nsPrefix;
    }
    
    /**
     * Returns the namespace with its trailing '#'. This is the exact text every term URI in this
     * class starts with, so stripping it from a term leaves that term's local name.
     */
    public static String getURI(){
    	return uri;
    }
}
