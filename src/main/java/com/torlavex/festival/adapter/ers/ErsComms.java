/*
 * Builds XML request documents for the ERS server, sends each one through a single ErsConnection
 * and hands back the parsed reply. Most public request methods fill an ErsStream in the same way:
 * a security block keyed by the repository id taken from the server URL, then PARAM elements
 * carrying NAME, TYPE and VALUE, or an ATTACHMENT whose VALUE holds a second serialised stream.
 * The finished text goes to send, which puts the transaction name in front, passes the module data
 * identifier and a weight estimate to the connection, and wraps the response in an ErsServerResult
 * that shares one iterator factory. A failed server status becomes a ServerException there, so
 * callers only receive non-failure results, and they must close any result they are given. A
 * constructor runs init to set the URI and the connection before any request is made; close drops
 * the connection.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIteratorFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;

/**
 * Creates and sends the request XML to DDS server and processes the response.
 * 
 */
public class ErsComms implements ErsConstants {
    /**
     * Connection to the server.
     */
    public ErsConnection connection;

    /**
     * URI for this connection.
     */
    private URI server_uri;

    /**
     * This will be used to identify the connection to the server.
     * @see com.torlavex.festival.generalservices.configuration.ConfigurationImpl#getInstanceIdentifier
     */
    private InstanceIdentifier instanceIdentifier;

    /**
     * Passed to the server results, which use it to create their iterators.
     */
    private XmlResultIteratorFactory iteratorFactory = new XmlResultIteratorFactory();

    /**
     * 
     * @param strUri URI (for base URL) to locate the DDS
     * @param user Username that will be used to validate the connection
     * @param password Password for the above user
     * 
     * @exception AdapterException Thrown if the URI is not valid.
     */
    public ErsComms(String strUri, String user, String password) {
        // The connection is created before init because init calls connection.init on it. A
        // malformed string fails in new URI and is reported as an AdapterException with reason
        // INVALID_URL and the offending string, so the constructor returns no instance.
        try {
            this.connection = new ErsConnection();
            
            this.init(new URI(strUri), user, password);
        } catch (URISyntaxException ue) {
            throw new AdapterException( 
                    AdapterException.Reason.INVALID_URL, new Object[] { strUri });
        }
    }
    
    /**
     * The last argument is not used.
     */
    ErsComms( String strUri, String user, String password, String scheme) {
        // Behaves exactly like the three-argument constructor, including the INVALID_URL
        // AdapterException for a string that cannot be parsed; the URI and credentials are the
        // only inputs that reach init.
        try {
            this.connection = new ErsConnection();
            
            this.init(new URI(strUri), user, password);
        } catch (URISyntaxException ue) {
            throw new AdapterException( 
                    AdapterException.Reason.INVALID_URL, new Object[] { strUri });
        }
    }
    
    /**
     * Returns the URI stored by init. Each request method passes this text to
     * UrnUtils.getRepositoryFromUrl to get the repository id for its security block, so server_uri
     * must be set before any request is built.
     */
    String getUrlString() {
        return this.server_uri.toString();
    }
    
    /*
     * Opens the connection using the URI and credentials of the given context.
     */
    ErsComms(ServerContext context) {
        // The cast is the only guarded step: a context that is not an ErsServerContext raises
        // ClassCastException, which becomes InvalidMethodException with reason INVALID_CONTEXT.
        // The URI, user and password then come straight from the ERS context.
        try {
            ErsServerContext ersContext = (ErsServerContext) context;

            this.connection = new ErsConnection();
            this.init(ersContext.getUri(),
                    ersContext.getUser(), ersContext.getPassword());
        } catch (ClassCastException cce) {
            throw new InvalidMethodException(
                    InvalidMethodException.Reason.INVALID_CONTEXT, new Object[0]);
        }
    }
    
    /**
     * The instance identifier is read from the configuration singleton before the connection is
     * opened, so requestLock can still send it if the connection setup below throws.
     */
    public void init(URI uri, String user, String password) {
        this.instanceIdentifier = ConfigurationImpl.getInstance().getInstanceIdentifier();
        
        try {
            // server_uri is stored before connection.init so that getUrlString, and therefore
            // every security block, works even when opening the connection fails.
            this.server_uri = uri;
            
            // Any exception from opening the connection is logged with the URI and swallowed, so
            // init and the constructors that call it return normally whatever the connection
            // outcome.
            connection.init(uri.toString(), user, password);
            
        } catch (Exception e) {
            LogSystem.error(ErsComms.class, "Failed to open connection to {0}", new Object[] { uri });
        }    
    }
    
    /** 
     * Drops the reference to the connection.
     */
    public void close() {
        // Only the field is cleared; no method is called on the connection. send dereferences this
        // field, so no request method may be used once close has run, or it throws
        // NullPointerException.
        if (null != this.connection) {
            this.connection = null;
        }
    }
    
    /*
     * Returns an empty server context.
     */
    public ServerContext suspend() {
        // A new ErsServerContext is built on each call, and nothing from this object, neither URI
        // nor credentials, is copied into it.
        ErsServerContext context = new ErsServerContext();
        
        /*
         * Note: No state information is currently added to the 
         * server context as the adapter layer doesn't track state.
         */
        
        return context;
    } 

    /** 
     * A swift adapter-to-server round-trip that guarantees the connection is up
     */
    public void keepAlive(String testString) {
        // PING carries the caller's text as its body. The result is closed at once because only
        // the round trip matters, and a failure status still raises ServerException from send.
        ErsServerResult sr = this.send(
                Transaction.PING, testString, null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        sr.close();
    }
    

    /** 
     * A version of keepAlive that doesn't take a test string. This easily enables
     * progress monitors with an explicit server-ping.
     */
    public void keepAlive() {
        // An empty body produces the same request text that a null body would: the transaction
        // text followed by a bare colon.
        ErsServerResult sr = this.send(
                Transaction.PING, "", null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        sr.close();
    }
    
        /**
     * This routine sends the command to the DDS.  It is used for all of the
     * DDS commands. It will receive the response from the server and extract
     * the information from the response header.
     * 
     * @param tx Transaction to use
     * @param data This will be the data to send in the body of the request If
     *            this is null, no data will be sent in the request.
     * @param docDataIdentifier This will be the name of the ModuleDataIdentifier
     * for the DataModule that will be affected by this transaction. If this 
     * transaction does not affect a DataModule, this should be null.
     * @param weight This is our estimate on how much time we think this message
     * will consume on the server.
     */
    private ErsServerResult send(Transaction tx, String data, 
            String docDataIdentifier, ComputationalWeightEstimate weight) {
        String request;
        String response = "";
        ErsServerResult result = null;

        // The colon separator is written even when there is no data. If data is "<x/>", the
        // request becomes the transaction text, then ':', then "<x/>".
        if (null == data) {
            request = tx.toString() + ":";
        } else {
            request = tx.toString() + ":" + data;
        }
        
        // The module identifier and the weight are passed to the connection unchanged.
        // Transactions that are not tied to a DataModule pass null here.
        response = this.connection.sendAndReceive(request, docDataIdentifier, weight);
        // The whole response is logged at debug level, so large replies appear in full in debug
        // logs.
        LogSystem.debug(this.getClass(), "Server response: {0}", new Object[] { response });

        // Every result built here shares the single iteratorFactory owned by this object, rather
        // than getting a factory of its own.
        result = new ErsServerResult(response, this.iteratorFactory);
        
        /*
         * Check to see if the server status indicates failure   
         */
        if (result.isFailure()) {
            // The status is read before close because the thrown ServerException needs it and the
            // result never reaches the caller.
            ServerStatus serverStatus = result.getServerStatus();
            
            /* 
             * Close the result so its iterator is released, then throw.
             */
            result.close();   
            throw new ServerException (serverStatus);
        } 
       
        // Ownership passes to the caller, who must close the result after reading it.
        return result;
    }
    
    /**
     * 
     * @param guids GUIDs of the attribute definitions to retrieve
     */
    public ErsServerResult getAttributeDefinitions( Collection<Guid> guids) {
        // The id list goes into a separate COMMAND_XML stream. Its root is closed and flushed
        // before its text is copied into the outer request, so the embedded text includes the
        // closing of that root.
        ErsStream attachment =
            new ErsStream(Element.COMMAND_XML);

        // writeGuidList is given the set element name, the per-id element name and the guid
        // collection, so the list lands under ATTRIBUTE_DEFINITION_SET inside the attachment root.
        attachment.writeGuidList(
                Element.ATTRIBUTE_DEFINITION_SET,
                Element.ATTRIBUTE_DEFINITION_ID, 
                guids);
        
        attachment.closeElement();
        attachment.flush();
        
        ErsStream writer =
            new ErsStream(Element.DRX);

        // The repository id is derived again from the server URL on each request, so a later init
        // with a new URI affects the next call.
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        // The attachment travels as the string VALUE attribute of an ATTACHMENT element, not as
        // nested elements of the DRX document.
        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        // No module identifier is sent and the light-weight estimate is used. The open result is
        // returned for the caller to read and close.
        ErsServerResult result = this.send(
                Transaction.GET_ATTRIBUTE_DEFINITIONS,  
                writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        return result;
    }    
    
    /**
     * 
     * @param guids GUIDs of the attribute types to retrieve
     */
    public ErsServerResult getAttributeTypes( Collection<Guid> guids) {
        // Unlike getAttributeDefinitions, the guid list is written inline inside a DATA_SET
        // element of the DRX request instead of as an attachment, and the call is marked
        // heavy-weight.
        ErsStream writer =
            new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.DATA_SET);
        writer.writeGuidList(Element.ATTRIBUTE_TYPE_SET, 
                Element.ATTRIBUTE_TYPE_ID, guids);
        // The first close ends DATA_SET and the second ends the DRX root.
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        ErsServerResult result = this.send(
                Transaction.GET_ATTRIBUTE_TYPES,  writer.toString(), null,
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        
        return result;
    }

    /**
     * Returns a Guid instead of a result. The request holds only the security block, the reply is
     * read through its iterator for the HOME attribute, and the result is closed before the method
     * returns.
     */
    public Guid getDatabaseRootNodes() {
        ErsStream writer =
            new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.closeElement();
        writer.flush();
        
        ErsServerResult sr = this.send(
                Transaction.GET_DATABASE_ROOT_NODES,  writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        XmlResultIterator ri = sr.getIterator();
        
        // HOME is read from the iterator as it stands immediately after send, without any explicit
        // navigation to another element first.
        Guid rootGuid = 
            ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.HOME);
            
        // The result is closed here because the caller only receives the extracted Guid and never
        // sees the result.
        sr.close();
        return rootGuid;
    }

    /**
     * @param root Root of the tree that is to be retrieved.
     * @param level Number of levels to retrieve, starting from the root level.
     */
    public ErsServerResult getDepthLimitedTree(
            Guid root, int level) {
        // The root guid and the depth go into one PARAM element as its ROOT and LEVEL attributes.
        ErsStream writer = new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);        
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROOT, root );
        // The level is turned into text by string concatenation, so 2 becomes "2" and a negative
        // value passes through unchanged.
        writer.writeAttribute(Attribute.LEVEL, level + "");
        
        // With assertions disabled, a root that is not an ErsGuid reaches the cast in the send
        // call below and fails there with ClassCastException.
        assert (root instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            root;
        
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        // The root's module data identifier is sent, which ties the request to the module that
        // holds the tree.
        ErsServerResult result = this.send(
                Transaction.GET_DEPTH_LIMITED_TREE,  
                writer.toString(), ((ErsGuid) root).getModuleDataIdentifier(),
                ComputationalWeightEstimate.LIGHT_WEIGHT);

        return result;
    }   
    
    /**
     * @param types GUIDs of the kinds to retrieve
     */
    public ErsServerResult getKinds(Collection<Guid> types) {
        // Same layout as getAttributeTypes, with KIND_SET and KIND_ID as the element names and a
        // light-weight estimate.
        ErsStream writer = new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.openElement(Element.DATA_SET);
        writer.writeGuidList(Element.KIND_SET, Element.KIND_ID, types);
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        ErsServerResult result = this.send(
                Transaction.GET_KINDS,  writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        return result;
    }    
    
    /**
     * Requests node data for several guids. The ids travel as an OBJECT list in a COMMAND_XML
     * attachment, while basicInfo and properties are plain PARAM values on the COMMAND request.
     */
    public ErsServerResult getNodes( 
            Collection<Guid> ids,
            boolean nodeOnly,
            String properties 
          ) {
        ErsStream attachment =
            new ErsStream(Element.COMMAND_XML);

        attachment.writeGuidList(Element.OBJECT, ids);
        
        attachment.closeElement();
        attachment.flush();
        
        ErsStream writer =
            new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "basicInfo");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        // nodeOnly is sent under the name basicInfo with type boolean.
        writer.writeAttribute(Attribute.VALUE, nodeOnly);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "properties");
        writer.writeAttribute(Attribute.TYPE, "string");
        // A null properties string is sent as an empty value, so this PARAM has a VALUE attribute
        // in both cases.
        writer.writeAttribute(Attribute.VALUE, 
                (null == properties) ? "" : properties);
        writer.closeElement();
        
        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();

        /*
         * The module of the first guid is used as the document data index.
         */
        String docDataIndex = null;
        // For an empty collection no identifier is chosen and null goes to send. Otherwise the
        // first guid in the collection's iteration order decides the module, so for an unordered
        // collection whose ids span modules the chosen module can vary.
        if (ids.size() > 0) {
            // allErsGuids checks every element, while the assert below checks only the one element
            // that is actually cast.
            assert this.allErsGuids(ids) : "Guid in ErsAdapter is not an ErsGuid " + ids;
            Guid aGuid = ids.iterator().next();
            assert (aGuid instanceof ErsGuid) : 
                "Guid in ErsAdapter is not an ErsGuid " + aGuid;
            docDataIndex = ( (ErsGuid) aGuid).getModuleDataIdentifier();
        }
        
        ErsServerResult result = this.send(
                Transaction.GET_NODES,  writer.toString(), 
                docDataIndex, ComputationalWeightEstimate.HEAVY_WEIGHT);

        return result;
    }    
    
    /**
     * Sends only the security block under a COMMAND root and returns the open result.
     */
    public ErsServerResult getProjects() {
        ErsStream writer = new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(
                Transaction.GET_PROJECTS,  writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        return result;
    }    
    
    /**
     * Returns true for an empty collection and false at the first element that is not an ErsGuid.
     * In this class it is called only inside asserts, so it runs only when assertions are enabled.
     */
    private boolean allErsGuids(Collection<Guid> guids) {
        for (Guid g : guids) {
            if ( !(g instanceof ErsGuid) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads a module using the GET_DOCUMENT server routine.
     */
    public ErsServerResult loadModule(
            Guid guid
        ) {
        // Issues GET_DOCUMENT with the module guid as a string PARAM named guid and with the
        // guid's own module data identifier, marked heavy-weight.
        ErsStream writer = new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
                
        ErsServerResult result = this.send(
                Transaction.GET_DOCUMENT,  writer.toString(), 
                ((ErsGuid) guid).getModuleDataIdentifier(),
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        
        return result;
    }
    
    /**
     * Sends the document guid and the view guid as two string params, guid and viewID, and ties
     * the call to the document's module. Unlike getViewContent, a null view is passed to the
     * writer as it is, without being replaced by an empty value.
     */
    public ErsServerResult getView(Guid document, Guid view) {
        ErsStream writer =
            new ErsStream(Element.COMMAND);
        
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, document);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, view);
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        assert (document instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            document;
        
        ErsServerResult result = this.send(
                Transaction.GET_VIEW,  writer.toString(), 
                ((ErsGuid) document).getModuleDataIdentifier(),
                    ComputationalWeightEstimate.HEAVY_WEIGHT);
        
        return result;
    }
    
    /**
     * Retrieves the content of a view, starting at the first element and
     * returning all elements.
     * 
     * @param document The document or project root object to which the view
     *  belongs
     * @param view The view for which data is returned, or null for the default view
     * @param filter Filter value as per {@link com.torlavex.festival.adapter.ers.filter} utilities
     *  or null if none used.
     * @param forceShowDeletion Whether deleted objects are included
     */
    public ErsServerResult getViewContent(Guid document, Guid view, String filter, boolean forceShowDeletion) {
        ErsStream writer =
            new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, document);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "string");

        if (null != view) {
            writer.writeAttribute(Attribute.VALUE, view); // Use view GUID if available
        } else {
            writer.writeAttribute(Attribute.VALUE, ""); // Use default view if GUID not provided
        }
        writer.closeElement();

        // The request has no paging: the fixed start of 0 and page size of -1 fetch the whole view
        // in one result, so a caller that needs part of a view must build a different request.
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "startIndex");
        writer.writeAttribute(Attribute.TYPE, "integer");
        writer.writeAttribute(Attribute.VALUE, 0); // return from start of collection
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "pageSize");
        writer.writeAttribute(Attribute.TYPE, "integer");
        writer.writeAttribute(Attribute.VALUE, -1);  // return all elements
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "showDeletions");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, forceShowDeletion);
        writer.closeElement();

        // With a null filter no ATTACHMENT element is added at all.
        if (null != filter) {
            ErsStream attachment = new ErsStream(Element.FILTER_XML);

            try {
                // If addXml throws IOException, closeElement and flush are skipped, and whatever
                // the FILTER_XML stream holds at that point is still attached below.
                attachment.addXml(filter);
                attachment.closeElement();
                attachment.flush();
                // proceed to add filter xml as attachment
            } catch (IOException e) {
                // ignore; the attachment is still added
            }

            writer.openElement(Element.ATTACHMENT);
            writer.writeAttribute(Attribute.VALUE, attachment.toString());
            writer.closeElement();
        }

        writer.closeElement();
        writer.flush();

        assert (document instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            document;

        // The document guid supplies the module identifier; the view and filter have no effect on
        // which module is named.
        ErsServerResult result = this.send(
                Transaction.GET_VIEW_CONTENT,  writer.toString(),
                ((ErsGuid) document).getModuleDataIdentifier(),
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        
        return result;
    }
    
    /**
     * 
     * Method which returns the GuidList of attribute definitions that can be associated with a set of nodes hierarchy
     * @param root Root Node from which to lookup (Non-inclusive)
     */
    public GuidList getServerAttributeDefinitionSet(Guid root) {
        // Returns the GuidList parsed from the reply iterator and closes the result itself, so
        // callers never handle the ServerResult. The root is sent as the ROOT attribute of a
        // single PARAM.
        ErsStream writer =
            new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROOT, root);
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        ErsServerResult sr = this.send(
                Transaction.GET_SERVER_ATTRIBUTE_DEFINITION_SET,  
                writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        XmlResultIterator ri = sr.getIterator();
        GuidList retList  = ErsXmlUtils.getGuidList( ri );
        sr.close();
        return retList;
    }
  
    /**
     * Same request shape and extraction as getServerAttributeDefinitionSet, but under
     * GET_SERVER_ATTRIBUTE_TYPE_SET.
     */
    public GuidList getServerAttributeTypeSet(Guid root) {
        ErsStream writer =
            new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROOT, root);
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        ErsServerResult sr = this.send(
                Transaction.GET_SERVER_ATTRIBUTE_TYPE_SET,  
                writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        if ( sr.isFailure() ) {
            throw new ServerException(sr.getServerStatus());
        }
        
        XmlResultIterator ri = sr.getIterator();
        GuidList retList  = ErsXmlUtils.getGuidList( ri );
        sr.close();
        return retList;
    }
    
    /**
     * Same ROOT parameter as the set queries, but the open result is returned for the caller to
     * read and close.
     */
    public ErsServerResult getServerBaseInformation( Guid root) {
        ErsStream writer =
            new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROOT, root);
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        ErsServerResult sr = this.send(
                Transaction.GET_SERVER_BASE_INFORMATION,  
                writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        return sr;
    }
    
    /**
     * Sends only the security block under a COMMAND root and returns the open result,
     * light-weight.
     */
    public ErsServerResult getHomeDatabaseBaseInformation() {
        ErsStream writer =
            new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.closeElement();
        writer.flush();
        
        ErsServerResult sr = this.send(
                Transaction.GET_HOME_DATABASE_BASE_INFORMATION,  
                writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        return sr;
    }
    
    /**
     * Same as getServerAttributeTypeSet but for kinds: the GuidList is extracted and the result is
     * closed here.
     */
    public GuidList getServerKindSet( Guid root) {
        ErsStream writer =
            new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROOT, root);
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        ErsServerResult sr = this.send(
                Transaction.GET_SERVER_KIND_SET,  
                writer.toString(), null,
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        if ( sr.isFailure() ) {
            throw new ServerException(sr.getServerStatus());
        }
        
        XmlResultIterator ri = sr.getIterator();
        GuidList retList  = ErsXmlUtils.getGuidList( ri );
        sr.close();
        return retList;
    }
    
    /**
     * Requests a node lock within the guid's module. Only LockType.NODE is accepted, and the lock
     * target travels as the string param guid.
     */
    public ErsServerResult lockNodes( Guid guid, LockInfo.LockType lockType) 
        throws ObjectLockFailedException {
        ErsStream writer =
            new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
        writer.closeElement();
        
        // Any other lock type, null included, ends in InternalException with reason
        // CODE_INVARIANT_VIOLATION. The check runs after the request text is built, so that work
        // is simply dropped.
        if (LockInfo.LockType.NODE != lockType) {
            throw new InternalException(
                    InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    (Object[]) new String[] { "LockType NONE requested" });
        }
        
        Transaction tx = null;
        
        // Past the check above only the NODE case can be reached, so tx is LOCK_NODES when send
        // runs.
        switch (lockType) {
        case NODE:
            tx = Transaction.LOCK_NODES;
            break;
        default:
            break;
        }
        
        assert (guid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            guid;
        return this.send(
                tx, 
                writer.toString(), ((ErsGuid) guid).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
    }
  
    /** 
     *  Wraps the given stream in a DATA_SET element and sends it.
     */
    public ErsServerResult sendRequest( Transaction tx, ErsStream req) {
        // Wraps a stream built by the caller in DATA_SET under a DRX root. No security block and
        // no module identifier are added, and the warning is logged on each call.
        ErsStream writer = new ErsStream(Element.DRX);

        writer.openElement(Element.DATA_SET);
        writer.addStream(req);
        writer.closeElement();
        writer.flush();

        LogSystem.warn(ErsComms.class, 
                "ErsComms.sendRequest is assuming a docindex of NULL", new Object[0]);
        ErsServerResult result = this.send(
                tx,  
                writer.toString(), 
                null, // docIndex - fragile
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        
        return result;
    }

    /**
     * The compound stream is added directly under the DRX root, with no DATA_SET and no security
     * block. It is sent heavy-weight as COMPOUND_COMMAND with a warning logged on each call.
     */
    public ErsServerResult compoundCommand( ErsCompoundCommandStream req) {
        ErsStream writer = new ErsStream(Element.DRX);
       
        writer.addStream(req);
        writer.closeElement();
        writer.flush();
        
        LogSystem.warn(ErsComms.class, 
                "CompoundCommand is assuming a docindex of NULL", new Object[0]);
        ErsServerResult result = this.send(
                Transaction.COMPOUND_COMMAND,  
                writer.toString(), 
                null, // docIndex - fragile
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        
        return result;
    }
    
    /**
     * The node guid is sent as a NODE attribute and also supplies the module identifier. The
     * result is closed here, so the caller learns of a failure only through a ServerException.
     */
    public void releaseLocks(Guid guid ) {
        ErsStream writer = new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NODE, guid);
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        assert (guid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            guid;
        
        ErsServerResult sr = this.send(
                Transaction.RELEASE_LOCKS,  
                writer.toString(), 
                ((ErsGuid) guid).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        sr.close();
    }
    
    /**
     * Sends the guid as the string param guid, tied to its module, and returns the open result for
     * the caller to read the typed form.
     */
    public ErsServerResult getTypedGuid(Guid guid) {
        ErsStream writer = new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

       
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        assert (guid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            guid;

        ErsServerResult sr = this.send(
                Transaction.GET_TYPED_GUID,  
                writer.toString(), 
                ((ErsGuid) guid).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);

        return sr;
    }    
    
    /**
     * Targets exactly one id: the guid becomes the only ATTRIBUTE_DEFINITION_ID inside
     * ATTRIBUTE_DEFINITION_SET, which sits inside DATA_SET.
     */
    public void hardDeleteAttributeDefinitions(Guid guid) {
        ErsStream writer = new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        
        writer.openElement(Element.DATA_SET);
        writer.openElement(Element.ATTRIBUTE_DEFINITION_SET);
        writer.openElement(Element.ATTRIBUTE_DEFINITION_ID);
        writer.writeAttribute(guid);
        // The four closes end the ID element, the SET, DATA_SET and the DRX root, in that order.
        writer.closeElement();
        writer.closeElement();
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        assert (guid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            guid;
        
        ErsServerResult sr = this.send(
                Transaction.HARD_DELETE_ATTRIBUTE_DEFINITIONS,  
                writer.toString(), 
                ((ErsGuid) guid).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        // The result is closed here, so success returns nothing and a failure appears only as a
        // ServerException.
        sr.close();
        
    }
    /**
     * Same three-level structure as hardDeleteAttributeDefinitions, using the attribute type set
     * and id elements and HARD_DELETE_ATTRIBUTE_TYPES, with the result closed before returning.
     */
    public void hardAttributeTypes(Guid guid) {
        ErsStream writer = new ErsStream(Element.DRX);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.DATA_SET);
        writer.openElement(Element.ATTRIBUTE_TYPE_SET);
        writer.openElement(Element.ATTRIBUTE_TYPE_ID);
        writer.writeAttribute(guid);
        writer.closeElement();
        writer.closeElement();
        writer.closeElement();
        writer.closeElement();
        
        assert (guid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            guid;
        
        ErsServerResult sr = this.send(
                Transaction.HARD_DELETE_ATTRIBUTE_TYPES,  
                writer.toString(), ((ErsGuid) guid).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        sr.close();
        
    }

    /**
     * Same structure again for a single kind id, sent as HARD_DELETE_KINDS, with the result closed
     * before returning.
     */
    public void hardDeleteKinds(Guid guid) {
        ErsStream writer = new ErsStream(Element.DRX);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.DATA_SET);
        writer.openElement(Element.KIND_SET);
        writer.openElement(Element.KIND_ID);
        writer.writeAttribute(guid);
        writer.closeElement();
        writer.closeElement();
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        assert (guid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            guid;
        
        ErsServerResult sr = this.send(
                Transaction.HARD_DELETE_KINDS,  
                writer.toString(), 
                ((ErsGuid) guid).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        sr.close();
    }


    /**
     * Writes one OBJECT element per guid inside DATA_SET, so an empty collection still sends an
     * empty DATA_SET. No module identifier is sent, and the warning records this on each call.
     */
    public ErsServerResult softDelete(Collection<Guid> guids) {
        ErsStream writer =
            new ErsStream(Element.DRX); 

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.DATA_SET);    
        // Guids are written in the collection's iteration order, and a guid that appears twice in
        // a list is written twice.
        for (Guid guid : guids) {
            writer.openElement(Element.OBJECT);  
            writer.writeAttribute(guid); 
            writer.closeElement();
        }
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        LogSystem.warn(ErsComms.class, 
                "SoftDelete is assuming a docIndex of NULL.  This probably isn't right", new Object[0]);
        ErsServerResult result = this.send(
                Transaction.SOFT_DELETE,  
                writer.toString(), 
                null, // docIndex - fragile
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        
        return result;
    }
    
    /**
     * Searches a document view for a term from a start object, optionally up to an end object.
     * Regular expression, case and direction flags are separate boolean params, and the call is
     * tied to the document's module.
     */
    public ErsServerResult find( 
            Guid documentId,
            Guid viewId,
            String searchTerm,
            Guid startObject,
            Guid endObject,
            boolean isRegExp,
            boolean matchCase,
            boolean backwards,
            String filter
    ) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, documentId);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "string");

        if (null != viewId) {
            writer.writeAttribute(Attribute.VALUE, viewId); // Use view GUID if available
        } else {
            writer.writeAttribute(Attribute.VALUE, ""); // Use default view if GUID not provided
        }
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "searchTerm");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, searchTerm);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "startObject");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, startObject);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "endObject");
        writer.writeAttribute(Attribute.TYPE, "string");
        // A null end object is sent as an empty value, in the same way as a null view above.
        if (null != endObject) {
            writer.writeAttribute(Attribute.VALUE, endObject); 
        } else {
            writer.writeAttribute(Attribute.VALUE, ""); 
        }
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "isRegExp");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, isRegExp);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "matchCase");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, matchCase);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "backwards");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, backwards);
        writer.closeElement();
        
        // Same filter handling as getViewContent: a null filter adds nothing, and an IOException
        // still leaves the partly built attachment in the request.
        if (null != filter) {
            ErsStream attachment = new ErsStream(Element.FILTER_XML);

            try {
                attachment.addXml(filter);
                attachment.closeElement();
                attachment.flush();
                // proceed to add filter xml as attachment
            } catch (IOException e) {
                // ignore; the attachment is still added
            }
            
            writer.openElement(Element.ATTACHMENT);
            writer.writeAttribute(Attribute.VALUE, attachment.toString());
            writer.closeElement();
        }
        
        writer.closeElement();
        writer.flush();
        
        assert (documentId instanceof ErsGuid) : 
            "documentId Guid in ErsAdapter is not an ErsGuid " + 
            documentId;
        assert (viewId instanceof ErsGuid) : 
            "viewId Guid in ErsAdapter is not an ErsGuid " + 
            documentId;
        assert (startObject instanceof ErsGuid) : 
            "startObject Guid in ErsAdapter is not an ErsGuid " + 
            documentId;
        assert (endObject instanceof ErsGuid) : 
            "endObject Guid in ErsAdapter is not an ErsGuid " + 
            documentId;
        
        ErsServerResult result = this.send(
                Transaction.FIND,  
                writer.toString(), 
                ((ErsGuid) documentId).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);

        return result;
    }

    /**
     * The role guid becomes the ROLE attribute of a single PARAM, and the result is closed at
     * once. No module identifier is sent, and the warning logs this on each call.
     */
    public void setTargetRole(Guid role) {
        ErsStream writer =
            new ErsStream(Element.DRX); 
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROLE, role);
        writer.closeElement();
        writer.closeElement();
        writer.flush();
        
        LogSystem.warn(ErsComms.class, 
                "SetTargetRole is assuming a docIndex of NULL.  This probably isn't right", new Object[0]);
        ErsServerResult result = this.send(
                Transaction.SET_TARGET_ROLE,  
                writer.toString(), 
                null, // docIndex - fragile
                ComputationalWeightEstimate.LIGHT_WEIGHT);

        result.close();
    }

    /*
     * Sends a DXL fragment to the server with the RunDXL command. If the
     * response contains a Container element, only its content is returned.
     */
    public String runDXL(DxlCommand command) {
        // The fragment text from the command is sent as a single string PARAM. This method calls
        // the connection directly instead of going through send.
        String dxlFragment = command.getCommand();

        ErsStream writer = new ErsStream(Element.COMMAND);
        String initalisationRepositoryId = UrnUtils.getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "dxlfragment");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, dxlFragment);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        String response = "";
        String data;
        
        data = writer.toString();
        
        // Both branches pass no module identifier and the heavy weight; they differ only in
        // whether the data follows the "RunDXL:" prefix.
        if (null == data) {
            // Because send is bypassed, no ErsServerResult is built, no failure status is checked
            // and no ServerException is raised here; the raw response text is processed below.
            response = this.connection.sendAndReceive("RunDXL:", (String) null,
                    ComputationalWeightEstimate.HEAVY_WEIGHT);
        } else {
            response = this.connection.sendAndReceive("RunDXL:" + data, (String) null,
                    ComputationalWeightEstimate.HEAVY_WEIGHT);
        }
        
        // Example: for "<Container>abc</Container>" the search finds 0, the first '>' is at 10 so
        // the value starts at 11, and "</Container>" begins at 14, which gives "abc". The first
        // '>' is searched from the start of the whole response, not from the Container tag.
        int startContainerIndex = response.indexOf("<Container");

        if (startContainerIndex > -1) {
            int startValueIndex = response.indexOf(">") + 1;
            int endValueIndex = response.indexOf("</Container>");

            // If "</Container>" is missing, endValueIndex is -1 and substring throws
            // StringIndexOutOfBoundsException.
            response = response.substring(startValueIndex, endValueIndex);
        }

        // A response with no Container element is returned unchanged.
        return response;
    }    
  
    /**
     * Sends a new attribute value for an object together with a lock id. The value, the object
     * guid, the attribute definition guid, the lock id and the releaseLock flag are separate
     * params, and the call is tied to the object's module.
     */
    public ErsServerResult editObject(String val, Guid objectGuid,
            Guid attrDefGuid, LockId lockId, boolean releaseLock) {

        ErsStream writer = new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
  
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "newVal");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, val);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "objectGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "attrdefGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, attrDefGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "lockId");
        writer.writeAttribute(Attribute.TYPE, "string");
        // lockId is converted with toString, so a null LockId throws NullPointerException before
        // anything is sent.
        writer.writeAttribute(Attribute.VALUE, lockId.toString());
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "releaseLock");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, releaseLock);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        assert (objectGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + objectGuid;
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();

        ErsServerResult result = this
                .send(Transaction.EDIT_OBJECT_ATTRIBUTE, writer.toString(), docDataIndex,
                        ComputationalWeightEstimate.HEAVY_WEIGHT);

        return result;
    }

    /**
     * Requests a lock for an object, optionally naming an attribute definition. The requester is
     * identified by the current user session id and by this process's instance id.
     */
    public ErsServerResult requestLock(Guid objectGuid, Guid attrDefGuid) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "objectGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "sessionId");
        writer.writeAttribute(Attribute.TYPE, "string");
        // The session id is read from the UserSession context at the moment the request is built.
        writer.writeAttribute(Attribute.VALUE,
                UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "instanceId");
        writer.writeAttribute(Attribute.TYPE, "string");
        // Uses the identifier that init read from configuration, so the instance id is the same
        // for every lock request made through this object.
        writer.writeAttribute(Attribute.VALUE, this.instanceIdentifier.getInstanceId());
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "attrdefGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        // A null attribute definition guid is sent as an empty string, not left out.
        writer.writeAttribute(Attribute.VALUE, attrDefGuid==null?"":attrDefGuid.toString());
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        assert (objectGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + objectGuid;
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();

        ErsServerResult result = this.send(Transaction.REQUEST_LOCK, writer.toString(), docDataIndex,
                ComputationalWeightEstimate.HEAVY_WEIGHT);

        return result;
    }

    /**
     * Checks its preconditions with asserts before building anything: the object guid must be an
     * ErsGuid and the lock id must not be null.
     */
    public ErsServerResult releaseLock(Guid objectGuid, Guid attrDefGuid, String lockId) {
        assert (objectGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + objectGuid;
        assert (lockId != null) : "null lockId in ErsAdapter";
        ErsStream writer = new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "objectGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "attrdefGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, attrDefGuid==null?"":attrDefGuid.toString());
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "lockId");
        writer.writeAttribute(Attribute.TYPE, "string");
        // The lock id is sent as the string given; editObject, by contrast, takes a LockId object
        // and converts it.
        writer.writeAttribute(Attribute.VALUE, lockId);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        // With assertions disabled, an objectGuid that is not an ErsGuid fails at this cast after
        // the request text has been built.
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();

        ErsServerResult result = this.send(Transaction.RELEASE_LOCK, writer.toString(), docDataIndex,
                ComputationalWeightEstimate.HEAVY_WEIGHT);

        return result;
    }

    /**
     * Registers the listed session ids for the given instance. This parameter shadows the field,
     * so the instance id sent comes from the argument and not from init.
     */
    public void registerActiveSessions(InstanceIdentifier instanceIdentifier,
            List<String> activeSessions) {
      /*
       * We're sending a base document that contains the appropriate elements
       *  as a attachmentstream.  We also add the instanceId as a param.
       */
      
      ErsStream attachment = new ErsStream(Element.COMMAND_XML);
      
      // One SESSION element with an ID attribute is written per string, in list order; an empty
      // list gives an attachment root with no sessions.
      for (String activeSession : activeSessions) {          
          attachment.openElement(Element.SESSION);
          attachment.writeAttribute(Attribute.ID, activeSession);
          attachment.closeElement();
      }
      attachment.closeElement();
      attachment.flush();
      

      ErsStream writer = new ErsStream(Element.COMMAND);

      String initalisationRepositoryId = UrnUtils
      .getRepositoryFromUrl(this.getUrlString());
      ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
 
      writer.openElement(Element.ATTACHMENT);
      writer.writeAttribute(Attribute.VALUE, attachment.toString());
      writer.closeElement();

      writer.openElement(Element.PARAM);
      // The parameter name is the text form of Attribute.INSTANCE_ID rather than a literal string.
      writer.writeAttribute(Attribute.NAME, Attribute.INSTANCE_ID.toString());
      writer.writeAttribute(Attribute.TYPE, "String");
      writer.writeAttribute(Attribute.VALUE, instanceIdentifier.getInstanceId());
      writer.closeElement();

      writer.closeElement();
      writer.flush();
      
      ErsServerResult result = this.send(
              Transaction.REGISTER_ACTIVE_SESSIONS,  
              writer.toString(), 
              null, // docIndex - fragile
              ComputationalWeightEstimate.LIGHT_WEIGHT);
      
      // The result is closed at once; only a ServerException from send reports a failure.
      result.close();  
    }

    /**
     * Sends PING_EXCEPTION with an empty body and closes the result; a failure status appears as a
     * ServerException from send.
     */
    public void pingException() {
        ErsServerResult sr = this.send(
                Transaction.PING_EXCEPTION, "", null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        sr.close();
    }
   
    /** 
     * Retrieves any deferred data from the database for the set 
     * of guids provided.
     * 
     * @param guids The guids of the nodes for which deferred data 
     * should be retrieved.
     * @param view The view in which the object details are to be retrieved.
     */
    public ErsServerResult getDeferredData(List<Guid> guids, Guid view) {
        // Fetches deferred data through GET_LAYOUT_DXL. The guids go in an OBJECT list attachment
        // and the view guid in a param named guid.
        ErsStream attachment = new ErsStream(Element.COMMAND_XML);

        attachment.writeGuidList(Element.OBJECT, guids);

        attachment.closeElement();
        attachment.flush();

        ErsStream writer = new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();
        
        // As in getNodes, the module identifier of the first guid is used, or null for an empty
        // list.
        String docDataIndex = null;
        if (guids.size() > 0) {
            assert this.allErsGuids(guids) : "Guid in ErsAdapter is not an ErsGuid " + guids;
            Guid aGuid = guids.iterator().next();
            assert (aGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + aGuid;
            docDataIndex = ((ErsGuid) aGuid).getModuleDataIdentifier();
        }

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");

        if (null != view) {
            writer.writeAttribute(Attribute.VALUE, view); // Use view GUID if available
        } else {
            writer.writeAttribute(Attribute.VALUE, ""); // Use default view if GUID not provided
        }

        writer.closeElement();

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_LAYOUT_DXL, writer.toString(),
                docDataIndex, ComputationalWeightEstimate.HEAVY_WEIGHT);

        return result;
    }

    /**
     * Sends the user name, password, baseline guid, label and comments as five string params, tied
     * to the baseline's module.
     */
    public ErsServerResult signBaseline (Guid baselineGuid, 
            String username, String password, String label, String comments) {
        /*
         * No guids to collect up.  Just some parameters.
         */
        ErsStream writer = new ErsStream(Element.COMMAND);
    
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "name");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, username);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "password");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, password);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "baselineGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, baselineGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "label");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, label);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "comments");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, comments);
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        // No assert comes before this cast, so a baseline guid that is not an ErsGuid always fails
        // here with ClassCastException.
        String docDataIndex = ((ErsGuid) baselineGuid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.SIGN_BASELINE,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

    /**
     * Sends only the security block as CLEAR_CACHE, marked heavy-weight.
     */
    public void clearCache() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.closeElement();
        writer.flush();

        try {
            // Only ServerException is caught. Other runtime exceptions from the connection still
            // propagate, and the result is not kept.
            this.send(Transaction.CLEAR_CACHE, writer.toString(), null, 
                    ComputationalWeightEstimate.HEAVY_WEIGHT);
        } catch (ServerException e) {
            // Ignore ServerException and continue operating
        }
    }
    
    /**
     * Creates an object from its guid and a placement sent as the string param below.
     * placement.toString is called directly, so a null placement throws NullPointerException
     * before anything is sent.
     */
    public ErsServerResult createObject(Guid objectGuid, RelativePlacement placement) {
        ErsStream writer = new ErsStream(Element.COMMAND);
    	
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
             
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "below");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, placement.toString());
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        // The module identifier comes from the object guid. With no assert before it, a guid that
        // is not an ErsGuid throws ClassCastException here.
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.CREATE_OBJECT,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * Deletes the object, optionally with all its content. allContent is unboxed with
     * booleanValue, so a null Boolean throws NullPointerException.
     */
    public ErsServerResult deleteObject(Guid objectGuid, Boolean allContent) {
        ErsStream writer = new ErsStream(Element.COMMAND);
    	
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "allContent");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, allContent.booleanValue());
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.DELETE_OBJECT,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * Copies the object relative to a target, with copyTree and placement params. Both the Boolean
     * and the placement are dereferenced, so neither may be null.
     */
    public ErsServerResult copyObject(Guid objectGuid, 
            Guid target, Boolean copyTree, RelativePlacement position) {
        ErsStream writer = new ErsStream(Element.COMMAND );
 
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "targetGuid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, target);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "copyTree");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, copyTree.booleanValue());
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "below");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, position.toString());
        writer.closeElement();
        
        writer.closeElement();
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.COPY_AND_PASTE_OBJECT,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * Sends an empty COMMAND root with no security block, light-weight. The result is closed
     * before it is returned, so callers receive a result that is already closed.
     */
    public ErsServerResult getDatabaseConfiguration() {
        ErsStream writer = new ErsStream(Element.COMMAND);
    	
        writer.closeElement();
        writer.flush();
        
        ErsServerResult result = this.send(
                Transaction.GET_DATABASE_CONFIGURATION,  
                writer.toString(), null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        result.close();
        
        return result;
    }
     
    /**
     * Moves the object relative to the target and placement. The request has the same shape as
     * copyObject without copyTree, and the module comes from the moved object.
     */
    public ErsServerResult moveObject(Guid objectGuid, Guid target, RelativePlacement position) {
        ErsStream writer = new ErsStream( Element.COMMAND);
    	
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "targetGuid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, target);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "below");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, position.toString());
        writer.closeElement();
        
        writer.closeElement();
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();

        ErsServerResult result = this.send(
            Transaction.MOVE_OBJECT,  
            writer.toString(), docDataIndex, 
            ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
        
    }
    
    /**
     * A single guid param, tied to the object's module, marked heavy-weight.
     */
    public ErsServerResult undeleteObject(Guid objectGuid) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.closeElement();
        String docDataIndex = ((ErsGuid) objectGuid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.UNDELETE_OBJECT,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * The module identifier comes from the source guid, so the request is tied to the source
     * object's module, not the target's.
     */
    public ErsServerResult createLink(Guid sourceObjectGuid, Guid targetObjectGuid) {
        ErsStream writer = new ErsStream(Element.COMMAND);
    	
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "sourceGuid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, sourceObjectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "targetGuid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, targetObjectGuid);
        writer.closeElement();
        
        writer.closeElement();
        String docDataIndex = ((ErsGuid) sourceObjectGuid).getModuleDataIdentifier();
       
        ErsServerResult result = this.send(
                Transaction.CREATE_LINK,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * The single guid is both the only param and the source of the module identifier.
     */
    public ErsServerResult deleteLink(Guid guid) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
     
        writer.closeElement();
        String docDataIndex = ((ErsGuid) guid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.DELETE_LINK,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * Sends eight params describing an external link: seven as strings and isURL as a boolean. All
     * values are passed as given, with no replacement for null.
     */
    public ErsServerResult createExternalLink(Guid guid, String name, String description, 
            String linkPath, String direction, boolean isURL, String linkType, String viewId) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "name");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, name);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "description");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, description);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "linkPath");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, linkPath);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "direction");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, direction);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "isURL");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, isURL);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "type");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, linkType);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, viewId);
        writer.closeElement();
        
        writer.closeElement();
        String docDataIndex = ((ErsGuid) guid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.CREATE_EXTERNAL_LINK,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

    /**
     * Sends the same eight params as createExternalLink, but under DELETE_EXTERNAL_LINK.
     */
    public ErsServerResult deleteExternalLink(Guid guid, String name, String description, 
            String linkPath, String direction, boolean isURL, String linkType, String viewId) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "name");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, name);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "description");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, description);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "linkPath");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, linkPath);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "direction");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, direction);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "isURL");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, isURL);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "type");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, linkType);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, viewId);
        writer.closeElement();

        writer.closeElement();
        String docDataIndex = ((ErsGuid) guid).getModuleDataIdentifier();
        
        ErsServerResult result = this.send(
                Transaction.DELETE_EXTERNAL_LINK,  
                writer.toString(), docDataIndex, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * Applies an XML command batch to one requirement. The commands are parsed into a
     * REQUIREMENT_PUT stream tagged with the guid, and that stream is embedded as an attachment.
     */
    public ErsServerResult requirementCompositeEdit (Guid objectGuid, String commands) {
        ErsStream writer = new ErsStream(Element.COMMAND);      
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        ErsStream attachment = new ErsStream(Element.REQUIREMENT_PUT);
        // The GUID attribute is written on the attachment root before the command XML is added.
        attachment.writeAttribute(Attribute.GUID, objectGuid);
        
        try {
            // If parsing throws IOException, the root close and flush are skipped and the partial
            // stream text is embedded as it stands.
            attachment.addXml(commands);
            
            attachment.closeElement();
            attachment.flush();
            // proceed to add xml as attachment
        } catch (IOException e) {
            // ignore; the attachment is still added
        }

        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        // The module comes from getModuleIndex rather than from getModuleDataIdentifier, which
        // most other calls use. There is no assert, so a guid that is not an ErsGuid fails at the
        // cast.
        ErsServerResult result = this.send(Transaction.REQUIREMENT_COMPOSITE_EDIT,
                writer.toString(), ((ErsGuid) objectGuid).getModuleIndex(),
                        ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * Works like requirementCompositeEdit, but on a module with an optional view, using
     * REQUIREMENT_COLLECTION_PUT and the module guid's index.
     */
    public ErsServerResult requirementCollectionCompositeEdit (Guid moduleGuid, Guid viewIndex, String commands) {
        ErsStream writer = new ErsStream(Element.COMMAND);      
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        
        ErsStream attachment = new ErsStream(Element.REQUIREMENT_COLLECTION_PUT);
        attachment.writeAttribute(Attribute.GUID, moduleGuid);
        // VIEW_GUID is written only for a non-null view, so without a view the attribute is absent
        // rather than empty.
        if (null != viewIndex) {
        	attachment.writeAttribute(Attribute.VIEW_GUID, viewIndex);
        }
        
        try {
            attachment.addXml(commands);
            
            attachment.closeElement();
            attachment.flush();
            // proceed to add xml as attachment
        } catch (IOException e) {
            // ignore; the attachment is still added
        }

        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();

        writer.closeElement();
        writer.flush();
        
        ErsServerResult result = this.send(Transaction.REQUIREMENT_COLLECTION_COMPOSITE_EDIT,
                writer.toString(), ((ErsGuid) moduleGuid).getModuleIndex(),
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * A REQUIREMENT_POST attachment carries the guid and placement as attributes, followed by the
     * command XML. placement.toString makes a null placement fail with NullPointerException.
     */
    public ErsServerResult requirementCreateAndInit (Guid guid, 
            RelativePlacement placement, String commands) {
        ErsStream writer = new ErsStream(Element.COMMAND);      
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        ErsStream attachment = new ErsStream(Element.REQUIREMENT_POST);
        attachment.writeAttribute(Attribute.GUID, guid);
        attachment.writeAttribute(Attribute.POSITION, placement.toString());
        
        try {
            attachment.addXml(commands);
            
            attachment.closeElement();
            attachment.flush();
            // proceed to add xml as attachment
        } catch (IOException e) {
            // ignore; the attachment is still added
        }

        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.REQUIREMENT_CREATE_AND_INITIALISE,
                writer.toString(), ((ErsGuid) guid).getModuleIndex(),
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    
    /**
     * Security block only, light-weight; the open result is returned.
     */
    public ErsServerResult getOSLCConfiguration() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_OSLC_CONFIGURATION,
                writer.toString(), null, ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
    /**
     * Same empty request shape as getOSLCConfiguration, under GET_USER_SETTINGS.
     */
    public ErsServerResult getUserSettings() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_USER_SETTINGS,
                writer.toString(), null, ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
    /**
     * The settings string is placed unchanged as the attachment VALUE, without being parsed into a
     * stream as the other attachments are.
     */
    public ErsServerResult setUserSettings(String userSettings) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, userSettings);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.SET_USER_SETTINGS,
                writer.toString(), null, ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
    /**
     * Names a DXL service and its argument list as two string params. No module identifier is
     * sent, and the call is marked heavy-weight.
     */
    public ErsServerResult runOSCLDXLService(String serviceName, String argList) {
      ErsStream writer = new ErsStream(Element.COMMAND);

      String initalisationRepositoryId = UrnUtils
      .getRepositoryFromUrl(this.getUrlString());
      ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
      writer.openElement(Element.PARAM);
      writer.writeAttribute(Attribute.NAME, "dxlServiceName");
      writer.writeAttribute(Attribute.TYPE, "String");
      writer.writeAttribute(Attribute.VALUE, serviceName);
      writer.closeElement();

      writer.openElement(Element.PARAM);
      writer.writeAttribute(Attribute.NAME, "argumentList");
      writer.writeAttribute(Attribute.TYPE, "String");
      writer.writeAttribute(Attribute.VALUE, argList);
      writer.closeElement();

      writer.closeElement();
      writer.flush();

      ErsServerResult result = this.send(Transaction.RUN_DXL_OSLC_SERVICE,
                      writer.toString(), null, ComputationalWeightEstimate.HEAVY_WEIGHT);
      return result;
    }
    
    /**
     * Filters a set of resource URIs. The strings form an OBJECT list in one attachment and the
     * optional filter XML forms a second attachment, both on the same COMMAND request.
     */
    public ErsServerResult filterResources(Collection<String> uris, String filter) {
    	        
        ErsStream guidAttachment = new ErsStream(Element.COMMAND_XML);
        guidAttachment.writeStringList(Element.OBJECT, uris);
        guidAttachment.closeElement();
        guidAttachment.flush();
        
        ErsStream writer =
            new ErsStream(Element.COMMAND);
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.openElement(Element.ATTACHMENT);
        writer.writeAttribute(Attribute.VALUE, guidAttachment.toString());
        writer.closeElement();
        
        if (null != filter) {
            ErsStream filterAttachment = new ErsStream(Element.FILTER_XML);

            // Unlike getViewContent and find, the filter attachment is added only when addXml
            // succeeds; on IOException the request goes out with the URI list alone.
            try {
                filterAttachment.addXml(filter);
                filterAttachment.closeElement();
                filterAttachment.flush();
                // proceed to add filter xml as attachment
                writer.openElement(Element.ATTACHMENT);
                writer.writeAttribute(Attribute.VALUE, filterAttachment.toString());
                writer.closeElement();
            } catch (IOException e) {
                // ignore; to be consistent, proceed without the filter
            }
        }
        
        writer.closeElement();
        writer.flush();

        String docDataIndex = null;
        if (uris.size() > 0) {
        }
        
        // No module identifier is sent, whatever URIs are given.
        ErsServerResult result = this.send(
                Transaction.FILTER_RESOURCES,  writer.toString(), null,
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        
        return result;
    }

	/**
	 * Maps a resource URI to a module data identifier: it extracts the URN, converts it to a Guid
	 * through the IdentityConverter singleton, and reads the identifier from the ErsGuid. With
	 * assertions off, a URI that yields a Guid other than an ErsGuid fails at the cast.
	 */
	private String getModuleIndexFromURI(String resourceUri) {
        TorlavexUrn urn = UriUtils.extractUrn(resourceUri);
        Guid aGuid = IdentityConverter.getInstance().toGuid(urn);
        assert (aGuid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + aGuid;
        return ((ErsGuid) aGuid).getModuleDataIdentifier();
	}

	/**
	 * The resource URI is sent unchanged as a string param, and the module comes from that same
	 * URI.
	 */
	public ErsServerResult getAllRequirements(
			String resourceUri) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "resourceUri");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, resourceUri);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        // getModuleIndexFromURI runs as an argument to send, after the request is built, so a URI
        // that cannot be mapped fails only at this point.
        ErsServerResult result = this.send(Transaction.GET_ALL_REQUIREMENTS,
                writer.toString(), getModuleIndexFromURI(resourceUri), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
	/**
	 * Same request shape as getAllRequirements, under CHECK_ACCESS.
	 */
	public ErsServerResult checkAccess(String resourceUri) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "resourceUri");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, resourceUri);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.CHECK_ACCESS,
                writer.toString(), getModuleIndexFromURI(resourceUri), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
	/**
	 * Same request shape as getAllRequirements, under GET_ACL_INHERITING_RESOURCES.
	 */
	public ErsServerResult getAclInheritingResources(
			String resourceUri) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "resourceUri");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, resourceUri);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_ACL_INHERITING_RESOURCES,
                writer.toString(), getModuleIndexFromURI(resourceUri), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

    /**
     * Like getAllRequirements, but the URI param is named requirementUri and an attrdefId param
     * follows it; the module comes from the URI.
     */
    public ErsServerResult getAttributeInheritingRequirements(
			String resourceUri, String attrdefId) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "requirementUri");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, resourceUri);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "attrdefId");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, attrdefId);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_ATTRIBUTE_INHERITING_REQUIREMENTS,
                writer.toString(), getModuleIndexFromURI(resourceUri), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
	/**
	 * Security block only, light-weight; the server's answer is read from the returned result.
	 */
	public ErsServerResult getRepositoryId() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_REPOSITORY_ID,
                writer.toString(), null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
	/**
	 * Sends a uri string param with no module identifier, light-weight.
	 */
	public ErsServerResult getUserResource(String uri) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "uri");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, uri);
        writer.closeElement();
        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_USER_RESOURCE,
                writer.toString(), (String)null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
	/**
	 * Sends the user name as the param name, light-weight, with no module identifier.
	 */
	public ErsServerResult getUserRecord(String userName) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "name");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, userName);
        writer.closeElement();

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_USER_RECORD,
                writer.toString(), (String) null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
	/**
	 * Only the resourceUri param and an optional configurationContext are written; no security
	 * block is added before them.
	 */
	public ErsServerResult getLinks(String uri, String configurationContext) {
        ErsStream writer = new ErsStream(Element.COMMAND);
            
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "resourceUri");
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, uri);
        writer.closeElement();
        
        // The context param is left out when the context is null or empty, so both give the same
        // request.
        if (null != configurationContext && !configurationContext.isEmpty()) {
            writer.openElement(Element.PARAM);
            writer.writeAttribute(Attribute.NAME, "configurationContext");
            writer.writeAttribute(Attribute.TYPE, "String");
            writer.writeAttribute(Attribute.VALUE, configurationContext);
            writer.closeElement();
    	}

        writer.closeElement();
        writer.flush();

        String docDataIndex = null;

        ErsServerResult result = this.send(Transaction.GET_LINKS,
                writer.toString(), null, 
                ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
	/**
	 * Sends an empty COMMAND root with no params and no security block, light-weight.
	 */
	public ErsServerResult getVocabularies() {
        ErsStream writer = new ErsStream(Element.COMMAND);

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_VOCABULARIES,
                writer.toString(), null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
	/**
	 * Security block only, light-weight; the open result is returned.
	 */
	public ErsServerResult getLinkDiscoveryUserSettings() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        
        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.closeElement();
        writer.flush();

        ErsServerResult result = this.send(Transaction.GET_LINK_DISCOVERY_USER_SETTINGS,
                writer.toString(), null, 
                ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }
    
	/**
	 * Same as the single-argument getTypedGuid with a configurationContext string param added.
	 * Unlike getLinks, the context is written without any check for null or empty text.
	 */
	public ErsServerResult getTypedGuid(Guid guid,
			String configurationContext) {
        ErsStream writer = new ErsStream(Element.COMMAND);

        String initalisationRepositoryId = UrnUtils
        .getRepositoryFromUrl(this.getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initalisationRepositoryId);

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "configurationContext");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, configurationContext);
        writer.closeElement();
        
        writer.closeElement();
        writer.flush();
        
        assert (guid instanceof ErsGuid) : 
            "Guid in ErsAdapter is not an ErsGuid " + 
            guid;

        ErsServerResult sr = this.send(
                Transaction.GET_TYPED_GUID,  
                writer.toString(), 
                ((ErsGuid) guid).getModuleDataIdentifier(), 
                ComputationalWeightEstimate.HEAVY_WEIGHT);

        return sr;
    }
}
