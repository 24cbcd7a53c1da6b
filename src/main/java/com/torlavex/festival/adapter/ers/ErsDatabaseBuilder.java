/*
 * Builds the in-memory model from a bootstrap XML stream that is read through an
 * XmlResultIterator. setupHomeDatabase walks the top-level elements and hands each section's child
 * iterator to the attribute type, attribute definition and kind builders. It also reads three
 * last-modified definition GUIDs from the server element and fills the home database through the
 * hierarchy builder. initialiseOSLCConfiguration walks a further run of elements and loads friends
 * data, link-to-service entries, global configuration servers, providers with their link configs,
 * and DXL service configs into a ConfigurationAccessor. updateBaseInformation turns kind
 * attributes into base kinds through the static kindMap.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.ConfigurationAccessor;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Kind.KindType;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.impl.data.CalmLinkConfigImpl;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.ProviderImpl;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.w3c.dom.Document;

/**
 * Utility class used to perform updates to ERSDatabase Objects.
 */
public class ErsDatabaseBuilder
		implements
			ErsConstants
{

	/**
	 * The given attribute definition builder is stored and also passed to the kind builder and the
	 * hierarchy object builder, so all three work with one instance. Only the attribute type
	 * builder is created without it.
	 */
	public ErsDatabaseBuilder(final ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder)
	{
		this.ersAttributeDefinitionBuilder = ersAttributeDefinitionBuilder;
		this.ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
		this.ersKindBuilder = new ErsKindBuilder(ersAttributeDefinitionBuilder);
		this.ersHierarchyObjectBuilder = new ErsHierarchyObjectBuilder(ersAttributeDefinitionBuilder);
	}

	/**
	 * Traverse the bootstrap XML and create all AttributeTypes, AttributeDefinitions
	 * and Kinds, record the last modified attribute definitions of the server and
	 * set up the home Database.
	 */
	public void setupHomeDatabase(final XmlResultIterator ri,
								  final Database database,
								  final ObjectManager objectManager,
								  final TypeSystemAccesser typeSystemManager)
	{
		// traverse the XML bootstrap document
		Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();
		// Each pass handles the element the iterator currently stands on, then getNext moves to
		// the following one. The order of sections in the stream is therefore the order in which
		// they are built. An element that matches no case passes through the switch untouched.
		while (ri.hasElement())
		{
			Element element = Element.getElement(ri.getElementName());

			switch (element)
			{
				// build AttributeTypes
				case SERVER_ATTRIBUTE_TYPE_SET:
					// The child iterator covers the entries nested in this set, so the type
					// builder never sees sibling sections.
					this.ersAttributeTypeBuilder.updateObjects(ri.getChildIterator(), typeSystemManager);
					break;
				// build AttributeDefinitions
				case SERVER_ATTRIBUTE_DEFINITION_SET:
					// attrDefUserPermissions is created once before the loop and is filled here.
					// It is handed to the type system only after the loop, so every definition set
					// met in the stream adds to the same map.
					this.ersAttributeDefinitionBuilder.updateObjects(ri.getChildIterator(), objectManager,
																	 typeSystemManager, attrDefUserPermissions);
					break;
				// build Kind objects
				case SERVER_KIND_SET:
					// Unlike the type and definition builders, the kind builder is also given the
					// home database.
					this.ersKindBuilder.updateObjects(ri.getChildIterator(), objectManager, typeSystemManager, database);
					break;
				// get Last Modified On, Time and By
				case SERVER:
					// The server element carries three attributes. Each is parsed as an ErsGuid
					// and stored on the type system as the definition used for last-modified date,
					// time and user.
					String lastModifiedOnAttributeDefinitionGuidStr = ri.getAttribute(Attribute.MODIFIED_ON_DEFN);
					Guid lastModifiedOnAttributeDefinitionGuid = new ErsGuid(lastModifiedOnAttributeDefinitionGuidStr);
					typeSystemManager.setLastModifiedOnAttributeDefinitionGuid(lastModifiedOnAttributeDefinitionGuid);
					String lastModifiedTimeAttributeDefinitionGuidStr = ri.getAttribute(Attribute.MODIFIED_TIME_DEFN);
					Guid lastModifiedTimeAttributeDefinitionGuid = new ErsGuid(lastModifiedTimeAttributeDefinitionGuidStr);
					typeSystemManager.setLastModifiedTimeAttributeDefinitionGuid(lastModifiedTimeAttributeDefinitionGuid);
					String lastModifiedByAttributeDefinitionGuidStr = ri.getAttribute(Attribute.MODIFIED_BY_DEFN);
					Guid lastModifiedByAttributeDefinitionGuid = new ErsGuid(lastModifiedByAttributeDefinitionGuidStr);
					typeSystemManager.setLastModifiedByAttributeDefinitionGuid(lastModifiedByAttributeDefinitionGuid);
					break;
				// build Home Database Instance
				case DATABASE:
					// The hierarchy builder receives ri itself rather than a child iterator, so it
					// starts at the database element and reads that element's own attributes.
					ersHierarchyObjectBuilder.updateObject(ri, database, objectManager, typeSystemManager);
					break;

			}

			// Get the items one element at a time
			ri.getNext();
		}
		// flush attribute definition user permissions to type system manager
		typeSystemManager.setDatabaseAttrDefUserPermissions(attrDefUserPermissions);
	}

	/** load OSLC configuration details from the bootstrap */
	public void initialiseOSLCConfiguration(final XmlResultIterator ri, final ConfigurationAccessor oslcConf)
    {
        // This loop advances the same way as setupHomeDatabase: one element per pass, with getNext
        // at the bottom. Each branch looks the element name up again through Element.getElement.
        while (ri.hasElement())
        {

            // The friends configuration data is formatted and written to the friends config file.
            if (Element.FRIEND_CONFIG_DATA == Element.getElement(ri.getElementName()))
            {
                // The DATA attribute holds the friends XML as text. It is formatted before it is
                // checked and written, so the validation and the file both see the same formatted
                // text.
                String friendsXML = ri.getAttribute(Attribute.DATA);
                friendsXML = XmlUtils.getFormattedXml(friendsXML);

                // log a warning for friends with a missing title or oauthDomain
                logInvalidOSLCProviders(friendsXML);

                // the file lives below the working directory
                String fileName = System.getProperty("user.dir");
                // The target path is the working directory, then the separator, then the
                // configured relative path. For example, "/opt/app" plus "conf/friends.rdf" gives
                // "/opt/app/conf/friends.rdf".
                Configuration configurationSystem = ConfigurationImpl.getInstance();
                String path = configurationSystem.getStringProperty(ConfigurationDefinition.StringProperty.FRIENDS_CONFIG_PATH);
                fileName = fileName + File.separator + path;

                if (fileName != null)
                {
                    File file = new File(fileName);
                    // If the file cannot be created, the error is only logged. The exists check
                    // that follows then fails, so nothing is written.
                    if (!file.exists())
                    {
                        try
                        {
                            file.createNewFile();
                        }
                        catch (IOException e1)
                        {
                            LogSystem.error(getClass(), "Unable to create file <{0}> because <{1}>", file.getAbsoluteFile(), e1.getMessage());
                        }
                    }
                    // Writing happens only for an existing, writable regular file.
                    // FileOutputStream opens without append, so any earlier content is replaced.
                    if (file != null && file.exists() && file.isFile() && file.canWrite())
                    {
                        try
                        {
                            FileOutputStream fos = new FileOutputStream(fileName);
                            // The XML is written as UTF-8 regardless of the platform's default
                            // encoding.
                            Writer out = new OutputStreamWriter(fos, "UTF-8");
                            out.write(friendsXML);
                            out.close();
                        }
                        catch (FileNotFoundException e)
                        {
                            LogSystem.error(getClass(), "Unable to write file <{0}> because <{1}>", file.getAbsoluteFile(), e.getMessage());
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            LogSystem.error(getClass(), "Unable to write file <{0}> because <{1}>", file.getAbsoluteFile(), e.getMessage());
                        }
                        catch (IOException e)
                        {
                            LogSystem.error(getClass(), "Unable to write file <{0}> because <{1}>", file.getAbsoluteFile(), e.getMessage());
                        }
                    }
                }
            }
            else if (Element.LINK_TO_SERVICE_TYPE == Element.getElement(ri.getElementName()))
            {
                // If LINK_TYPE_URI appears more than once, the last value wins. Every
                // SERVICE_TYPE_URI is collected into the provider list.
                String linkTypeUri = null;
                List<String> providerUris = null;
                for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri))
                {
                    if(null == attr.getAttribute())
                    {
                        continue;
                    }
                    switch (attr.getAttribute())
                    {
                        case LINK_TYPE_URI:
                        {
                            linkTypeUri = attr.getValue();
                            break;
                        }
                        case SERVICE_TYPE_URI:
                        {
                            if(null == providerUris)
                            {
                                providerUris = new ArrayList<String>(1);
                            }
                            providerUris.add(attr.getValue());
                            break;
                        }
                        default:
                            break;
                    }
                }
                // An entry is added only when the element carried both a link type and at least
                // one service type URI.
                if(null != linkTypeUri && null != providerUris)
                {
                    oslcConf.addLinkToServicesEntry(linkTypeUri, providerUris);
                }
            }
            else if (Element.GLOBAL_CONFIGURATION_SERVER == Element.getElement(ri.getElementName()))
            {
               // xri walks the children of the global configuration server element, and each child
               // describes one server.
               XmlResultIterator xri = ri.getChildIterator();
               while(xri.hasElement()){
                // Both values are reset for every child, so a server lacking an attribute never
                // inherits one from the server before it.
                String gcServerTitle = null;
                String gcConfigurationPickerURL = null;
                // ri and xri share one stream reader, which stands on the current child here: each
                // child supplies one server's title and picker URL.
                for (ErsAttribute ersAttr : ErsXmlUtils.getAttributes(ri))
                {
                    if (null == ersAttr.getAttribute())
                    {
                        continue;
                    }
                    switch (ersAttr.getAttribute())
                    {
                        case GC_SERVER_TITLE:
                            gcServerTitle = ersAttr.getValue();
                            break;
                        case GC_SERVER_CONFIGURATION_PICKER_URL:
                            gcConfigurationPickerURL = ersAttr.getValue();
                            break;
                        default:
                            break;
                    }
                }
                // A server with a missing or empty title is skipped. A null picker URL is still
                // passed through.
                if (gcServerTitle != null && !gcServerTitle.isEmpty())
                {
                    oslcConf.addGCServersToConfig(gcServerTitle,gcConfigurationPickerURL);
                }
                xri.getNext();
              }
            }
            else if (Element.PROVIDER == Element.getElement(ri.getElementName()))
            {
                // The provider is filled from whichever attributes are present. It is added even
                // when none of them match.
                ProviderImpl provider = new ProviderImpl();
                String serviceTypeUri = null;
                String providerKey = null;
                for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri))
                {
                    if(null == attr.getAttribute())
                    {
                        continue;
                    }
                    switch (attr.getAttribute())
                    {
                        case SERVICE_TYPE_URI:
                        {
                            serviceTypeUri = attr.getValue();
                            provider.setServiceTypeURI(serviceTypeUri);
                            break;
                        }
                        case CONSUMER_KEY:
                        {
                            provider.setConsumerKey(attr.getValue());
                            break;
                        }
                        case SERVER_ROOT_SERVICES_URI:
                        {
                            provider.setRootServicesURL(attr.getValue());
                            break;
                        }
                        case URI:
                        {
                            providerKey = attr.getValue();
                            provider.setServiceDocumentURL(providerKey);
                            break;
                        }
                        case SHARED_SECRET:
                        {
                            provider.setSharedSecret(attr.getValue());
                            break;
                        }
                        case TITLE:
                        {
                            provider.setTitle(attr.getValue());
                            break;
                        }
                        case LINKS_FORWARD:
                        {
                            // Boolean.parseBoolean yields true only for "true" in any letter case.
                            // Any other value, including null, gives false.
                            provider.setForwardLinking(Boolean.parseBoolean(attr.getValue()));
                            break;
                        }
                        case LINKS_BACKWARD:
                        {
                            provider.setBackwardLinking(Boolean.parseBoolean(attr.getValue()));
                            break;
                        }
                        case LINK_DISCOVERY:
                        {
                            provider.doLinkDiscovery(attr.getValue());
                            break;
                        }
                        case GC_AWARE:
                        {
                            // Integer.parseInt throws NumberFormatException for text that is not a
                            // whole number. Nothing here catches it, so it leaves this method.
                            provider.gcAware(Integer.parseInt(attr.getValue()));
                            break;
                        }
                        default:
                            break;
                    }
                }
                // The provider is registered before its children are read. Its link configs are
                // added separately, keyed by link type.
                oslcConf.addProvider(provider);
                XmlResultIterator cri = ri.getChildIterator();
                while (cri.hasElement())
                {
                    if(Element.CALM_LINK_CONFIG == Element.getElement(cri.getElementName()))
                    {
                        // Each CALM_LINK_CONFIG child takes the service type URI and the URI value
                        // from its parent provider. Either stays null if the provider element
                        // lacked that attribute.
                        CalmLinkConfigImpl calmLinkConfig = new CalmLinkConfigImpl();
                        String linkType = null;
                        calmLinkConfig.addServiceTypeUri(serviceTypeUri);
                        calmLinkConfig.setProviderKey(providerKey);
                        for (ErsAttribute attr : ErsXmlUtils.getAttributes(cri))
                        {
                            // As in the other attribute loops, an attribute whose getAttribute()
                            // is null is skipped before this switch.
                            if(null == attr.getAttribute())
                            {
                                continue;
                            }
                            switch (attr.getAttribute())
                            {
                                case LINK_TYPE_URI:
                                {
                                    linkType = attr.getValue();
                                    break;
                                }
                                case NAME:
                                {
                                    calmLinkConfig.setName(attr.getValue());
                                    break;
                                }
                                case CATALOG_ELEMENT_NAME:
                                {
                                    calmLinkConfig.setCatalogElementName(attr.getValue());
                                    break;
                                }
                                case MAY_CREATE:
                                {
                                    calmLinkConfig.setMayCreate(attr.getValue());
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // A link config is registered only when it names a link type, because that
                        // value is its key in the configuration.
                        if(null != linkType)
                        {
                            oslcConf.addCalmLinkConfig(linkType, calmLinkConfig);
                        }
                    }
                    cri.getNext();
                }
			}
			else if (Element.DXL_SERVICES == Element.getElement(ri.getElementName()))
			{
				// A DXL services config is built from its name and description and is always
				// added, even when neither attribute is present.
				DXLServicesConfigImpl dxlServicesConfig = new DXLServicesConfigImpl();
				for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri))
				{
					// Null check before the switch, as in the LINK_TO_SERVICE_TYPE and
					// PROVIDER branches.
					if(null == attr.getAttribute())
					{
						continue;
					}
					switch (attr.getAttribute())
					{
						case NAME:
						{
							dxlServicesConfig.setName(attr.getValue());
							break;
						}
						case DESCRIPTION:
						{
							dxlServicesConfig.setDescription(attr.getValue());
							break;
						}
						default:
							break;
					}
				}
				oslcConf.addDXLServicesConfig(dxlServicesConfig);
			}
			// Get the items one element at a time
			ri.getNext();
		}
	}

    /**
     * Logs a warning for each OSLC provider in the friends configuration that
     * cannot be used. This is the case for the following setups:
     *
     * The OSLC provider title is NULL
     * The OSLC provider oauthDomain is NULL or empty
     *
     */
    public void logInvalidOSLCProviders(String xml)
	{
        try
        {
            Document document = XmlUtils.buildDocumentFromString(xml, true);

            // All the XPath expressions below are absolute. The relative context therefore does
            // not narrow them; the index alone picks which Friend is read.
            JXPathContext xpathContext = JXPathContext.newContext(document);

            // index is 1-based to match the XPath positional predicate. For example, the third
            // pointer gives index 3 and reads /rdf:RDF/jd:Friend[3]/dc:title.
            int index = 1;
            Iterator iter = xpathContext.iteratePointers("/rdf:RDF/jd:Friend");
            while(iter.hasNext())
            {
                Pointer provider = (Pointer) iter.next();
                JXPathContext relativeContext = xpathContext.getRelativeContext(provider);
                try
                {
                    String title = (String) relativeContext.getValue("/rdf:RDF/jd:Friend["+index+"]/dc:title/.");
                    // A missing title is thrown to the outer catch. That catch logs the generic
                    // warning, since there is no title to name.
                    if(title == null)
                        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The OSLC Provider title can not be null.");
                    try
                    {
                        // The oauthDomain comes from the rdf:resource attribute. A null or blank
                        // value is thrown into the inner catch, which logs a warning naming the
                        // provider's title.
                        String value = (String) relativeContext.getValue("/rdf:RDF/jd:Friend["+index+"]/jfs:oauthDomain/@rdf:resource");
                        if(value == null)
                        {
                            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The OSLC Provider oauthDomain for [" +title +"] is null.");
                        }
                        if(value.trim().length() == 0)
                        {
                            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The OSLC Provider oauthDomain ["+title+"] is empty.");
                        }
                    }
                    catch(Exception ex)
                    {
                        // The exception text goes only to the debug log. The boxed warning below
                        // is always logged.
                        if(LogSystem.isDebugEnabled(this.getClass()))
                        {
                            LogSystem.debug(this.getClass(), "The OSLC Provider oauthDomain for [" +title +"] is invalid: " + ex.getMessage());
                        }
                        StringBuilder buf = new StringBuilder();
                        buf.append("\n");
                        buf.append("\n=================================================================================");
                        buf.append("\n");
                        buf.append("\nThe oauthDomain for OSLC Provider ["+title+"] is invalid.");
                        buf.append("\n");
                        buf.append("\nAttempting to access the OSLC services on ["+title+"] will display an error.");
                        buf.append("\n");
                        buf.append("\n=================================================================================");
                        buf.append("\n");
                        LogSystem.warn(this.getClass(), buf.toString());
                    }
                }
                catch(Exception ex)
                {
                    // This catch also receives any XPath error raised while reading the title.
                    if(LogSystem.isDebugEnabled(this.getClass()))
                    {
                        LogSystem.debug(this.getClass(), "Unable to process OSLC Provider friend entry." + ex.getMessage());
                    }
                    StringBuilder buf = new StringBuilder();
                    buf.append("\n");
                    buf.append("\n=================================================================================");
                    buf.append("\n");
                    buf.append("\nThe friendsconfig.rdf file contains an invalid server entry.");
                    buf.append("\n");
                    buf.append("\nAttempting to access the OSLC services on the server will display an error.");
                    buf.append("\n");
                    buf.append("\n=================================================================================");
                    buf.append("\n");
                    LogSystem.warn(this.getClass(), buf.toString());
                }
                // index is incremented after every Friend, including failed ones, so it stays
                // aligned with the pointer iterator.
                index++;

            }
        }
        catch(Exception ex)
        {
            // A parse or XPath failure of the whole document lands here, and no per-provider
            // warnings are logged.
            ex.printStackTrace();
        }
    }

	/**
	 * Register the base Kinds named in the child attributes with the database.
	 */
	public void updateBaseInformation(final XmlResultIterator parentIterator,
									  final Database database,
									  final TypeSystemAccesser typeSystemManager)
	{
		// The attributes are read from the element the child iterator first stands on.
		XmlResultIterator ri = parentIterator.getChildIterator();
		for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri))
		{
			// a null attribute is not in kindMap
			KindType kindType = kindMap.get(attr.getAttribute());
			// Attributes not listed in kindMap yield null and are ignored.
			if (kindType != null)
			{
				// The kind is looked up through the type system by the attribute's GUID and
				// registered under its KindType.
				database.addBaseKind(kindType, typeSystemManager.aquireKind(attr.getGuid()));
			}
		}
	}

	// dependencies :
	private final ErsAttributeTypeBuilder ersAttributeTypeBuilder;
	/**
	 * Held here so the same instance is the one shared with the kind and hierarchy builders.
	 */
	private final ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder;
	private final ErsKindBuilder ersKindBuilder;
	private final ErsHierarchyObjectBuilder ersHierarchyObjectBuilder;
	/**
	 * Filled once by the static block when the class loads, and read only by
	 * updateBaseInformation. It maps eleven kind attributes to their KindType.
	 */
	private static final HashMap<Attribute, KindType> kindMap = new HashMap<Attribute, KindType>();
	static
	{
		kindMap.put(Attribute.BACKGROUND_KIND, KindType.BACKGROUND);
		kindMap.put(Attribute.DATABASE_KIND, KindType.DATABASE);
		kindMap.put(Attribute.DOCUMENT_KIND, KindType.DOCUMENT);
		kindMap.put(Attribute.FOLDER_KIND, KindType.FOLDER);
		kindMap.put(Attribute.BASELINE_KIND, KindType.BASELINE);
		kindMap.put(Attribute.HEADING_KIND, KindType.HEADING);
		kindMap.put(Attribute.INFORMATION_KIND, KindType.INFORMATION_OBJECT);
		kindMap.put(Attribute.LINK_KIND, KindType.LINK);
		kindMap.put(Attribute.LINK_SET_KIND, KindType.LINK_SET);
		kindMap.put(Attribute.PROJECT_KIND, KindType.PROJECT);
		kindMap.put(Attribute.REQUIREMENT_KIND, KindType.REQUIREMENT);
	}
}
