/*
 * Adapts the datamodel's ServerInterface to a remote repository reached through ErsComms. Each
 * request method sends one call, checks the reply's status or leading element, and walks the XML
 * reply with XmlResultIterator. The XML elements go to per-type builders that refresh the
 * ObjectManager and TypeSystemAccesser caches. The builders are built once per instance and share
 * a single ErsAttributeDefinitionBuilder, while the object, type-system and configuration managers
 * arrive through setters and must be set before any call that passes them on. Tree edits also
 * compute view-content elements with level offsets and attach them to the operation for the
 * caller's cached view.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.ErsGuidHelper;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.ConfigurationAccessor;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.ExternalLinkImp;
import com.torlavex.festival.datamodel.impl.data.LinkObjectImp;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.SignatureImpl;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.datamodel.impl.data.ViewContentElementImpl;
import com.torlavex.festival.datamodel.impl.data.ViewContentImpl;
import com.torlavex.festival.datamodel.impl.operations.AbstractTreeOperation;
import com.torlavex.festival.datamodel.impl.operations.CopyObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.CreateExternalLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.CreateLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.CreateObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.DeleteExternalLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.MoveObjectOperationRelativePlacement;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.springframework.util.StringUtils;

/**
 * Implementing ErsConstants lets the body use its nested Element, Attribute and Transaction types
 * without qualification.
 */
public class ErsServerInterface implements ServerInterface, ErsConstants
{
	/**
	 * @return the URL of the server connection.
	 */
	public String getInstanceName()
	{

		// Returns whatever URL comms was built with; for the public constructor that is the URL
		// derived from the repository id.
		return comms.getUrlString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#setObjectManager
	 * (com.torlavex.festival.datamodel.impl.data.ObjectManager)
	 */

	public void setObjectManager(ObjectManager manager)
	{
		// The reference is stored as given and handed to nearly every builder call below, so it
		// must be set before the first load or update request.
		objectManager = manager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#setTypeSystemManager
	 * (com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser)
	 */

	public void setTypeSystemManager(TypeSystemAccesser manager)
	{
		// The same reference goes to each builder and also receives the kinds, attribute
		// definitions and attribute types created through this adapter.
		this.typeSystemManager = manager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#setConfigurationManager
	 * (com.torlavex.festival.datamodel.api.ConfigurationAccessor)
	 */

	public void setConfigurationManager(ConfigurationAccessor manager)
	{
		// Only initialiseOSLCConfiguration reads this manager; the field stays null until this
		// setter runs.
		this.configurationManager = manager;
	}

	/**
	 * Constructor.
	 * 
	 * @param repositoryId
	 *            - repository identifier from which the server URL is derived
	 * @param user
	 *            - user name
	 * @param password
	 *            - password
	 */
	public ErsServerInterface(String repositoryId, String user, String password)
	{
		// The server URL is derived from the repository id, while the id itself is kept for
		// building URNs in getUrn.
		String url = UrnUtils.getUrlFromRepository(repositoryId);
		comms = new ErsComms(url, user, password);
		this.repositoryId = repositoryId;

		// set up the various independent builders
		ersViewDefinitionBuilder = new ErsViewDefinitionBuilder();
		ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
		ersLockBuilder = new ErsLockBuilder();
		// Created before the builders below because each of them is constructed with this same
		// instance, so attribute definitions parsed by any builder go through one shared object.
		ersAttributeDefinitionBuilder = new ErsAttributeDefinitionBuilder();
		ersDatabaseBuilder = new ErsDatabaseBuilder(ersAttributeDefinitionBuilder);
		ersDatabaseConfigurationBuilder = new ErsDatabaseConfigurationBuilder(ersAttributeDefinitionBuilder);
		ersHierarchyObjectBuilder = new ErsHierarchyObjectBuilder(ersAttributeDefinitionBuilder);
		ersKindBuilder = new ErsKindBuilder(ersAttributeDefinitionBuilder);

		// The document builder reuses the attribute-definition, hierarchy-object and kind builders
		// rather than owning its own, so document replies update the same state as object and kind
		// replies.
		ersDocumentBuilder = new ErsDocumentBuilder(ersAttributeDefinitionBuilder, ersHierarchyObjectBuilder,
				ersKindBuilder);

		ersGuidHelper = new ErsGuidHelper();

		// Cache of UserRecord keyed by the requested user name, used by getUserRecord; 20 is only
		// the initial capacity and the map grows as needed.
		userRecordMap = new HashMap<String, UserRecord>(20);
	}

	/**
	 * Package-private constructor that builds the connection from a ServerContext instead of
	 * credentials; suspend returns that same type. It sets up the same builders as the public
	 * constructor, and the repository id is passed in because no URL is derived here.
	 */
	ErsServerInterface(ServerContext sContext, String repositoryId)
	{
		comms = new ErsComms(sContext);
		this.repositoryId = repositoryId;

		// set up the various independent builders
		ersViewDefinitionBuilder = new ErsViewDefinitionBuilder();
		ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
		ersLockBuilder = new ErsLockBuilder();
		ersAttributeDefinitionBuilder = new ErsAttributeDefinitionBuilder();
		ersDatabaseBuilder = new ErsDatabaseBuilder(ersAttributeDefinitionBuilder);
		ersDatabaseConfigurationBuilder = new ErsDatabaseConfigurationBuilder(ersAttributeDefinitionBuilder);
		ersHierarchyObjectBuilder = new ErsHierarchyObjectBuilder(ersAttributeDefinitionBuilder);
		ersKindBuilder = new ErsKindBuilder(ersAttributeDefinitionBuilder);

		ersDocumentBuilder = new ErsDocumentBuilder(ersAttributeDefinitionBuilder, ersHierarchyObjectBuilder,
				ersKindBuilder);

		ersGuidHelper = new ErsGuidHelper();

		userRecordMap = new HashMap<String, UserRecord>(20);

	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.datamodel.api.ServerInterface#getDatabaseRootNodes()
	 */
	public Guid getDatabaseRootNodes()
	{
		// Delegates directly; the root guid comes from comms without any XML walk in this class.
		return comms.getDatabaseRootNodes();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#setupHomeDatabase
	 * (com.torlavex.festival.datamodel.api.Database)
	 */

	public void setupHomeDatabase(Database database)
	{
		// Starts as null so the finally block closes the result only when the request itself
		// returned one; if comms throws there is nothing to close.
		ErsServerResult result = null;
		try
		{
            result = comms.getHomeDatabaseBaseInformation();
 			// Any status other than DATASET is treated as a protocol error; the AdapterException
 			// still passes through the finally block, so the result is closed before it
 			// propagates.
 			if (result.getStatus() == ErsServerResult.Status.DATASET)
            {
				// The builder fills the supplied database from the reply's children and registers
				// what it finds through the object and type-system managers.
				ersDatabaseBuilder.setupHomeDatabase(result.getChildIterator(), database, objectManager,
						typeSystemManager);
            }
            else
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#initialiseOSLCConfiguration()
     */
    public void initialiseOSLCConfiguration()
    {
        ErsServerResult result = null;
        try
        {
            result = comms.getOSLCConfiguration();
            if (result.getStatus() == ErsServerResult.Status.DATASET)
            {
                // The old configuration is cleared only after a DATASET reply arrived, so a failed
                // request leaves the previous configuration in place, and clearing before the
                // rebuild keeps stale entries from surviving it.
                configurationManager.clearOSLCConfiguration();
                ersDatabaseBuilder.
                initialiseOSLCConfiguration(result.getChildIterator(),
                                            configurationManager);
            }
            else
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getUserSettings()
     */
    public String getUserSettings()
    {
        ErsServerResult result = null;
        // Default when the reply holds no ATTACHMENT element, so a user with no stored settings
        // gets an empty string rather than null.
        String response = "";
        try
        {
            result = comms.getUserSettings();
            if (result.getStatus() == ErsServerResult.Status.DATASET)
            {
                XmlResultIterator ri = result.getChildIterator();
                while (ri.hasElement())
                {
                    // Each ATTACHMENT sibling overwrites response, so with several attachments the
                    // last one's VALUE wins; other elements are skipped.
                    if (Element.ATTACHMENT == Element.getElement(ri.getElementName()))
                    {
                        response = ri.getAttribute(ErsConstants.Attribute.VALUE);
                    }
                    ri.getNext();
                }
            }
            else
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
        return response;
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#setUserSettings(java.lang.String)
     */
    public void setUserSettings(String userSettings)
    {
        ErsServerResult result = null;
        try
        {
            result = comms.setUserSettings(userSettings);
            // Only the status is checked; nothing in the reply body is read back.
            if (result.getStatus() != ErsServerResult.Status.DATASET)
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
    }
    
    public void updateBaseInformation(Database database)
    {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#loadTree(com.torlavex
	 * .festival.datamodel.api.HierarchyObject, int)
	 */

	public void loadTree(HierarchyObject obj, int levels)
	{
		ErsServerResult result = null;
		try
		{
			// The levels count is forwarded unchanged; the set returned by updateObjects is
			// discarded, the point being the cache update for the objects under obj.
			result = comms.getDepthLimitedTree(obj.getGuid(), levels);

            if (result.getStatus() == ErsServerResult.Status.DATASET)
            {
                ersHierarchyObjectBuilder.updateObjects(result.getChildIterator(), objectManager, typeSystemManager);
            }
            else
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getObjects(java.util.Collection, boolean)
     */
    public IdentifiableObjectSet<HierarchyObject> getObjects(Collection<Guid> guids,
                                                             boolean basicInfo)
    {
        // default to returning all of the objects' available properties.
        return getObjects( guids, basicInfo, "" );
    }
    
    /**
     * propertyFilter is forwarded as is: the two-argument overload passes an empty string and
     * getTypes passes null.
     */
    public IdentifiableObjectSet<HierarchyObject> getObjects(Collection<Guid> guids,
                                                             boolean basicInfo,
                                                             String propertyFilter)
    {
        ErsServerResult result = null;
        IdentifiableObjectSet<HierarchyObject> fetched = null;
        try
        {
            // Synthesised link guids are swapped for their source guids before the request, so the
            // server is asked for those sources and the returned set holds them.
            guids = translateObjectGuids(guids);
            result = comms.getNodes( guids, basicInfo, propertyFilter );
            if (result.getStatus() == ErsServerResult.Status.DATASET)
            {
                // The builder merges each returned object into the cache and returns the set of
                // objects it touched, which becomes the result.
                fetched = ersHierarchyObjectBuilder.updateObjects(result.getChildIterator(), objectManager,
                        typeSystemManager);
            }
            else
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
        return fetched;
    }
    
    /**
     * Fetches the projects from the server.
     * 
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getProjects
     */
    public IdentifiableObjectSet<HierarchyObject> getProjects()
    {
        ErsServerResult result = null;
        IdentifiableObjectSet<HierarchyObject> fetched = null;
        try
        {
            // Same request pattern as getObjects, with no guid list or filter; the projects are
            // merged into the cache and the touched set is returned.
            result = comms.getProjects();
            if (result.getStatus() == ErsServerResult.Status.DATASET)
            {
                fetched = ersHierarchyObjectBuilder.updateObjects(result.getChildIterator(), objectManager,
                        typeSystemManager);
            }
            else
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
        return fetched;
    }

    /**
     * Returns the caller's own collection when nothing needs translating, so callers must not
     * count on a fresh copy. Otherwise it builds a GuidList of the same size where each
     * synthesised link guid is replaced by its source: [A, L, C] with L's source B becomes [A, B,
     * C]. Duplicates are kept, so if B was already present it is requested twice.
     */
    private Collection<Guid> translateObjectGuids(Collection<Guid> guids)
    {
        boolean needTranslation = false;
        // First pass only detects whether any translation is needed and stops at the first
        // synthesised link, so the common case allocates nothing.
        for (Guid guid : guids)
        {
            if ((guid instanceof ErsGuid) && ((ErsGuid) guid).isSynthesisedLink())
            {
                needTranslation = true;
                break;
            }
        }

        // If no translation is required, return the original list.
        //
        if (!needTranslation)
            return guids;
        
        GuidList translated = new GuidList(guids.size());
        for (Guid guid : guids)
        {
            if ((guid instanceof ErsGuid) && ((ErsGuid) guid).isSynthesisedLink())
                guid = ((ErsGuid) guid).getSynthesisedLinkSource();
            translated.add(guid);
        }
        return translated;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torlavex.festival.datamodel.api.ServerInterface#loadModule(com.torlavex
     * .festival.generalservices.identity.Guid)
     */
    
    public void loadModule(Guid guid)
    {
        ErsServerResult result = null;
        
        try {
        // Module contents come back as a document and are merged by the document builder rather
        // than the hierarchy-object builder.
        result = comms.loadModule(guid);
        if (result.getStatus() == ErsServerResult.Status.DATASET)
        {
            ersDocumentBuilder.updateObject(result.getChildIterator(), objectManager, 
                                            typeSystemManager);
        }
        else
        {
            throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
        }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torlavex.festival.datamodel.api.ServerInterface#getViewContent(com.
     * torlavex.festival.generalservices.identity.Guid,
     * com.torlavex.festival.generalservices.identity.Guid, java.lang.String, boolean)
     */
    
    public ViewContent getViewContent(Guid docGuid, Guid viewGuid, String filterXml, 
                                      boolean showDeletions)
    {
        // Builds a ViewContent from the reply: the first element's attributes give the counts, and
        // its children are read as objects in view order, each attached to the most recent heading
        // seen so far.
        ErsServerResult result = null;
        XmlResultIterator ri = null;
        
        ViewContentImpl viewContentObj = new ViewContentImpl();
        
        try
        {
            // standard views must be cleared.
            if (ErsGuidHelper.isViewAStandardView(viewGuid))
            {
                // The request then carries no view guid; any other view guid is sent as given.
                viewGuid = null;
            }
            
            result = comms.getViewContent(docGuid, viewGuid, filterXml, showDeletions);
            if (result.getStatus() != ErsServerResult.Status.DATASET)
            {
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
            }
            
            ViewContentElementImpl currentHeading = null;
            ri = result.getChildIterator();
            // The counts are read only when the first child is a VIEW element, and the for loop
            // below is the sole body of that if. Integer.parseInt throws NumberFormatException on
            // a non-numeric count.
            if (ri.hasElement())
            {
                if (Element.getElement(ri.getElementName()) == ErsConstants.Element.VIEW)
                    
                for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri)) {
                    switch (attr.getAttribute())
                    {
                        case REQUIREMENT_COUNT:
                        {
                            viewContentObj.setRequirementCount(Integer.parseInt(attr.getValue()));
                            break;
                        }
                        case TABLE_COUNT:
                        {
                            viewContentObj.setTableCount(Integer.parseInt(attr.getValue()));
                            break;
                        }
                        case ROW_COUNT:
                        {
                            viewContentObj.setRowCount(Integer.parseInt(attr.getValue()));
                            break;
                        }
                        case CELL_COUNT:
                        {
                            viewContentObj.setCellCount(Integer.parseInt(attr.getValue()));
                            break;
                        }
                    }
                }
            }
            
            // Steps into the children of the first element whether or not it was a VIEW; these
            // children are the per-object entries.
            ri = ri.getChildIterator();
            // Both flags live outside the loop and carry from one object to the next: inTable
            // stays true from the first cell until an object with IS_TABLE_END true. Only the
            // first cell after that gets the table-start flag, and isCell changes only when an
            // object carries an IS_CELL attribute.
            boolean isCell = false;
            boolean inTable = false;
            
            while (ri.hasElement())
            {
                // Only OBJECT entries are handled; any other element is passed over by the getNext
                // below.
                switch (Element.getElement(ri.getElementName()))
                {
                    case OBJECT:
                        ViewContentElementImpl obj = new ViewContentElementImpl();
                        obj.setModuleGuid(docGuid);
                        // Defaults used when an attribute is absent: empty paragraph number and
                        // permissions, and a null text, which marks the object as not a heading.
                        String absNo = "";
                        String text = null;
                        String paraNum = "";
                        String permissions = "";
                        String uri = "";
                        
                        for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri)) {
                            switch (attr.getAttribute())
                            {
                                case ABSOLUTE_NUMBER:
                                {
                                    absNo = attr.getValue();
                                    obj.setAbsNo(Integer.parseInt(absNo));
                                    break;
                                }
                                case TEXT:
                                {
                                    text = attr.getValue();
                                    break;
                                }
                                case PARAGRAPH_NUMBER:
                                {
                                    // Because of the fall-through, when both PARAGRAPH_NUMBER and
                                    // URI appear, whichever comes later in the attribute list
                                    // decides the stored uri.
                                    paraNum = attr.getValue();
                                    // fall through: the value is also stored as the uri
                                }
                                case URI:
                                {
                                    obj.setUri(attr.getValue());
                                    break;
                                }
                                case USER_PERMISSIONS:
                                {
                                    permissions = attr.getValue();
                                    break;
                                }
                                case IS_CELL:
                                {
                                    isCell = Boolean.parseBoolean(attr.getValue());
                                    obj.setIsCell(isCell);
                                    // simulate the start of table cell.
                                    if (isCell && !inTable)
                                    {
                                        inTable = true;
                                        obj.setIsTableStart(true);
                                    }
                                    break;
                                }
                                case IS_TABLE_END:
                                {
                                    boolean tableEnd = Boolean.parseBoolean(attr.getValue());
                                    obj.setIsTableEnd(tableEnd);
                                    // Only a true end flag closes the table; a false value leaves
                                    // inTable unchanged.
                                    if (tableEnd)
                                        inTable = false;
                                    break;
                                }
                                case IS_ROW_END:
                                {
                                    obj.setIsRowEnd(Boolean.parseBoolean(attr.getValue()));
                                    break;
                                }
                                case TABLE_ATTR_DISPLAY:
                                {
                                    obj.setTableAttrDisplay(attr.getValue());
                                    break;
                                }
                                case TABLE_ATTR_GUID:
                                {
                                    obj.setTableAttrGuid(attr.getGuid());
                                    break;
                                }
                            }
                        }
                        // The element is added under currentHeading before its paragraph number is
                        // set below; for objects before the first heading currentHeading is still
                        // null.
                        viewContentObj.add(obj, currentHeading);
                        
                        if (isCell)
                        {
                            // drop the trailing cell part of the paragraph number
                            StringTokenizer stringTokenizer = new StringTokenizer(paraNum, ".", true);
                            int numTokens = stringTokenizer.countTokens();
                            int paraLength = numTokens - 4;
                            StringBuilder stringBuilder = new StringBuilder();
                            for (int i = 0; i < paraLength && stringTokenizer.hasMoreTokens(); i++)
                                stringBuilder.append(stringTokenizer.nextToken());
                            paraNum = stringBuilder.toString();
                            obj.setParaNum(paraNum);
                        }
                        else
                        {
                            obj.setParaNum(paraNum);
                        }
                        
                        // Any present TEXT attribute, even an empty one, makes this object the
                        // heading that following objects are added under. Its text, paragraph
                        // number and permissions parsed from the permission string are recorded
                        // with it.
                        if (text != null)
                        {
                            currentHeading = obj;
                            viewContentObj.setHeadingInfo(obj.getGuid(), text, paraNum, 
                                                          ErsUserPermissions.computePermissions(permissions));
                        }
                    break;
                }
                
                ri.getNext();
            }
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }

        result.close();
        
        return viewContentObj;
        
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.torlavex.festival.datamodel.api.ServerInterface#lockObject(com.torlavex
     * .festival.datamodel.api.HierarchyObject,
     * com.torlavex.festival.generalservices.identity.Guid,
     * com.torlavex.festival.datamodel.api.LockInfo.LockType)
     */
    
    public GuidList lockObject(HierarchyObject 	obj, 
    						   Guid 			attributeDefinition, 
    						   LockInfo.LockType 		lockAcquired)
    {
        // Default return value, which is also what a NONE request gets back without any server
        // call.
        GuidList inheritors = GuidList.EMPTY_LIST;
        
        // if the lock requested was none, then nothing can be done.
        if (lockAcquired == LockInfo.LockType.NONE)
        {
            return inheritors;
        }
        
        ErsServerResult result = null;
        try
        {
            // Only the object guid and attribute definition are sent, so every lock type other
            // than NONE produces the same request. The reply is read from its root iterator, not
            // its children, and the lock builder returns the guids listed as inheriting the lock.
            result = comms.requestLock(obj.getGuid(), attributeDefinition);
            
            inheritors = ersLockBuilder.updateLock(result.getIterator(), 
            									   objectManager, 
            									   typeSystemManager);
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
        }
        
        return inheritors;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torlavex.festival.datamodel.api.ServerInterface#unlockObject(com
     * .torlavex.festival.datamodel.api.HierarchyObject)
     */
    
    public void unlockObject(HierarchyObject obj)
    {
        // Single-object form; the set of unlocked objects is discarded and any failure is rethrown
        // as in unlockObjects.
        unlockObjects(Collections.singletonList(obj));
    }
    
	public Collection<HierarchyObject> unlockObjects(Collection<HierarchyObject> objects) 
	{
		// Releases each object whose mandatory lock release is pending and skips the rest without
		// contacting the server. A failure on one object does not stop the loop: the first
		// exception is kept, later ones are dropped, and the kept one is thrown after all objects
		// were tried, so the set of unlocked objects is not returned in that case.
		IdentifiableObjectSet<HierarchyObject> unlockedObjects = new IdentifiableObjectSet<HierarchyObject>();
		UncheckedException e = null;
		
		for (HierarchyObject obj : objects) {
			// First check that releasing the lock is required.
			if (obj.isMandatoryLockReleasePending()) {
				ErsServerResult result = null;
				try {
					// The lock id is sent as text; a null lock id raises a NullPointerException
					// here, which the generic catch wraps like any other failure.
					result = comms.releaseLock(obj.getGuid(), null, obj.getLockId().toString());
					ersLockBuilder.updateLock(result.getIterator(), objectManager, typeSystemManager);
					unlockedObjects.add(obj);
				}
				catch (UncheckedException e1) {
					if (null == e) {
						e = e1;
					}
				}
				catch (Exception e1) {
					// Failures that are not UncheckedException are wrapped in an InternalException
					// with reason UNEXPECTED_EXCEPTION, so the single rethrow after the loop stays
					// unchecked.
					if (null == e) {
						e = new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e1);
					}
				}
				finally {
					if (result != null) {
						result.close();
					}
				}
			}
		}
		
		if (e != null) {
			throw e;
		}
		
		return unlockedObjects;
	}

	public Signature signBaseline(Guid baselineId,
								  String signatory,
								  String password,
								  String label,
								  String comments)
	{
	    // The request runs outside the try, so if comms throws there is no result to close.
	    ErsServerResult result = comms.signBaseline(baselineId, signatory, password, label, comments);
	    try
	    {

	    XmlResultIterator ri = result.getChildIterator();
	    
	    // Only the first child is examined: a SIGNATURE element yields a Signature built from its
	    // five attributes as text, and any other element yields null.
	    switch (Element.getElement(ri.getElementName()))
		{
			case SIGNATURE:
			String resultSignatory	= ri.getAttribute(ErsConstants.Attribute.SIGNATORY);
			String resultSignedOn	= ri.getAttribute(ErsConstants.Attribute.SIGNEDON);
			String resultLabel		= ri.getAttribute(ErsConstants.Attribute.LABEL);
			String resultDetails	= ri.getAttribute(ErsConstants.Attribute.DETAILS);
			String resultComments 	= ri.getAttribute(ErsConstants.Attribute.COMMENTS);
			
			Signature newSignature = new SignatureImpl(resultSignatory, resultSignedOn, 
													   resultLabel, resultDetails,
													   resultComments);
			return newSignature;
					
		}
	    
		return null;
	    }
	    finally
	    {
	        result.close();
	    }

	}
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlavex.festival.datamodel.api.ServerInterface#createObject(com.
	 * torlavex.festival.datamodel.impl.operations.Operation)
	 */
	public void createObject(Operation operation)
	{
		// Creates the object on the server relative to the operation's parent, fills the
		// operation's primary object from the reply, then adds target view elements to the
		// operation. One is a reference element for the placement target, added only when the view
		// is non-empty, and one is for the new object, whose level offset is relative to that
		// reference. The object is introduced to the manager only after these are computed.
		LogSystem.debug(getClass(), "createObject");
		
		ErsServerResult result = null;
		
		try
		{
			// Guards the cast below: any non-CREATE operation is rejected as an invariant
			// violation before anything is sent.
			if (operation.getType() != Operation.OperationType.CREATE)
			{
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "non create operation sent to createObjects");
			}
		
			CreateObjectOperationRelativePlacement createObjectRelativelyOperation = (CreateObjectOperationRelativePlacement) operation;
			HierarchyObject targetObject = createObjectRelativelyOperation.getParent();
			RelativePlacement relativePlacement = createObjectRelativelyOperation.getRelativePlacement();
			int fundamentalOffset = 0;
			// The new object's container is taken to be a Document; the cast fails for any other
			// container type.
			Document document = (Document) createObjectRelativelyOperation.getPrimaryObject().getContainer();
			
			// get the GUID of the first object in view, this will be used later.
			Guid firstGuidInView = document.getViewStart(createObjectRelativelyOperation.getViewGuid());
	
			// The server is given only the parent guid and the placement; the view guid is used
			// solely for the local view arithmetic below.
			result = comms.createObject(createObjectRelativelyOperation.getParent().getGuid(), relativePlacement);
			
			HierarchyObject hierarchyObject = createObjectRelativelyOperation.getPrimaryObject();
			
			// Fills the operation's own primary object from the reply, so the elements built later
			// carry its server-assigned absolute number and permissions.
			ersHierarchyObjectBuilder.updateObject(result.getChildIterator(), hierarchyObject,
					objectManager, typeSystemManager);

			// True only when the view is non-empty and the target is its first object; it selects
			// index 0 below and, for BEFORE placement, triggers the rotation at the end.
			boolean isFirstInView = (null != firstGuidInView) && firstGuidInView.equals(targetObject.getGuid());
			
			// if the view is empty then there is no content to to compare.
			if (null != firstGuidInView)
			{
				// Takes a small fragment of the cached view around the target object; each
				// placement branch picks its reference element from it.
				Document.ViewFragment viewFragment = 
					document.getViewFragment(createObjectRelativelyOperation.getViewGuid(), 
							 				targetObject.getGuid(), 
							 				1, 2);
				ViewContentElementImpl targetViewContentElement = new ViewContentElementImpl();
				// Index of the fragment's last element, or 0 for an empty fragment.
				int lastIndex = (viewFragment.viewContentElements.size() > 0) ? 
								 viewFragment.viewContentElements.size()-1 :
								 viewFragment.viewContentElements.size();
				if (RelativePlacement.BEFORE == relativePlacement)
				{
					ViewContentElement predecessorElement = viewFragment.viewContentElements.get(0);
					int targetIndex = (isFirstInView) ? 0 : lastIndex;
					
					// The predecessor fills getBeforeTargetLevel's targetElement parameter, whose
					// fields are copied, and the element at targetIndex fills
					// targetPredecessorElement. The offset is therefore the target's level minus
					// the predecessor's: with predecessor level 2 and target level 3 it is 1.
					targetViewContentElement = getBeforeTargetLevel(document, 
																	createObjectRelativelyOperation.getViewGuid(), 
																	predecessorElement, 
																	viewFragment.viewContentElements.get(targetIndex));
					// With more than two elements the offset is recomputed the same way and the
					// cached element just before targetIndex replaces the copy, so the
					// setLevelOffset(0) below changes that cached element itself.
					if (viewFragment.viewContentElements.size() > 2)
					{
						fundamentalOffset = 
							viewFragment.viewContentElements.get(targetIndex).getLevel() - 
							predecessorElement.getLevel();
						targetViewContentElement = (ViewContentElementImpl) viewFragment.viewContentElements.get(targetIndex-1);
					}
					else
					{
						// Otherwise the copy's offset is used, with null treated as 0.
						fundamentalOffset = (targetViewContentElement.getLevelOffset() == null) 
											? 0 
											: targetViewContentElement.getLevelOffset();
					}
					
					// we will be moving objects further down the child list.
					fundamentalOffset--;
					// The reference is pinned at offset 0 and the new element gets
					// fundamentalOffset + 1 relative to it. In the levels 2 and 3 example, 1
					// becomes 0 after the decrement, and the new object's element gets offset 1.
					targetViewContentElement.setLevelOffset(0);
				}
				else if (RelativePlacement.AFTER == relativePlacement)
				{
					// The reference comes from the fragment, then makeTargetLevelElement may
					// replace it with an element built from the target's last descendant. With no
					// descendants its offset is 0, the decrement makes it -1, and the new element
					// gets offset 0, level with the reference.
					int targetIndex = (isFirstInView) ? 0 : lastIndex;
					targetViewContentElement = 
						(ViewContentElementImpl) viewFragment.viewContentElements.get(targetIndex);
					targetViewContentElement = 
						(ViewContentElementImpl) makeTargetLevelElement(document, 
								hierarchyObject, 
								targetViewContentElement, 
								createObjectRelativelyOperation.getViewGuid());
					fundamentalOffset = (targetViewContentElement.getLevelOffset() == null) ? 0 : targetViewContentElement.getLevelOffset();
						
					// we will be moving objects further down the child list.
					fundamentalOffset--;
					targetViewContentElement.setLevelOffset(0);
				}
				else
				{
					// we will be moving children objects further down the child list.
					// TODO should we be increasing the levels here?
					// ensure this offset is zeroed.
					fundamentalOffset = 0;
					// For any other placement the reference is a fresh element filled from the
					// target object itself; with fundamentalOffset 0 the new element gets offset
					// 1, one level below the target.
					targetViewContentElement = makeTargetElement(targetObject, targetViewContentElement);
					targetViewContentElement.setLevelOffset(0);
				}
				
				// The reference element goes in first and the new object's element second; the
				// rotation at the end reverses this order when needed.
				createObjectRelativelyOperation.addTargetViewElement(targetViewContentElement);
			}
				
			int absNo = hierarchyObject.getAbsoluteNumber();
			UserPermissions userPermissions = hierarchyObject.getUserPermissions();
			
			// Element for the new object: empty header text and offset fundamentalOffset + 1. It
			// is added even when the view was empty, in which case fundamentalOffset is still 0
			// and the offset is 1.
			ViewContentElementImpl viewContentElement = new ViewContentElementImpl();
			viewContentElement.setModuleGuid(hierarchyObject.getContainer().getGuid());
			viewContentElement.setAbsNo(absNo);
			viewContentElement.setPermissions(userPermissions);
			viewContentElement.setLevelOffset(fundamentalOffset + 1);
			viewContentElement.setHeaderText("");
			
			createObjectRelativelyOperation.addTargetViewElement(viewContentElement);
	
			Kind.KindType type = hierarchyObject.getKind().getBaseType();
	
			// The object is registered under its kind's base type only after the server reply and
			// the view arithmetic succeeded, so a failure above leaves the manager without it.
			objectManager.introduce(hierarchyObject, type);
			
			// when creating before the first object in the view, cycle the
			// first target element round to the end.
			if (RelativePlacement.BEFORE == relativePlacement)
			{
				List<ViewContentElement> targetElements = createObjectRelativelyOperation.getTargetViewElements();
				// With BEFORE placement at the top of the view, the list [reference, new] becomes
				// [new, reference] by moving the first element to the end; a one-element list is
				// left alone.
				if (targetElements.size() > 1 && isFirstInView)
				{
					ViewContentElement targetElement2 = targetElements.remove(0);
					targetElements.add(targetElement2);
				}
			}
		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
		}

	}

	// take the heading information for the view content for this object and return it as part of a 
	// viewcontent element object.
	private ViewContentElementImpl makeTargetElement(
			HierarchyObject targetObject, ViewContentElementImpl targetViewContentElement)
	{
		// Fills the given element from the target object with offset 0; the "Object Heading" and
		// "Object Text" attribute definitions are looked up by name on the object's kind.
		targetViewContentElement.setModuleGuid(targetObject.getContainer().getGuid());
		targetViewContentElement.setAbsNo(targetObject.getAbsoluteNumber());
		targetViewContentElement.setPermissions(targetObject.getUserPermissions());
		targetViewContentElement.setLevelOffset(0);
		AttributeDefinition objectHeadingAttributeDefinition = 
			targetObject.getKind().getAttributeDefinition("Object Heading");
		AttributeDefinition objectTextAttributeDefinition = 
			targetObject.getKind().getAttributeDefinition("Object Text");
		String headingValue = targetObject.getAttribute(objectHeadingAttributeDefinition);
		String textValue = targetObject.getAttribute(objectTextAttributeDefinition);
		
		// Header text is set when the heading is non-empty, and a null heading counts as
		// non-empty, or when heading and text are both empty. A heading of "" with text "abc"
		// leaves the header unset.
		if (!"".equals(headingValue) || 
			("".equals(headingValue) && "".equals(textValue)))
		{
			targetViewContentElement.setHeaderText(headingValue);
		}

		return targetViewContentElement;
	}

	/**
	 * new level algorithm
	 * new level = targetlevel - ( children(targetlevel) - new level))
	 * 
	 * @param document 
	 * @param hierarchyObject 
	 * @param targetViewContentElement 
	 * @param viewGuid 
	 * @return
	 */
	private ViewContentElement makeTargetLevelElement(Document document,
			HierarchyObject hierarchyObject,
			ViewContentElementImpl targetViewContentElement, 
			Guid viewGuid)
	{
		// find out which descendants the target has in the view.
		List<ViewContentElement> descendants = document.getDescendants(viewGuid, targetViewContentElement.getGuid());
		// The target's level is the base from which each descendant's offset is measured.
		Integer targetLevel = targetViewContentElement.getLevel();
		
		// if there are no descendants then the target element is used as is.
		if (0 == descendants.size())
		{
			// With no descendants the reference element itself is returned with offset 0.
			targetViewContentElement.setLevelOffset(0);
		}
		else
		{
			// Each descendant other than the new object replaces the return value, so only the
			// last one in the list counts. Example: target level 2 with descendants at levels 3,
			// 4, 3 gives an element copied from the final level-3 descendant with offset 2 - 3 =
			// -1. createObject then decrements that to -2 and gives the new element -1.
			for (ViewContentElement descendantElement : descendants)
			{
				// The new object may already appear among the target's descendants in the cached
				// view, and it must not serve as its own reference.
				if (!descendantElement.getGuid().equals(hierarchyObject.getGuid()))
				{
					int descendantLevelOffset  = targetLevel - descendantElement.getLevel();
					
					int offset = descendantLevelOffset;
					// replace the return value with an element built from this descendant.
					targetViewContentElement = new ViewContentElementImpl();
					targetViewContentElement.setModuleGuid(hierarchyObject.getContainer().getGuid());
					targetViewContentElement.setAbsNo(descendantElement.getAbsNo());
					targetViewContentElement.setPermissions(descendantElement.getPermissions());
					targetViewContentElement.setHeaderText(descendantElement.getHeaderText());
					targetViewContentElement.setIsCell(descendantElement.isCell());
					targetViewContentElement.setIsRowEnd(descendantElement.isRowEnd());
					targetViewContentElement.setIsTableEnd(descendantElement.isTableEnd());
					targetViewContentElement.setTableAttrDisplay(descendantElement.getTableAttrDisplay());
					targetViewContentElement.setTableAttrGuid(descendantElement.getTableAttrGuid());
					targetViewContentElement.setLevelOffset(offset);
	
				}
			}
		}
		
		return targetViewContentElement;
	}

	private ViewContentElementImpl getBeforeTargetLevel(Document document,
			Guid viewGuid, ViewContentElement targetElement, ViewContentElement targetPredecessorElement)
	{
		// Returns a new element copying every display field of targetElement, with the module guid
		// taken from the document. Its offset is targetPredecessorElement's level minus
		// targetElement's, and the callers pass their fragment predecessor as targetElement:
		// levels 2 and 3 give offset 1.
		ViewContentElementImpl targetViewContentElement = new ViewContentElementImpl();
		targetViewContentElement.setModuleGuid(document.getGuid());
		targetViewContentElement.setAbsNo(targetElement.getAbsNo());
		targetViewContentElement.setPermissions(targetElement.getPermissions());
		targetViewContentElement.setHeaderText(targetElement.getHeaderText());
		targetViewContentElement.setIsCell(targetElement.isCell());
		targetViewContentElement.setIsRowEnd(targetElement.isRowEnd());
		targetViewContentElement.setIsTableEnd(targetElement.isTableEnd());
		targetViewContentElement.setTableAttrDisplay(targetElement.getTableAttrDisplay());
		targetViewContentElement.setTableAttrGuid(targetElement.getTableAttrGuid());
		int fundamentalOffset = targetPredecessorElement.getLevel() - targetElement.getLevel();
		targetViewContentElement.setLevelOffset(fundamentalOffset);
				
		return targetViewContentElement;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlavex.festival.datamodel.api.ServerInterface#modifyTree(com.
	 * torlavex.festival.datamodel.impl.operations.Operation)
	 */

	public void modifyTree(Operation operation)
	{
		// Sends a move, copy, soft-delete or undelete request, then reads the reply: an optional
		// DESCENDANTS element followed by the affected objects, which are merged into the cache.
		// Moves and copies add target view elements with level offsets to the operation, and
		// deletions and moves add source view elements. Runtime exceptions are recorded on the
		// operation before being rethrown.
		LogSystem.debug(getClass(), "modifyTree");
		// Only TREE-scope operations are accepted; anything else is an invariant violation.
		if (operation.getType().getScope() != Operation.OperationType.Scope.TREE)
		{
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "non value changes to modifyTree."
					);
		}
		
		// Rolled-up operations are refused before any request, so nothing reaches the server for a
		// combined operation.
		if (operation.getRollupOperations().size() > 0)
		{
			throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "multiple attribute values modification in single operation"
					);
		}

		ErsServerResult result = null;
		XmlResultIterator xmlIterator = null;
		
		try
		{
			// The request is picked by the operation's class; an operation of none of these three
			// classes leaves result null and nothing further happens.
			if (operation instanceof MoveObjectOperationRelativePlacement)
			{
				MoveObjectOperationRelativePlacement moveObjectOperationRelativePlacement = 
					(MoveObjectOperationRelativePlacement) operation;
				
				result = comms.moveObject(
					moveObjectOperationRelativePlacement.getPrimaryObject().getGuid(),
					moveObjectOperationRelativePlacement.getToParent().getGuid(),
					moveObjectOperationRelativePlacement.getRelativePlacement());
			}
			else if (operation instanceof CopyObjectOperationRelativePlacement)
            {  
			    CopyObjectOperationRelativePlacement copyObjectOperationRelativePlacement = 
			        (CopyObjectOperationRelativePlacement) operation;
                
			    result = comms.copyObject(
			    		copyObjectOperationRelativePlacement.getPrimaryObject().getGuid(),
			    		copyObjectOperationRelativePlacement.getToParent().getGuid(), 
			    		copyObjectOperationRelativePlacement.isIncludeDescendants(),
			    		copyObjectOperationRelativePlacement.getRelativePlacement());
            }
            else if (operation instanceof DeleteOperation)
            {
                DeleteOperation deleteOperation = (DeleteOperation) operation;
                
                // Deletion requests are allowed only for object guids; anything else is refused as
                // not implemented before a request is sent.
                if (!ersGuidHelper.isGuidAnObject(deleteOperation.getPrimaryObject().getGuid()))
                {
                    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "Soft deletion is only supported on objects."
    						);
                }
                
                Operation.OperationType operationType = deleteOperation.getType();
                // Only SOFT_DELETE and UNDELETE send a request; any other delete type leaves
                // result null, so the reply processing below is skipped.
                switch (operationType)
                {
                    case SOFT_DELETE:
                        result = comms.deleteObject(deleteOperation.getPrimaryObject().getGuid(), false);
                        break;
                        
                    case UNDELETE:
                        result = comms.undeleteObject(deleteOperation.getPrimaryObject().getGuid());
                        break;
                    
                    default:
                        break;
                }
            }
			
			// Everything below runs only when a request was actually sent.
			if (null != result)
            {
                // Every operation that reached a request is cast here, so the three operation
                // classes above must extend AbstractTreeOperation.
                AbstractTreeOperation abstractTreeOperation = (AbstractTreeOperation) operation;
            	
                xmlIterator = result.getChildIterator();
            	
            	// The DESCENDANTS element is optional; when present it comes first and is consumed
            	// before the object loop.
            	if (Element.DESCENDANTS.getXmlTag().equals(xmlIterator.getElementName()))
				{
					Operation.OperationType operationType = abstractTreeOperation.getType();
					// Fixed at -1 in this path, so each descendant below gets offset level + 1; a
					// descendant at level 2 gets 3.
					int targetLevel = -1;
					
					switch (operationType)
					{
					case SOFT_DELETE:
					case UNDELETE:
						// The delete case is straigtforwards.
						//
						HierarchyObject targetObject = abstractTreeOperation.getPrimaryObject();
						Document document = (Document) targetObject.getContainer();
						List<ViewContentElement> viewContentElements = 
							document.getDescendants(abstractTreeOperation.getViewGuid(), 
													abstractTreeOperation.getPrimaryObject().getGuid());

						// the target element is referenced at the top level.
						ViewContentElementImpl targetViewContentElement = new ViewContentElementImpl();
						targetViewContentElement.setModuleGuid(targetObject.getContainer().getGuid());
						targetViewContentElement.setAbsNo(targetObject.getAbsoluteNumber());
						targetViewContentElement.setPermissions(targetObject.getUserPermissions());
						targetViewContentElement.setLevelOffset(0);
						((AbstractTreeOperation) operation).addSourceViewElement(targetViewContentElement);
						
						// A null descendant list adds only the top-level element.
						if (null != viewContentElements)
						{
							// update the level information with the new information.
							for (ViewContentElement viewContentElement : viewContentElements)
							{
								int levelOffset = viewContentElement.getLevel() - targetLevel;
								// The offset is written on the element objects returned by
								// getDescendants themselves, which are then added as source
								// elements.
								viewContentElement.setLevelOffset(levelOffset);
								((AbstractTreeOperation) operation).addSourceViewElement(viewContentElement);
							}
						}
						
						break;
						
					default:
						break;
					}

					// step over the children of the descendants element.
					//
					XmlResultIterator ri = xmlIterator.getChildIterator();
					while (ri.hasElement())
					{
						switch (Element.getElement(ri.getElementName()))
						{
							default:
								break;
						}
						
						ri.getNext();
					}

					// Moves past the DESCENDANTS element so the loop below starts at its next
					// sibling.
					xmlIterator.getNext();
				}

				// Null until the first object fixes the placement target, so the target reference
				// is computed once per request.
				HierarchyObject targetElement2 = null;
				AttributeDefinition objectHeadingAttributeDefinition = null;
				AttributeDefinition objectTextAttributeDefinition = null;
				Document document2 = (Document) abstractTreeOperation.getPrimaryObject().getContainer();
				
				// Set by the BEFORE and AFTER branches and read at the end to decide the rotation.
				boolean isFirstInView = false;
				// Running offset for objects whose parent has not been seen yet; it is seeded with
				// the placement's adjusted fundamentalOffset.
				Integer currentOffset = 0;
				
				while (xmlIterator.hasElement()) 
				{
					switch (Element.getElement(xmlIterator.getElementName())) 
					{
						case OBJECT:
						{
							// Because the objects are nested we need to track the level
							// offset of each parent.
							Map<Guid, Integer> levelMap = new HashMap<Guid, Integer>();
							
							// The inner loop consumes every remaining sibling, so one OBJECT case
							// handles all returned objects; the level map lives only for that
							// pass.
							while (xmlIterator.hasElement()) 
							{
								Element theElement = Element.getElement(xmlIterator.getElementName());
								
								// did we parse object or typed document?
								if (theElement.isObjectTag()) 
								{
									// A fresh element is handed to the builder with the iterator;
									// if the object is kept as a target element, its guid,
									// permissions, offset and header are filled below.
									ViewContentElementImpl viewContentElement = new ViewContentElementImpl();
								
									HierarchyObject hierarchyObject = ersHierarchyObjectBuilder
											.updateObject(xmlIterator, objectManager, typeSystemManager, viewContentElement);
									// Looked up on each object's own kind, since returned objects
									// may be of different kinds.
									objectHeadingAttributeDefinition = 
										hierarchyObject.getKind().getAttributeDefinition("Object Heading");
									objectTextAttributeDefinition = 
										hierarchyObject.getKind().getAttributeDefinition("Object Text");

									// For deletions the objects are only merged into the cache;
									// their view elements were already built in the DESCENDANTS
									// pass.
									if (operation instanceof CopyObjectOperationRelativePlacement || operation instanceof MoveObjectOperationRelativePlacement) 
									{
										// has the targetObject been set yet?
										// TODO is this the minimal case?
										RelativePlacement relativePlacement = 
											(operation instanceof MoveObjectOperationRelativePlacement) ?
											((MoveObjectOperationRelativePlacement)operation).getRelativePlacement() :
											((CopyObjectOperationRelativePlacement)operation).getRelativePlacement();
										// The placement reference is worked out from the first
										// returned object only.
										if (null == targetElement2)
										{
											ViewContentElementImpl targetViewContentElement = new ViewContentElementImpl();
											int fundamentalOffset = 0;
											
											// get the object before the target object.
											if (RelativePlacement.BEFORE == relativePlacement)
											{
												// if it is the first object then we will need to use the view fragment of a different object
												//
												Document.ViewFragment viewFragment = 
													document2.getViewFragment(abstractTreeOperation.getViewGuid(), 
																 			  abstractTreeOperation.getToParent().getGuid(), 
																 			  1, 2);
												
												boolean isTargetPrimaryObject = false;
												
												// When the fragment starts with the object being
												// moved or copied, a different fragment is requested
												// with arguments 2 and 3, and isTargetPrimaryObject
												// forces the two-element path below.
												if (viewFragment.viewContentElements.get(0).getGuid().equals(hierarchyObject.getGuid()))
												{
													viewFragment = 
														document2.getViewFragment(abstractTreeOperation.getViewGuid(), 
																				  abstractTreeOperation.getToParent().getGuid(), 
																				  2, 3);
													isTargetPrimaryObject = true;
												}

												int lastIndex = (viewFragment.viewContentElements.size() > 0) ? 
																 viewFragment.viewContentElements.size()-1 :
																 viewFragment.viewContentElements.size();
												// Unlike createObject, first-in-view comes from the
												// fragment's own flag rather than a guid comparison.
												isFirstInView = viewFragment.includesFirstObjectInView;
												int targetIndex = (isFirstInView) ? 0 : lastIndex;
												
												ViewContentElement predecessorElement = viewFragment.viewContentElements.get(0);
												targetElement2 = abstractTreeOperation.getToParent();
												targetViewContentElement = 
													getBeforeTargetLevel(document2, 
																		abstractTreeOperation.getViewGuid(), 
																		predecessorElement, 
																		viewFragment.viewContentElements.get(targetIndex));
												
												// Same arithmetic as the BEFORE branch of
												// createObject: with predecessor level 2 and target
												// level 3 the offset is 1, decremented to 0, and
												// currentOffset starts at 0.
												if (viewFragment.viewContentElements.size() > 2 && 
													!isTargetPrimaryObject)
												{
													fundamentalOffset = 
														viewFragment.viewContentElements.get(targetIndex).getLevel() - 
														predecessorElement.getLevel();
													targetViewContentElement = (ViewContentElementImpl) viewFragment.viewContentElements.get(targetIndex-1);
												}
												else
												{
													fundamentalOffset = (targetViewContentElement.getLevelOffset() == null) 
																		? 0 
																		: targetViewContentElement.getLevelOffset();
												}
												
												// we will be moving objects further down the child list.
												fundamentalOffset--;
												targetViewContentElement.setLevelOffset(0);
												// Seeds the running offset so the first object whose
												// parent is unseen gets fundamentalOffset + 1.
												currentOffset = fundamentalOffset;
												
												((AbstractTreeOperation) operation).
												addTargetViewElement(targetViewContentElement);
											}
											else if (RelativePlacement.AFTER == relativePlacement)
											{
												Document.ViewFragment viewFragment = 
													document2.getViewFragment(abstractTreeOperation.getViewGuid(), 
																 			  abstractTreeOperation.getToParent().getGuid(), 
																 			  1, 2);

												int lastIndex = (viewFragment.viewContentElements.size() > 0) ? 
																 viewFragment.viewContentElements.size()-1 :
																 viewFragment.viewContentElements.size();
												targetElement2 = abstractTreeOperation.getToParent();
												isFirstInView = viewFragment.includesFirstObjectInView;
												int targetIndex = (isFirstInView) ? 0 : lastIndex;
												targetViewContentElement = 
													(ViewContentElementImpl) viewFragment.viewContentElements.get(targetIndex);
												// Mirrors the AFTER branch of createObject; the
												// reference may be replaced by an element built from
												// the last descendant of toParent other than the
												// first returned object.
												targetViewContentElement = 
													(ViewContentElementImpl) makeTargetLevelElement(document2, 
																			hierarchyObject, 
																			targetViewContentElement, 
																			abstractTreeOperation.getViewGuid());
												fundamentalOffset = 
													(targetViewContentElement.getLevelOffset() == null) ? 
															0 : targetViewContentElement.getLevelOffset();
												
												// we will be moving objects further down the child list.
												fundamentalOffset--;
												targetViewContentElement.setLevelOffset(0);
												currentOffset = fundamentalOffset;
												
												((AbstractTreeOperation) operation).
													addTargetViewElement(targetViewContentElement);
											}
											else
											{
												// toParent itself is the reference with offset 0;
												// currentOffset keeps its initial 0, so the first
												// object gets 1.
												targetElement2 = abstractTreeOperation.getToParent();
												// we will be moving children objects further down the child list.
												// TODO should we be increasing the levels here?
												// ensure this offset is zeroed.
												fundamentalOffset = 0;
												targetViewContentElement = makeTargetElement(targetElement2, targetViewContentElement);
												targetViewContentElement.setLevelOffset(0);
												((AbstractTreeOperation) operation).addTargetViewElement(targetViewContentElement);
											}
										}
										
										
										// Offsets follow the depth-first order of the reply. With
										// currentOffset -1, a root R, its child C, then R's child
										// D: R's parent is unseen, so R gets 0 and currentOffset
										// becomes 0. C's parent R is not yet in the map, so C gets
										// 1 and R is stored at 0. D's parent R is now present, so
										// D gets 0 + 1 = 1.
										Integer parentOffset = levelMap.get(hierarchyObject.getParent().getGuid());
										int levelOffset = -1;
										
										if (null == parentOffset)
										{
											levelOffset = currentOffset+1;
											// Stores the parent at the offset before the
											// increment, so its later children come out one deeper
											// than it.
											levelMap.put(hierarchyObject.getParent().getGuid(), currentOffset);
											currentOffset = levelOffset;
										}
										else
										{
											levelOffset = parentOffset+1;
											// Stores the object itself, so any of its children
											// that follow get one more.
											levelMap.put(hierarchyObject.getGuid(), levelOffset);
										}
										
										// The placement target may appear in the reply; it already
										// has its reference element and is not added again.
										if (!hierarchyObject.getGuid().equals(abstractTreeOperation.getToParent().getGuid()))
										{
											int absNo = hierarchyObject.getAbsoluteNumber();
											UserPermissions userPermissions = hierarchyObject.getUserPermissions();
											viewContentElement.setModuleGuid(hierarchyObject.getContainer().getGuid());
											viewContentElement.setAbsNo(absNo);
											viewContentElement.setPermissions(userPermissions);
											viewContentElement.setLevelOffset(levelOffset);
											String headingValue = hierarchyObject.getAttribute(objectHeadingAttributeDefinition);
											String textValue = hierarchyObject.getAttribute(objectTextAttributeDefinition);
											
											// Same header rule as makeTargetElement: set unless
											// the heading is empty while the text is not.
											if (!"".equals(headingValue) || 
												("".equals(headingValue) && "".equals(textValue)))
											{
												viewContentElement.setHeaderText(headingValue);
											}
											
											// An element equivalent to one already in the target
											// list, such as the reference element, is not added
											// twice.
											boolean found = false;
											for (ViewContentElement viewContentElement2 : ((AbstractTreeOperation) operation).getTargetViewElements())
											{
												if (viewContentElement.isEquivalentTo(viewContentElement2))
												{
													found = true;
												}
											}
											
											if (!found)
											{
												((AbstractTreeOperation) operation).addTargetViewElement(viewContentElement);
											}
										}
									}
								} 
								xmlIterator.getNext();
							}
								
							// Source elements for a move: a root element for the primary object,
							// whose level offset is left unset, followed by its cached descendants
							// in the view with whatever offsets they already hold.
							if (operation instanceof MoveObjectOperationRelativePlacement)
							{
								// In the case of moves then we also need to tag the source view elements with the original levels.
								//
								List<ViewContentElement> elementsToRemove = 
									document2.getDescendants(abstractTreeOperation.getViewGuid(), 
															 abstractTreeOperation.getPrimaryObject().getGuid());
								
								ViewContentElementImpl rootContentElement = new ViewContentElementImpl();
								rootContentElement.setModuleGuid(abstractTreeOperation.getPrimaryObject().getContainer().getGuid());
								rootContentElement.setAbsNo(abstractTreeOperation.getPrimaryObject().getAbsoluteNumber());
								rootContentElement.setPermissions(abstractTreeOperation.getPrimaryObject().getUserPermissions());
								((AbstractTreeOperation) operation).addSourceViewElement(rootContentElement);
								
								for (ViewContentElement viewContentElement : elementsToRemove)
								{
									((AbstractTreeOperation) operation).addSourceViewElement(viewContentElement);
								}
							}
							
							if (operation instanceof CopyObjectOperationRelativePlacement || 
									operation instanceof MoveObjectOperationRelativePlacement)
							{
								RelativePlacement relativePlacement = (operation instanceof MoveObjectOperationRelativePlacement) ?
										((MoveObjectOperationRelativePlacement)operation).getRelativePlacement() :
										((CopyObjectOperationRelativePlacement)operation).getRelativePlacement();
								// when placing before the first object in the view, cycle the
								// first target element round to the end.
								if (RelativePlacement.BEFORE == relativePlacement && isFirstInView)
								{
									List<ViewContentElement> targetElements = ((AbstractTreeOperation) operation).getTargetViewElements();
									if (targetElements.size() > 1)
									{
										ViewContentElement targetElement3 = targetElements.remove(0);
										targetElements.add(targetElement3);
									}
								}
								
							}
							break;
						}

						default:
							break;
					}
					xmlIterator.getNext();
				}

			}
		} catch (RuntimeException e) {
			// Records the failure on the operation before rethrowing, so callers that only inspect
			// the operation still see it.
			operation.addExecutionException(e);
			throw e;
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#modifyObject(com.torlavex
	 * .festival.datamodel.impl.operations.Operation)
	 */

	public void modifyObject(Operation operation)
	{
		// Sends a single-object change, which is an external-link creation or deletion or an
		// attribute-value edit. The reply is merged through processModifyObjectResponse, which
		// throws a ServerException after processing if the reply held a STATUS element.
		LogSystem.debug(getClass(), "modifyObject");

		// Only NODE_MODIFY operations are accepted.
		if (operation.getType().getScope() != Operation.OperationType.Scope.NODE_MODIFY)
		{
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "non value changes to modifyObjects."
			);
		}

		// only a single modification per operation is supported.
		if (operation.getRollupOperations().size() > 0)
		{
			throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "multiple attribute values modification in single operation"
	            );
		}

		ErsServerResult result = null;

		try
		{
			// Each case casts by the operation type; any other NODE_MODIFY type falls to default
			// and sends nothing.
			switch (operation.getType())
			{
				case CREATE_EXTERNAL_LINK:
					CreateExternalLinkOperation createExternalLinkOperation = (CreateExternalLinkOperation) operation;
					result = comms.createExternalLink(
							createExternalLinkOperation.getPrimaryObject().getGuid(), 
							createExternalLinkOperation.getName(), 
							createExternalLinkOperation.getDescription(),
							createExternalLinkOperation.getPath(), 
							createExternalLinkOperation.getDirection().name().toLowerCase(),
							createExternalLinkOperation.isUrl(),
							createExternalLinkOperation.getLinkType(),
							createExternalLinkOperation.getViewId());

					processModifyObjectResponse(result.getChildIterator(), objectManager, typeSystemManager);
					break;

				case DELETE_EXTERNAL_LINK:
					DeleteExternalLinkOperation deleteExternalLinkOperation = (DeleteExternalLinkOperation) operation;
					ExternalLink externalLink = deleteExternalLinkOperation.getExternalLink();
					result = comms.deleteExternalLink(
							deleteExternalLinkOperation.getPrimaryObject().getGuid(), 
							externalLink.getName(),
							externalLink.getDescription(), 
							externalLink.getPath(), 
							externalLink.getDirection().name().toLowerCase(), 
							externalLink.isURL(),
							externalLink.getLinkType(),
							externalLink.getContainingView());

					processModifyObjectResponse(result.getChildIterator(), objectManager, typeSystemManager);
					break;

				case VALUE_CHANGE:
					ModifyAttributeValueOperation mavo = (ModifyAttributeValueOperation) operation;
					DrmlValue drmlValue = mavo.getNewValue();
					// The new value is sent in its toString form.
					String strValue = drmlValue.toString();
					HierarchyObject objToEdit = operation.getPrimaryObject();
					Guid object = objToEdit.getGuid();
					Guid attrDef = mavo.getAttributeDefinitionGuid();
					LockId lockId = objToEdit.getLockId();
					// Read before the edit because the same flag is sent with the request and
					// afterwards decides whether the manager is told the lock is gone.
					boolean releaseLock = objToEdit.isMandatoryLockReleasePending();
					result = comms.editObject(strValue, object, attrDef, lockId, releaseLock);
					// The view and attribute definition are passed here, so an edit of the heading
					// or text attribute refreshes the view's heading.
					processModifyObjectResponse(result.getChildIterator(), objectManager, typeSystemManager, 
							mavo.getViewGuid(), mavo.getAttributeDefinitionGuid());					
 					// Reached only when the reply had no STATUS, since processModifyObjectResponse
 					// throws otherwise; in that case the manager is not notified even though the
 					// release was sent.
 					if (releaseLock) {
						objectManager.notifyLockReleased(object);
					}
					break;

				default:
					break;
			}
		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
		}
	}

	private void processModifyObjectResponse(XmlResultIterator dataIterator, 
											 ObjectManager objectManager,
											 TypeSystemAccesser typeSystemManager) 
	{
		// Variant without view or attribute: the default view is derived per document, and heading
		// updates are skipped because attributeDefinition is null.
		processModifyObjectResponse(dataIterator, objectManager, typeSystemManager, null, null);
	}
	
	private void processModifyObjectResponse(XmlResultIterator dataIterator, 
											 ObjectManager objectManager,
											 TypeSystemAccesser typeSystemManager,
											 Guid viewGuid,
											 Guid attributeDefinition) 
	{
		// Processes every sibling of the reply in order. A STATUS element is remembered rather
		// than thrown at once, so lock, object and document updates in the same reply are applied
		// first; if several STATUS elements appear, only the last is thrown.
		ErsServerStatus serverStatus = null;
		HierarchyObject hierarchyObject = null;
		Document document = null;
		
		while (dataIterator.hasElement()) {
			ErsConstants.Element element = ErsConstants.Element.getElement(dataIterator.getElementName());
			
			switch (element) {
				case LOCK: {
					// The returned failed-lock value is ignored here; failure is reported only
					// through the STATUS path.
					ersLockBuilder.processLockElement(dataIterator, objectManager, typeSystemManager);
					break;
				}
	
				case TYPED_DOCUMENT:
					hierarchyObject = null;
					ersDocumentBuilder.updateObject(dataIterator, objectManager, typeSystemManager);
					break;
	
				case STATUS:
					serverStatus = ErsServerStatus.create(dataIterator);
					break;
	
				default:
					// Object tags go to the hierarchy builder and other typed-document tags to the
					// document builder, since TYPED_DOCUMENT itself is handled by the case above.
					if (element.isObjectTag() || element.isTypedDocumentTag()) {
						hierarchyObject = null;
	
						Object o = null;
						if (element.isObjectTag()) {
							o = ersHierarchyObjectBuilder.updateObject(dataIterator, objectManager, typeSystemManager);

						}
						else {
							o = ersDocumentBuilder.updateObject(dataIterator, objectManager, typeSystemManager);
						}
						
						// An object reply gives its container document; a document reply is the
						// document itself.
						document = (element.isObjectTag()) ? (Document) ((HierarchyObject) o).getContainer() : (Document) o;
						
						if (null == viewGuid)
						{
							// When no view was given, the view guid is built from the document
							// guid and a fixed view id. The parameter is reassigned, so later
							// elements in the same reply reuse it.
							viewGuid = ErsGuidHelper.makeViewGuid(document.getGuid(), "00000000");
						}
						
						Guid firstGuidInView = document.getViewStart(viewGuid);
						Document.ViewFragment viewFragment = 
							document.getViewFragment(viewGuid, ((HierarchyObject) o).getGuid(), 1, 2);
						ViewContentElement targetElement;
						// Index 0 is used when the object starts the view and index 1 otherwise,
						// within the fragment requested around the object.
						int elementIndex = (null != firstGuidInView) && 
										   firstGuidInView.equals(((HierarchyObject) o).getGuid()) ? 
										   0 : 1;
						targetElement = viewFragment.viewContentElements.get(elementIndex);
						AttributeDefinition objectHeadingAttributeDefinition = 
							((HierarchyObject) o).getKind().getAttributeDefinition("Object Heading");
						AttributeDefinition objectTextAttributeDefinition = 
							((HierarchyObject) o).getKind().getAttributeDefinition("Object Text");
						
						// Headings are refreshed only when the edited attribute is the heading or
						// the text; creation and link replies pass null and skip this.
						if (null != attributeDefinition && 
							(objectHeadingAttributeDefinition.getGuid().equals(attributeDefinition) || 
							 objectTextAttributeDefinition.getGuid().equals(attributeDefinition)))
						{
							String headingValue = ((HierarchyObject) o).getAttribute(objectHeadingAttributeDefinition);
							String textValue = ((HierarchyObject) o).getAttribute(objectTextAttributeDefinition);
							
							// The condition reduces to an empty heading with non-empty text.
							// Heading "" with text "abc" unsets the header, heading "" with text
							// "" sets an empty header, and heading "Intro" sets "Intro". A null
							// text counts as non-empty.
							if ("".equals(headingValue) &&
								(!"".equals(headingValue) || !"".equals(textValue)))
							{
								((ViewContentElementImpl) targetElement).unsetHeaderText();
							}
							else
							{
								((ViewContentElementImpl) targetElement).setHeaderText(headingValue);
							}
							
							// call the viewcontent to say that something relevant must change.
							document.updateRelevantHeading(viewGuid, targetElement);
						}				
					}
			}
			
			dataIterator.getNext();
		}
		
		// Thrown only after the whole reply was read and applied.
		if (null != serverStatus) {
			throw new ServerException(serverStatus);
		}
	}

	public void createLink(CreateLinkOperation operation) 
	{
		ErsServerResult result = null;
		
		try
		{
			HierarchyObject source = operation.getPrimaryObject();
			Guid sourceGuid = source.getGuid();
			Guid targetGuid = operation.getTargetGuid();
			// Only the two guids are sent; the reply is handled like an object modification,
			// including the STATUS check.
			result = comms.createLink(sourceGuid, targetGuid);
			processModifyObjectResponse(result.getChildIterator(), objectManager, typeSystemManager);
		} 
		finally 
		{
			if (result != null) 
			{
				result.close();
			}
		}
	}

	public void deleteLink(DeleteLinkOperation operation)
	{
		ErsServerResult result = null;
		
		try
		{
			 // The primary object must be a LinkObjectImp; the cast fails otherwise.
			 LinkObjectImp link = (LinkObjectImp) operation.getPrimaryObject();
			 Guid linkGuid = link.getGuid();
			 result = comms.deleteLink(linkGuid);
			 processModifyObjectResponse(result.getChildIterator(), objectManager, typeSystemManager);
		} 
		finally 
		{
			if (result != null) 
			{
				result.close();
			}
		}
	}

	public void close() 
	{
		comms.close();
	}

	public ServerContext suspend() 
	{
		// The returned ServerContext is the type the package-private constructor accepts.
		return comms.suspend();
	}

	public void keepAlive() 
	{
		comms.keepAlive();
	}

	public HierarchyObject createLocalHierarchyObject(Guid guid, Kind.KindType type) 
	{
		// Builds the object locally through the hierarchy builder and the object manager; no
		// request is made here.
		return ersHierarchyObjectBuilder.create(guid, type, objectManager);
	}
		
	private void getTypes(Collection<Guid> guids, String properties)
	{
		// Types are fetched by reloading the modules that contain the requested guids. A guid with
		// no module trips the assertion when assertions are enabled and is skipped otherwise.
		// Duplicate modules are not removed, and the fetched set is discarded because the point is
		// the cache update.
		IdentityConverter converter = IdentityConverter.getInstance();
		GuidList modules = new GuidList();
		
		for (Guid guid : guids) 
		{
			Guid module = converter.toModuleGuid(guid);
			if (null == module) 
			{
				assert false : "supplied Guid does not relate to a module : " + guid.toString();
				continue;
			}
			modules.add(module); 
		}
		// only call the server if there are modules to fetch
		if (0 != modules.size()) 
		{
			// basicInfo false asks for full objects, not just their basic information.
			getObjects(modules, false, properties);
		}
	}
	
	public void getKinds(Collection<Guid> guids) 
	{
		// Kinds, attribute definitions and attribute types all go through the same module reload
		// with a null property filter.
		getTypes(guids, null);
	}

	public void getAttributeDefinitions(Collection<Guid> guids) 
	{
		getTypes(guids, null);
	}

	public void getAttributeTypes(Collection<Guid> guids) 
	{
		getTypes(guids, null);
	}

	public Collection<Guid> getServerKindSet(Guid containerGuid) 
	{
		return comms.getServerKindSet(containerGuid);
	}

    public void createKind(Kind kind)
    {
		// Serialises the kind, sends it, and updates the same Kind object from the reply before
		// registering it with the type system. Global kinds get a single KIND reply applied with
		// an empty permission map. Implicit kinds get a list whose KIND element keeps the kind's
		// own permissions and whose other elements refresh cached objects.
		ErsServerResult result = null;
		
		try {
			// write the kind data as expected by the data servers into a stream
			ErsStream stream = ersKindBuilder.writeChanges(kind);
			// send the create xml data in a transaction to the server
			if (kind.isGlobal())
			{
				result = comms.sendRequest(Transaction.CREATE_KINDS, stream);
				result.gotoChildren();
				// assertElement requires the first child to be a KIND; the kind is added to the
				// type system only after the update succeeded.
				result.assertElement(ErsConstants.Element.KIND);
				// update the kind with the new data returned from the server
				ersKindBuilder.updateObject(result.getIterator(), kind, objectManager, typeSystemManager, new HashMap<>(), null);
				typeSystemManager.addKind(kind);
			}
			else // must be an implicit kind (or implicit attribute definition)
                 // being created.
			{
				result = comms.sendRequest(Transaction.CREATE_IMPLICIT_KIND, stream);			
				XmlResultIterator iter = result.getChildIterator();
				while (iter.hasElement())
				{
					// Each sibling is handled in turn: the KIND element updates and registers the
					// kind, and anything else is passed to updateObjects.
					switch (Element.getElement(iter.getElementName())) 
					{
					case KIND:
						ersKindBuilder.updateObject(iter, kind, objectManager, typeSystemManager, kind.getUserPermissions(), null);
						typeSystemManager.addKind(kind);
					    break;
					default:
						// anything else is treated as an instruction to update 
						// the local cache.
						ersHierarchyObjectBuilder.updateObjects(iter, objectManager, typeSystemManager);
					   break;
					}
					iter.getNext();
				}
			}
		} 
		finally 
		{
			if (result != null) 
			{
				result.close();
			}
		}    	
    }

	public void modifyKind(Kind kind)
	{
		// Global and implicit modifications use different transactions but both expect a KIND
		// reply; the kind is updated in place and not added to the type system again.
		ErsServerResult result = null;
		
		try {
			// write the kind data as expected by the data servers into a stream
			ErsStream stream = ersKindBuilder.writeChanges(kind);
			// send the modify xml data in a transaction to the server
			if (kind.isGlobal())
			{
				result = comms.sendRequest(Transaction.MODIFY_KINDS, stream);				
			}
			else // must be an implicit kind being modified.
			{
				result = comms.sendRequest(Transaction.MODIFY_IMPLICIT_KIND, stream);							
			}
			result.gotoChildren();
			result.assertElement(ErsConstants.Element.KIND);
			// update the kind with any new data returned from the server
			ersKindBuilder.updateObject(result.getIterator(), kind, objectManager, typeSystemManager, kind.getUserPermissions(), null);
		} 
		finally {
			if (result != null) 
			{
				result.close();
			}
		}    	
    }

    public void hardDeleteKind(Kind kind)
    {
		// Only the request is sent; no reply is inspected and the local type system is not changed
		// here.
		comms.hardDeleteKinds(kind.getGuid());
    }

	public Collection<Guid> getServerAttributeDefinitionSet(Guid containerGuid) 
	{
		return comms.getServerAttributeDefinitionSet(containerGuid);
	}

    public void createAttributeDefinition(AttributeDefinition attributeDefinition)
    {
		ErsServerResult result = null;
		
		try {
			// write the data as expected by the data servers into a stream
			ErsStream stream = ersAttributeDefinitionBuilder.writeChanges(attributeDefinition);
			// send the create xml data in a transaction to the server
			if (attributeDefinition.isGlobal())
			{
				// Global definitions come back wrapped in an ATTRIBUTE_DEFINITION_SET, hence the
				// second gotoChildren; implicit ones come back directly, so both paths end on an
				// ATTRIBUTE_DEFINITION element.
				result = comms.sendRequest(Transaction.CREATE_ATTRIBUTE_DEFININTIONS, stream);
				result.gotoChildren();
				result.assertElement(ErsConstants.Element.ATTRIBUTE_DEFINITION_SET);
				result.gotoChildren();
			}
			else
			{
				result = comms.sendRequest(Transaction.CREATE_IMPLICIT_ATTRIBUTE_DEFINITION, stream);
				result.gotoChildren();
			}
			result.assertElement(ErsConstants.Element.ATTRIBUTE_DEFINITION);
			// update the attribute definition with any new data returned from the server
			ersAttributeDefinitionBuilder.updateObject(result.getIterator(), attributeDefinition, objectManager, typeSystemManager, new HashMap<>());
			// Registered only after the server's data was applied to the definition.
			typeSystemManager.addAttributeDefinition(attributeDefinition);
		} 
		finally {
			if (result != null) 
			{
				result.close();
			}
		}    	
    }

	public void modifyAttributeDefinition(AttributeDefinition attributeDefinition)
	{
		ErsServerResult result = null;
		
		try {
			// write the data as expected by the data servers into a stream
			ErsStream stream = ersAttributeDefinitionBuilder.writeChanges(attributeDefinition);
			// send the modify xml data in a transaction to the server
			result = comms.sendRequest(Transaction.MODIFY_ATTRIBUTE_DEFININTIONS, stream);
			// The same modify transaction is used whether or not the definition is global.
			result.gotoChildren();
			result.assertElement(ErsConstants.Element.ATTRIBUTE_DEFINITION);
			// update the attribute definition with any new data returned from the server
			ersAttributeDefinitionBuilder.updateObject(result.getIterator(), attributeDefinition, objectManager, typeSystemManager, new HashMap<>());
		} 
		finally {
			if (result != null) 
			{
				result.close();
			}
		}    	
    }
	
    public void hardDeleteAttributeDefinition(AttributeDefinition attributeDefinition)
    {
		comms.hardDeleteAttributeDefinitions(attributeDefinition.getGuid());
    }
    
	public Collection<Guid> getServerAttributeTypeSet(Guid containerGuid) 
	{
		return comms.getServerAttributeTypeSet(containerGuid);
	}

    public void createAttributeType(AttributeType attributeType)
    {
		ErsServerResult result = null;
		
		try {
			// write the attribute type data as expected by the data servers into a stream
			ErsStream stream = ersAttributeTypeBuilder.writeChanges(attributeType);
			// send the create xml data in a transaction to the server
			result = comms.sendRequest(Transaction.CREATE_ATTRIBUTE_TYPES, stream);			
			// Creation returns an ATTRIBUTE_TYPE_SET, so the builder gets the set's children;
			// modifyAttributeType instead asserts a bare ATTRIBUTE_TYPE and passes the iterator
			// positioned on it.
			result.gotoChildren();
			result.assertElement(ErsConstants.Element.ATTRIBUTE_TYPE_SET);
			// update the attribute type with any new data returned from the server
			ersAttributeTypeBuilder.updateObject(result.getChildIterator(), attributeType, typeSystemManager);
			typeSystemManager.addAttributeType(attributeType);
		} 
		finally {
			if (result != null) 
			{
				result.close();
			}
		}
    }

	public void modifyAttributeType(AttributeType attributeType)
	{
		ErsServerResult result = null;
		
		try {
			// write the attribute type data as expected by the data servers into a stream
			ErsStream stream = ersAttributeTypeBuilder.writeChanges(attributeType);
			// send the modify xml data in a transaction to the server
			result = comms.sendRequest(Transaction.MODIFY_ATTRIBUTE_TYPES, stream);
			result.gotoChildren();
			result.assertElement(ErsConstants.Element.ATTRIBUTE_TYPE);
			// update the attribute type with any new data returned from the server
			ersAttributeTypeBuilder.updateObject(result.getIterator(), attributeType, typeSystemManager);
		} 
		finally {
			if (result != null) 
			{
				result.close();
			}
		}    	
    }
    
    public void hardDeleteAttributeType(AttributeType attributeType)
    {
		comms.hardAttributeTypes(attributeType.getGuid());
    }


    /**
     * @return false
     */
    public boolean needsSyncOnInit()
    {
        return false;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#getView(com.torlavex
	 * .festival.generalservices.identity.Guid,
	 * com.torlavex.festival.generalservices.identity.Guid)
	 */

	public ViewDefinition getView(Guid document, Guid viewGuid)
	{
		ErsServerResult result = null;
		ViewDefinition viewDefinition = null;
		
		try
		{
		result = comms.getView(document, viewGuid);

		// The view definition is built from the reply's children and tagged with the document guid
		// passed in.
		viewDefinition = 
			ersViewDefinitionBuilder.createViewDefinition(result.getChildIterator(), document);
		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
		}
		return viewDefinition;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.datamodel.api.ServerInterface#getContainingDocument
	 * (com.torlavex.festival.generalservices.identity.Guid)
	 */

    public Guid getContainingDocument(Guid guid)
    {
        // Null is rejected with INVALID_GUID, and any other guid must be an ErsGuid or the cast
        // throws ClassCastException. The containing document is read from the guid itself without
        // a server call.
        if (null == guid)
        {
            throw new InternalException(InternalException.Reason.INVALID_GUID, "null");
        }
    
    	ErsGuid ersGuid = (ErsGuid) guid;
        return ersGuid.getContainingDocument();
    }

    public Guid getGuid(Urn urn)
    {
		IdentityConverter converter = IdentityConverter.getInstance();
        // Conversion is done locally by the shared IdentityConverter.
        return converter.toGuid(urn);
    }

    public Urn getUrn(Guid guid)
    {
		IdentityConverter converter = IdentityConverter.getInstance();
        // Uses the repository id given to the constructor, not one fetched from the server.
        return converter.toUrn(guid, repositoryId);
    }

    public void pingException()
    {
        comms.pingException();
    }

	/* (non-Javadoc)
	 * @see com.torlavex.festival.datamodel.api.ServerInterface#findNext()
	 */
	public Guid findNext(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject,
			boolean isRegExp, boolean matchCase, ViewContent viewContent, boolean backwards, String filterDefinition) 
	{
		// Asks the server for matches between startObject and endObject, then marks the cached
		// view list. Walking from startObject in the search direction, each element is marked
		// noMatch until the next returned match, which is marked match. The first matched guid is
		// returned, or null when nothing matched or the server reported no last compared object.
		ErsServerResult result = null;
		XmlResultIterator ri = null;
 		
		List<ViewContentElement> viewList = viewContent.getViewList();
		Guid lastComparedObject = null;
		Guid firstMatch = null;
		
		
		try
		{
            // Cleared at the start and not set again in this method, so the caller sees null after
            // every search.
            viewContent.setCurrentMatchedObjectGuid(null);
			result = comms.find(documentId, viewId, searchTerm, startObject, endObject, isRegExp, 
					 			matchCase, backwards, filterDefinition);
			if (result.getStatus() != ErsServerResult.Status.DATASET)
			{
                throw new AdapterException(AdapterException.Reason.UNEXPECTED_SERVER_RESPONSE);
			}
		
			ri = result.getChildIterator();
		
			if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.SEARCH_RESULTS)
			{
				// The last compared object is cached on the view content even when it is null; a
				// null value ends the search with a null result, and the finally block still
				// closes the reply.
				lastComparedObject = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.LAST_OBJECT_COMPARED);
				// cache this in view contents for whenever it is next called.
				viewContent.setLastComparedObjectGuid(lastComparedObject);
				
				if (null == lastComparedObject)
				{
					return null;
				}
			}
		
			// Steps into the first element's children whatever that element was.
			ri = ri.getChildIterator();
			int i = 0;
        
			// move the pointer to the start object
			boolean added = false;
		
			// Elements are matched by object id, not whole guid. If startObject is not in the
			// list, i ends at the list size and no element is marked.
			for (i=0; i < viewList.size(); i++)
			{
				if (viewList.get(i).getGuid().getObjectId().equals(startObject.getObjectId()))
				{
					break;
				}
			}       
		
			while (ri.hasElement())
			{
				switch (Element.getElement(ri.getElementName()))
				{
					case OBJECT:
					{
						Guid matchedObjectGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
						
						// now search for the next element guid in the cache.
						added = false;
						// Example forward search over [a, b, c, d] from a with matches c and d: a
						// and b become noMatch, c becomes match and i moves to 3, then d becomes
						// match. A match not found before the end marks every remaining element
						// noMatch and leaves later results nothing to mark.
						while (!added && i >= 0 && i < viewList.size())
						{
							// check for a match
							if (viewList.get(i).getGuid().getObjectId().equals(matchedObjectGuid.getObjectId()))
							{
								viewList.get(i).setIsMatch(ViewContentElement.Match.match);
								if (null == firstMatch)
								{
									firstMatch = matchedObjectGuid;
								}
            				
								// kick us out of the inner loop
								added = true;
							}
							else
							{
								viewList.get(i).setIsMatch(ViewContentElement.Match.noMatch);
							}
						
							// Backward searches walk towards index 0 instead; the bounds check
							// stops the walk at either end.
							if (backwards)
							{
								i--;
							}
							else
							{
								i++;
							}
						}
						break;
					}
        
					default:
						LogSystem.debug(getClass(), "Unexpected token in XML stream");
					break;
				}
        
				ri.getNext();
			}
		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
		}
	
		return firstMatch;
	}

	/**
	 * @param requiredObjects
	 * @param view 
	 */
	public void getDeferredData(List<Guid> requiredObjects, Guid view)
	{
		// Standard views are sent as null, as in getViewContent; the reply partially updates
		// objects already in the cache.
		if( ErsGuidHelper.isViewAStandardView(view) ) 
			view = null;
		
		ErsServerResult result = comms.getDeferredData(requiredObjects, view);
		try
		{
			ersHierarchyObjectBuilder.updatePartialObjects(result.getChildIterator(), objectManager, typeSystemManager);
		}
		finally
		{
			result.close();
		}
	}

	/**
	 * @param containerId
	 * @param activeSessions
	 */
	public void registerActiveSessions(InstanceIdentifier containerId, List<String> activeSessions)
	{
		comms.registerActiveSessions(containerId, activeSessions);		
	}

	/**
	 * @param commandXML
	 */
	public String createRequirement(Guid viewGuid, RelativePlacement placement, String commandXML)
    {
        // Only the first child is read: an OBJECT yields its URL attribute, and anything else
        // yields null.
        ErsServerResult result = comms.requirementCreateAndInit(viewGuid, placement, commandXML);
        String createdObjectString = null;
        try
        {
        XmlResultIterator xmlIterator = result.getChildIterator();
        
        // Now process the result from the request in the normal case.
        if (Element.OBJECT.getXmlTag().equals(xmlIterator.getElementName()))
        {
            createdObjectString = xmlIterator.getAttribute(Attribute.URL);
        }
        }
        finally
        {
            result.close();
        }

        return createdObjectString;
    }
    
	/**
	 * @param commandXML
	 */
	public void editRequirement(Guid objectGuid, String commandXML)
    {
        // An OBJECT reply is merged into the cache. A LOCK reply always ends in an exception:
        // ObjectLockFailedException when the lock builder reports a failed lock, otherwise an
        // invariant violation. Any other first element is ignored.
        ErsServerResult result = comms.requirementCompositeEdit(objectGuid, commandXML);
        try
        {
        XmlResultIterator xmlIterator = result.getChildIterator();

        // Now process the result from the request in the normal case.
        if (Element.OBJECT.getXmlTag().equals(xmlIterator.getElementName()))
        {
            ersHierarchyObjectBuilder.updateObject(xmlIterator, 
                                                   objectManager, 
                                                   typeSystemManager);        	
        }
        else if (Element.LOCK.getXmlTag().equals(xmlIterator.getElementName()))
        {
        	FailedLock failedLock = 
        		ersLockBuilder.processLockElement(xmlIterator, objectManager, typeSystemManager);
        	if (failedLock != null)
        		throw new ObjectLockFailedException(failedLock);
        	else
    		    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
        }
        }
        finally
        {
            result.close();
        }
    }
    
	/**
	 * @param commandXML
	 */
	public void editRequirementCollection(Guid docGuid, Guid viewGuid, String commandXML)
    {
        // A leading LOCK element is handled as in editRequirement; otherwise the reply, from its
        // first child onwards, is merged through updateObjects.
        ErsServerResult result = comms.requirementCollectionCompositeEdit(docGuid, viewGuid, commandXML);
        XmlResultIterator xmlIterator = result.getChildIterator();
        
        // Now process the result from the request in the normal case.
        if (Element.LOCK.getXmlTag().equals(xmlIterator.getElementName()))
        {
        	FailedLock failedLock = 
        		ersLockBuilder.processLockElement(xmlIterator, objectManager, typeSystemManager);
        	if (failedLock != null)
        		throw new ObjectLockFailedException(failedLock);
        	else
    		    throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
        }
        
        ersHierarchyObjectBuilder.updateObjects(xmlIterator, 
                                                objectManager, typeSystemManager);        	
   }

    /**
     * Run one of the OSLC predefined DXL services that is identified by its unique
     * name, and pass in the supplied argument list if necessary.
     * This method does not perform any parameter checking of the argList.
     * 
     * @param serviceName The OSLC service name.  This is a key string that is used by the server 
     *        to identify the unique service.
     * @param argList The argument list for the service as a string.  The string content and 
     *        format is dependent on the service name requested.  It should be seen as 
     *        opaque by the adapter.  This may be an empty string 
     * 
     * @return the result text, or null if the response has no result element.
     */

    public String runOSCLDXLService(String serviceName, String argList)
    {
        ErsServerResult result = comms.runOSCLDXLService(serviceName, argList);
        XmlResultIterator ri = result.getChildIterator();
        
        // Now process the result from the request in the normal case.
        String resultString = null;
        
        if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.RESULT)
        {
            resultString = ri.getDescendentText();           
        }
        
        return resultString;
    }
	
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#filterResources(java.util.Collection, java.lang.String)
     */
    public void filterResources(Collection<String> uris, String accessRequested)
    {
        // The request is built from the caller's collection before it is cleared; the collection
        // is then refilled in place with the URIs from the reply.
        ErsServerResult result = comms.filterResources(uris, accessRequested);
        try
        {
        XmlResultIterator ri = result.getChildIterator();

        String uriString = null;

        // Cleared before the reply is checked, so a reply without a RESOURCE_LIST leaves the
        // caller's collection empty.
        uris.clear();
        // Now process the result from the request in the normal case.
        
        if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.RESOURCE_LIST)
        {
            ri = ri.getChildIterator();
            while(ri.hasElement())
            {
                // Children other than RESOURCE_URI are skipped.
                if (Element.getElement(ri.getElementName()) == Element.RESOURCE_URI)
                {
                    uriString = ri.getAttribute(Attribute.URI);
                    uris.add(uriString);
                }
                ri.getNext();
            }
            
        }
        
        }
        finally
        {
            result.close();
        }
    }

    /**
     * @param resourceUri
     */
    public Collection<String> getAllRequirements(String resourceUri)
    {
        // Every child's URI attribute is taken without checking the element name, lower-cased with
        // UriUtils, and kept in reply order; duplicates are kept.
        ErsServerResult result = comms.getAllRequirements(resourceUri);
        XmlResultIterator ri = result.getChildIterator();
        
        String uriString = null;
        String uriLowerCase = null;
        Collection<String> uriList = new ArrayList<String>();        
        while (ri.hasElement())
        {
            uriString = ri.getAttribute(Attribute.URI);
            uriLowerCase = UriUtils.toLowerCase(uriString);
            uriList.add(uriLowerCase);
            ri.getNext();
        }
        return uriList;
    }

    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#checkAccess(java.lang.String)
     */
    public boolean checkAccess(String resourceUri)
    {
        // Access is granted only when a leading RESULT element has HAS_ACCESS equal to "true"
        // ignoring case; a missing attribute parses as false.
        ErsServerResult result = comms.checkAccess(resourceUri);
        XmlResultIterator ri = result.getChildIterator();
        boolean hasAccess = false;
        // Now process the result from the request in the normal case.
        
        if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.RESULT)
        {
            String resultString = ri.getAttribute(Attribute.HAS_ACCESS);
            hasAccess = Boolean.parseBoolean(resultString);            
        }
        
        return hasAccess;
    }

    /**
     * @param resourceUri
     */
    public Collection<String> getAclInheritingResources(String resourceUri)
    {
        // Same lower-casing walk as getAllRequirements, over the resources returned for this URI.
        ErsServerResult result = comms.getAclInheritingResources(resourceUri);
        XmlResultIterator ri = result.getChildIterator();
        
        String uriString = null;
        String uriLowerCase = null;
        Collection<String> uriList = new ArrayList<String>();        
        while (ri.hasElement())
        {
            uriString = ri.getAttribute(Attribute.URI);
            uriLowerCase = UriUtils.toLowerCase(uriString);
            uriList.add(uriLowerCase);
            ri.getNext();
        }
        return uriList;
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getAttributeInheritingRequirements(java.lang.String, 
     *                                                                      java.lang.String)
     */
    public Collection<String> getAttributeInheritingRequirements(String resourceUri, String attrdefId)
    {
        // Same lower-casing walk as getAllRequirements, with the attribute definition id sent
        // alongside the URI.
        ErsServerResult result = comms.getAttributeInheritingRequirements(resourceUri, attrdefId);
        XmlResultIterator ri = result.getChildIterator();
        
        String uriString = null;
        String uriLowerCase = null;
        Collection<String> uriList = new ArrayList<String>();
        
        while (ri.hasElement())
        {
            uriString = ri.getAttribute(Attribute.URI);
            uriLowerCase = UriUtils.toLowerCase(uriString);
            uriList.add(uriLowerCase);
            ri.getNext();
        }

        return uriList;
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getRepositoryId()
     */

    public String getRepositoryId()
    {
        // Asks the server each time; the local variable hides the field, which keeps the
        // constructor's value and is not updated. The result is null when the first child is not
        // DATABASE_PROPERTIES.
        ErsServerResult result = comms.getRepositoryId();
        XmlResultIterator ri = result.getChildIterator();
        String repositoryId = null;
        if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.DATABASE_PROPERTIES)
        {
            repositoryId = ri.getAttribute(Attribute.REPOSITORY_ID);
        }
        
        return repositoryId;
        
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getUserResource(java.lang.String)
     */
    public UserRecord getUserResource(String uri)
    {
        UserRecord userRecord = null;
        
        // Looked up by resource URI and never cached, unlike getUserRecord; the result is null
        // when the reply's first child is not USER_INFORMATION.
        ErsServerResult result = comms.getUserResource(uri);
        try
        {
        XmlResultIterator ri = result.getChildIterator();
        if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.USER_INFORMATION)
        {
            String doorsUserName = ri.getAttribute(Attribute.USERNAME);
            String doorsUserFullName = ri.getAttribute(Attribute.USER_FULL_NAME);
            String email = ri.getAttribute(Attribute.EMAIL);
            String resourceUri = ri.getAttribute(Attribute.URI);
            userRecord = new UserRecord(doorsUserName,  doorsUserFullName,
                                        email, resourceUri);
        }
        }
        finally
        {
            result.close();
        }
        return userRecord;
    }
    
    
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getUserRecord(java.lang.String)
     */
    public UserRecord getUserRecord(String userName)
    {
        UserRecord userRecord = null;
        
        // Records are cached by the requested name only when TDS is off; with TDS every call goes
        // to the server.
        DatabaseConfiguration databaseConfiguration  = DatabaseConfigurationImpl.getInstance();
        Boolean usingTDS = databaseConfiguration.getUsingTds();
        
        try
        {
	        // The cache lookup sits inside the try and so shares the ServerException handling
	        // below.
	        if ((!usingTDS) && (null != (userRecord = userRecordMap.get(userName))))
	        {
	            return userRecord;
	        }
	        
	        ErsServerResult result = comms.getUserRecord(userName);
	        try
	        {
	        XmlResultIterator ri = result.getChildIterator();
	        if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.USER_INFORMATION)
	        {
	            String doorsUserName = ri.getAttribute(Attribute.USERNAME);
	            String doorsUserFullName = ri.getAttribute(Attribute.USER_FULL_NAME);
	            String email = ri.getAttribute(Attribute.EMAIL);
	            String resourceUri = ri.getAttribute(Attribute.URI);
	            userRecord = new UserRecord(doorsUserName,  doorsUserFullName,
	                                        email, resourceUri);
	            // A reply without USER_INFORMATION returns null and caches nothing.
	            if (!usingTDS)
	            {
	                userRecordMap.put(userName, userRecord);
	            }
	        }
	        }
	        finally
	        {
	            result.close();
	        }
        } 
        catch (ServerException ex)
        {
            // For INVALID_COMMAND and NO_SUCH_AGENT a record holding only the name is returned
            // instead of failing. It is not cached, so the next call for the same name asks the
            // server again, and other reasons are rethrown.
            if (ex.getReason() == ServerException.Reason.INVALID_COMMAND)
            {
                // TODO add the failed userName to a map so it does not 
                // retrigger the fetch exception
                userRecord = new UserRecord(userName);
            }
            else if (ex.getReason() == ServerException.Reason.NO_SUCH_AGENT)
            {
                // the user is unknown to the server.
                userRecord = new UserRecord(userName);
            }
            else
            {
                throw ex;
            }
        }
        
        return userRecord;
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getLinks(java.lang.String, 
     *          java.util.Collection, java.util.Collection, java.lang.String)
     */
    public void getLinks(String resourceUri, 
                         Collection<ExternalLink> requirementCollectionLinks,
                         Collection<ExternalLink> requirementLinks,
                         String configurationContext)
    {
        // Both output collections are cleared and refilled from the reply: links under OBJECT
        // elements go to requirementLinks and links under DOCUMENT elements to
        // requirementCollectionLinks. Only the first child of each object or document is checked
        // for a LINKS element.
        ErsServerResult result = comms.getLinks(resourceUri, configurationContext);
        try
        {
        XmlResultIterator ri = result.getChildIterator();
        
        String type = null;
        String targetUri = null;
        String sourceUri = null;
        String containingView = "";        
        requirementCollectionLinks.clear();
        requirementLinks.clear();
        
        while (ri.hasElement())
        {
            //TODO add links as well here
            if (Element.getElement(ri.getElementName()) == Element.OBJECT || 
                Element.getElement(ri.getElementName()) == Element.DOCUMENT)
            {
                sourceUri = ri.getAttribute(Attribute.URI);
                XmlResultIterator objIterator = ri.getChildIterator();
                if (Element.getElement(objIterator.getElementName()) == Element.LINKS)
                {
                    XmlResultIterator linksIterator = objIterator.getChildIterator();
                    
                    while (linksIterator.hasElement())
                    {
                        if (Element.getElement(linksIterator.getElementName()) == Element.EXTERNAL_LINK)
                        {
                            type = linksIterator.getAttribute(Attribute.TYPE);
                            targetUri = linksIterator.getAttribute(Attribute.LINK_PATH);
                            // The containing view is read only for document links; object links
                            // get an empty string.
                            containingView = "";
                            if (Element.getElement(ri.getElementName()) == Element.DOCUMENT)
                            {
                                containingView = linksIterator.getAttribute(Attribute.CONTAINING_VIEW);
                            }
                            // Each external link becomes an ExternalLinkImp holding the owning
                            // element's URI as source and the LINK_PATH attribute as target.
                            final ExternalLinkImp imp = new ExternalLinkImp(sourceUri, targetUri, type, containingView);                        
                            if (Element.getElement(ri.getElementName()) == Element.OBJECT)
                            {
                                ((Collection) requirementLinks).add(imp);
                            }
                            else
                            {
                                ((Collection) requirementCollectionLinks).add(imp);
                            }
                        }
                        linksIterator.getNext();
                    }
                }
            }
            ri.getNext();
        }        
        }
        finally
        {
            result.close();
        }
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getDatabaseConfiguration
     */
    public boolean getDatabaseConfiguration(DatabaseConfigurationImpl databaseConfiguration)
    {
        // Each DATABASE_CONFIGURATION child updates the given configuration. The method returns
        // true whenever it returns at all, and failures surface as exceptions instead.
        ErsServerResult result = comms.getDatabaseConfiguration();
        try
        {
        XmlResultIterator ri = result.getChildIterator();

        while (ri.hasElement())
        {
            if (Element.getElement(ri.getElementName()) == Element.DATABASE_CONFIGURATION)
            {
                ersDatabaseConfigurationBuilder.updateConfiguration(ri, objectManager, 
                                                                    typeSystemManager,
                                                                    databaseConfiguration);
            }
            ri.getNext();
        }        
        }
        finally
        {
            result.close();
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getVocabularies
     */
    public void getVocabularies()
    {
        // The directory is checked or created only when a VOCABULARIES element leads the reply.
        // Each VOCABULARY child with a relative path is written as a file, and those without one
        // are skipped.
        ErsServerResult result = comms.getVocabularies();
        try
        {
        XmlResultIterator ri = result.getChildIterator();
        
        String fileText = null;
        String fileName = null;
        final String FILE_EXT = ".xml";

        if (ri.hasElement() && Element.getElement(ri.getElementName()) == Element.VOCABULARIES)
        {
            // A failed directory check throws here, so no vocabulary file is written in that case.
            createVocabularyDir(ConfigurationDefinition.RDFS_VOCABULARY_FILE_LOCATION);
            ri = ri.getChildIterator();
            while (ri.hasElement())
            {
                if (Element.getElement(ri.getElementName()) == Element.VOCABULARY)
                {
                    String doorsRelativePath = ri.getAttribute(Attribute.RELATIVE_PATH);
                    // if the vocabulary has a relative path
                    if (doorsRelativePath != null)
                    {
                        // If the relative path ends in # remove it and add the file extension.
                        if (doorsRelativePath.endsWith("#"))
                        {
                            // A trailing "#" is dropped before the extension is added, so both
                            // "terms#" and "terms" become "terms.xml".
                            fileName = doorsRelativePath.substring(0, doorsRelativePath.length() - 1) + FILE_EXT;
                        }
                        else
                        {
                            fileName = doorsRelativePath + FILE_EXT;
                        }
                        
                        // The file content is the element's descendant text.
                        fileText = ri.getDescendentText(); 
                        if (LogSystem.isDebugEnabled(this.getClass())) 
                        {
                            LogSystem.debug(this.getClass(), "Creating rdfs vocabulary file <{0}>", new Object[]
                            { fileName });
                        }
                        // writeVocabularyFile only logs an IOException, so one failed write does
                        // not stop the remaining vocabularies; an invalid name or empty content
                        // still throws.
                        writeVocabularyFile(ConfigurationDefinition.RDFS_VOCABULARY_FILE_LOCATION, fileName, fileText);
                    }
                }
                ri.getNext();
            }            
        }
        }
        finally
        {
            result.close();
        }
    }

    /**
     * Create the directory used to store the vocabulary definition files.
     * 
     * @throws InternalException if the vocabulary directory cannot be created or written to
     */
    private void createVocabularyDir(String vocabularyDirPath)
    {
        // Each failed check is logged and then thrown as an InternalException with
        // CODE_INVARIANT_VIOLATION.
        if (!StringUtils.hasText(vocabularyDirPath))
        {
            LogSystem.error(this.getClass(), "The rdfs vocabulary directory path is invalid.", new Object[]
            {});
            
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to create the"
            		+ " rdfs vocabulary directory because the path is invalid.");
        }

        File vocabularyDir = new File(vocabularyDirPath);

        if (!vocabularyDir.exists())
        {
            // mkdir creates only the last path element, so the parent directory must already
            // exist.
            if (!vocabularyDir.mkdir())
            {
                LogSystem.error(this.getClass(), "Unable to create the rdfs vocabulary directory path <{0}>. ",
                                new Object[]
                                { vocabularyDirPath });

                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                								"Unable to create the temporary rdfs vocabulary directory"
                								+ " <" + vocabularyDirPath + ">.");
            }
            else
            {
                if (LogSystem.isDebugEnabled(this.getClass()))
                {
                    LogSystem.debug(this.getClass(), "Created rdfs vocabulary directory <{0}>", new Object[]
                    { vocabularyDir.getAbsolutePath() });
                }
            }
        }

        // Checked even when the path already existed, which catches an ordinary file sitting at
        // that path.
        if (!vocabularyDir.isDirectory())
        {
            LogSystem.error(this.getClass(), "The rdfs vocabulary directory path <{0}> is not a file system directory."
                            + " ", new Object[]{ vocabularyDir.getAbsolutePath() });

            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to create rdfs"
            							+ " vocabulary files in <" + vocabularyDir.getAbsolutePath() + "> because it is"
            							 + " not a file system directory.");
        }
        
        if (!vocabularyDir.canWrite())
        {
            LogSystem.error(this.getClass(), "The rdfs vocabulary directory <{0}> does not have write permissions. ",
                            new Object[]
                            { vocabularyDir.getAbsolutePath() });

            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Unable to write " 
            								+ "rdfs vocabulary files to <" + vocabularyDir.getAbsolutePath() + ">.");
        }
    }
    
    /**
     * Create the vocabulary definition file in the given directory.
     * 
     * @param destinationDir - the directory to write the file to.
     * @param fileName - the file name of the vocabulary definition file.
     * @param fileText - the content of the vocabulary definition file.
     */
    private void writeVocabularyFile(String destinationDir, String fileName, String fileText)
    {
        // A blank name or content is refused before any path is built.
        if (!StringUtils.hasText(fileName))
        {
            LogSystem.error(this.getClass(), "The rdfs vocabulary file name is invalid.", new Object[]
            {});
            
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The rdfs vocabulary"
            								+ " file name is invlaid.");
        }

        if (!StringUtils.hasText(fileText))
        {
            LogSystem.error(this.getClass(), "The rdfs vocabulary content for <{0}> is invalid.", new Object[]
            { fileName });

            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The rdfs vocabulary"
            		+ " content for <" + fileName + "> is invalid.");
        }
        
        String vocabularyFile = destinationDir + File.separator + fileName;
        File file = new File(vocabularyFile);

        try
        {
        	// Both paths are resolved canonically before the check, so "." and ".." parts are
        	// removed first. A name such as "../x.xml" resolves outside the directory and is
        	// refused, as is a name resolving to the directory itself.
        	File baseDir = new File(destinationDir).getCanonicalFile();
        	File targetFile = file.getCanonicalFile();
        	if (targetFile.equals(baseDir) || !targetFile.toPath().startsWith(baseDir.toPath()))
        	{
        		LogSystem.error(this.getClass(), "The rdfs vocabulary file name <{0}> is outside the vocabulary directory.", new Object[]
        		{ fileName });

        		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The rdfs vocabulary"
        				+ " file name <" + fileName + "> is invalid.");
        	}
        	// Written as UTF-8, replacing any existing file of that name.
        	FileUtils.writeStringToFile(file, fileText, "UTF-8");
        	if (LogSystem.isDebugEnabled(this.getClass()))
        	{
        		LogSystem.debug(this.getClass(), "Created rdfs vocabulary <{0}> with content <{1}>", new Object[] { fileName, fileText });
        	}
        }
        catch (IOException e)
        {
            // An IOException from path resolution or writing is logged and not rethrown; the
            // caller carries on.
            LogSystem.error(this.getClass(), "Unable to write file <{0}> because <{1}>", new Object[] { file.getAbsoluteFile(), e.getMessage() });
        }
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.datamodel.api.ServerInterface#getLinkDiscoveryUserSettings()
     */
    public Map<String, Boolean> getLinkDiscoveryUserSettings()
    {
        // Maps each PROVIDER URI to its link-discovery flag. Blank or missing URIs are skipped, a
        // missing flag parses as false, and a repeated URI keeps the later flag.
        Map<String, Boolean> linkDiscoveryUserSettings = 
            new HashMap<String, Boolean>();

        ErsServerResult result = comms.getLinkDiscoveryUserSettings();
        XmlResultIterator ri = result.getChildIterator();
        
        String serviceDocumentUrl = null;
        String linkDiscoveryFlag = null;
        
        while (ri.hasElement())
        {
            if (Element.getElement(ri.getElementName()) == Element.PROVIDER)
            {
                serviceDocumentUrl = ri.getAttribute(Attribute.URI);
                // only grab non empty url values 
                if ((serviceDocumentUrl != null) && (serviceDocumentUrl.trim().length() > 0))
                {
                    linkDiscoveryFlag = ri.getAttribute(Attribute.LINK_DISCOVERY);
                    linkDiscoveryUserSettings.put(serviceDocumentUrl, Boolean.parseBoolean(linkDiscoveryFlag));
                }
            }
            ri.getNext();
        }
        
        if (LogSystem.isDebugEnabled(this.getClass()))
        {
            LogSystem.debug(this.getClass(),
                            "Retrieved link discovery user settings <{0}>", 
                            new Object[] { linkDiscoveryUserSettings.toString() });
        }

        return linkDiscoveryUserSettings;
    }

    /**
     * The connection every request goes through; fixed at construction.
     */
    private final ErsComms comms;
    /**
     * Read by getUrn; getRepositoryId neither reads nor updates it.
     */
    private final String repositoryId;

	public static final String LAST_MODIFIED_TIME_ATTRIBUTE_NAME = "Last Modified Time";

	// these are the various xml builders one for each major object type.
	private final ErsDatabaseBuilder ersDatabaseBuilder;
	private final ErsDatabaseConfigurationBuilder ersDatabaseConfigurationBuilder;
	/**
	 * Shared by object loads, tree edits, kind creation and the document builder.
	 */
	private final ErsHierarchyObjectBuilder ersHierarchyObjectBuilder;
	private final ErsDocumentBuilder ersDocumentBuilder;
	private final ErsLockBuilder ersLockBuilder;
	private final ErsKindBuilder ersKindBuilder;
	private final ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder;
	private final ErsAttributeTypeBuilder ersAttributeTypeBuilder;
	private final ErsViewDefinitionBuilder ersViewDefinitionBuilder;
	private final ErsGuidHelper ersGuidHelper;

	/**
	 * Not final: set through the setters after construction and null until then.
	 */
	private ObjectManager objectManager;
	private TypeSystemAccesser typeSystemManager;
	private ConfigurationAccessor configurationManager;
	/**
	 * Read and written only by getUserRecord, and only when TDS is off; nothing in this class
	 * removes entries.
	 */
	private final Map<String, UserRecord> userRecordMap;

}
