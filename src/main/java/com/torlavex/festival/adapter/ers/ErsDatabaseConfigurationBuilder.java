/*
 * Fills a DatabaseConfigurationImpl from an ERS server XML response that an XmlResultIterator
 * walks. updateConfiguration first copies connection attributes from the root element, then visits
 * each child in document order and dispatches on its element type to a private helper. Predicate
 * mapping children are built into one PredicateMapping from attribute type sets, attribute
 * definition sets, link predicates and shape sets. The other children fill in settings, SSO and
 * password rules. Every loop advances with getNext after its switch, and each helper works on its
 * own child iterator, so nesting follows the XML tree.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.PredicateMapping;
import com.torlavex.festival.datamodel.api.SSOProperties;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.PredicateMappingImpl;
import com.torlavex.festival.datamodel.impl.data.SSOPropertiesImpl;
import com.torlavex.festival.datamodel.impl.data.ShapesImpl;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ERS <code>ErsDatabaseConfigurationBuilder</code> class serves to fill out attribute
 * definition and/or type lists, as well as predicate mappings sets.
 *
 */
public class ErsDatabaseConfigurationBuilder implements ErsConstants {

    /**
     * Created by the constructor rather than injected, so every builder instance has its own type
     * builder that fills the supplied TypeSystemAccesser.
     */
    private final ErsAttributeTypeBuilder ersAttributeTypeBuilder;
    /**
     * Injected so callers choose how attribute definitions are turned into objects;
     * updatePredicateMappings is its only user here.
     */
    private final ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder;

    /**
     * Constructor to allow for injection of atttribute definition builder.
     * @param ersAttributeDefinitionBuilder  An implementation of the {@link ErsAttributeDefinitionBuilder}
     *                                       interface.
     */
    public ErsDatabaseConfigurationBuilder(
            ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder) {
        this.ersAttributeDefinitionBuilder = ersAttributeDefinitionBuilder;
        // Only the definition builder comes from outside; the type builder has no constructor
        // arguments.
        this.ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
    }

    /**
     * Populates a database configuration as provided by the ERS Server.
     *
     * @param ri   The {@link XmlResultIterator} to iterate through for results.
     * @param objectManager  The {@link ObjectManager} to use.
     * @param typeSystemManager  The {@link TypeSystemAccesser} to use.
     * @param databaseConfiguration The {@link DatabaseConfigurationImpl} to populate.
     *
     * @return  always <code>true</code>.
     */
    public boolean updateConfiguration(XmlResultIterator ri,
                                       ObjectManager objectManager,
                                       TypeSystemAccesser typeSystemManager,
                                       DatabaseConfigurationImpl databaseConfiguration) {
        // Connection values come from attributes of the current (root) element, so they are read
        // before the iterator moves to the children.
        updateConnectionValues(ri, databaseConfiguration);
        XmlResultIterator children = ri.getChildIterator();
        while (children.hasElement()) {

            // Element types with no case here, such as unexpected siblings, fall through the
            // switch and are skipped without logging, unlike the helpers' default branches.
            switch (Element.getElement(children.getElementName())) {
                case PREDICATE_MAPPING:
                    // The three attributes of the mapping element are read before descending,
                    // because the child iterator only sees nested elements.
                    String publishedDate = children.getAttribute(Attribute.PUBLISHED_DATE);
                    String predicateMappingGuidStr = children.getAttribute(Attribute.GUID);
                    // The GUID string is wrapped as an ErsGuid here so PredicateMappingImpl gets a
                    // Guid instead of raw text.
                    Guid predicateMappingGuid = new ErsGuid(predicateMappingGuidStr);
                    String predicateMappingUri = children.getAttribute(Attribute.URI);
                    // Called once for each predicate mapping element, so each such element builds
                    // and sets a fresh PredicateMapping.
                    updatePredicateMappings(children.getChildIterator(),
                                            objectManager, typeSystemManager, databaseConfiguration,
                                            publishedDate, predicateMappingGuid, predicateMappingUri);
                    break;
                case DWA_SETTINGS:
                    Map<String, String> properties = getDwaSettings(children.getChildIterator());
                    databaseConfiguration.setConfigurationProperties(properties);
                    break;
                case SSO:
                    SSOProperties ssoProperties = getSSOProperties(children.getChildIterator());
                    databaseConfiguration.setSSOProperties(ssoProperties);
                    break;
                case AUTHENTICATION:
                    getAuthenticationSettings(children.getChildIterator(), databaseConfiguration);
                    break;
            }

            // Moves to the next sibling; without it hasElement would keep reporting the same child
            // and the loop would not end.
            children.getNext();
        }
        return true;
    }

    /**
     * Updates the database configuration with connection information.
     */
    private void updateConnectionValues(XmlResultIterator ri, DatabaseConfigurationImpl
                                        databaseConfiguration) {

        // All connection values are stored as raw attribute strings; the port is not converted to
        // a number here.
        databaseConfiguration.setRepositoryId(ri.getAttribute(Attribute.REPOSITORY_ID));
        databaseConfiguration.setDwaProtocol(ri.getAttribute(Attribute.DWA_PROTOCOL));
        databaseConfiguration.setDwaHost(ri.getAttribute(Attribute.DWA_HOST));
        databaseConfiguration.setDwaPort(ri.getAttribute(Attribute.DWA_PORT));
        databaseConfiguration.setUrlPrefix(ri.getAttribute(Attribute.URL_PREFIX));
        // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives true
        // while "yes", "1" or an absent attribute gives false.
        databaseConfiguration.setUsingTds(Boolean.parseBoolean
                                          (ri.getAttribute(Attribute.TDS_ENABLED)));
        databaseConfiguration.setSupportLinkDiscoveryViaOSLCQueries
            (Boolean.parseBoolean
             (ri.getAttribute(Attribute.SUPPORT_LINK_DISCOVERY_VIA_OSLC_QUERIES)));

        databaseConfiguration.setMinClientVersion(ri.getAttribute(Attribute.MINIMUM_CLIENT_VERSION));
    }

    /**
     * Retrieves the various predicate mapping sets and updates the database configuration supplied
     * with this information.
     *
     * @param ri   The {@link XmlResultIterator} to iterate through for results.
     * @param objectManager  The {@link ObjectManager} to use.
     * @param typeSystemManager  The {@link TypeSystemAccesser} to use.
     * @param databaseConfiguration The {@link DatabaseConfigurationImpl} to populate.
     */
    public void updatePredicateMappings(XmlResultIterator ri,
                                         ObjectManager objectManager,
                                         TypeSystemAccesser typeSystemManager,
                                         DatabaseConfigurationImpl databaseConfiguration,
                                         String publishedDate, Guid predicateMappingGuid,
                                         String predicateMappingUri) {

        // Stays null unless a default link predicate element appears; PredicateMappingImpl then
        // receives null.
        String defaultLinkPredicateUriMapping = null;
        // Null unless a SHAPES element is present, unlike the two maps below, which start empty.
        Map<String, Shapes> shapeSets = null;
        Map<Guid, String> linkModulePredicates = new HashMap<Guid, String>();
        // Passed to the attribute definition builder, which can add per-definition permissions;
        // the map is not used after the loop.
        Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();
        // Always TRUE in this method and passed through to the attribute definition builder
        // unchanged.
        Boolean HAS_GLOBAL_MAPPINGS = Boolean.TRUE;

        while (ri.hasElement()) {

            switch (Element.getElement(ri.getElementName())) {
                case ATTRIBUTE_TYPE_SET:
                    // Attribute types are written into typeSystemManager, the same accessor later
                    // handed to PredicateMappingImpl.
                    ersAttributeTypeBuilder.updateObjects(ri.getChildIterator(), typeSystemManager);
                    break;
                case ATTRIBUTE_DEFINITION_SET:
                    // Definitions get the mapping URI from the enclosing predicate mapping
                    // element, so definitions from different mappings can be told apart.
                    ersAttributeDefinitionBuilder.updateObjects(ri.getChildIterator(),
                                                                objectManager, typeSystemManager,
                                                                attrDefUserPermissions,
                                                                predicateMappingUri,
                                                                HAS_GLOBAL_MAPPINGS);
                    break;
                case DEFAULT_LINK_PREDICATE_MAPPING:
                    // If several default link predicate elements occur, each call replaces the
                    // value, so the last one wins.
                    defaultLinkPredicateUriMapping = updateDefaultLinkPredicateMapping(ri.
                            getChildIterator());
                    break;
                case LINK_PREDICATE_MAPPING:
                    updateLinkPredicateUris(ri.getChildIterator(), linkModulePredicates);
                    break;
                case SHAPES:
                    // A second SHAPES element replaces the whole map from the first rather than
                    // merging into it.
                    shapeSets = updateShapes(ri.getChildIterator());
                    break;
                default:
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(), "Skipping unknown predicate mapping element <{0}>",
                                new Object[]{ri.getElementName()});
                    }
                    break;
            }

            ri.getNext();
        }

        // Built only after every child is read, so it sees the final default predicate, link map
        // and shape sets whatever their order in the XML.
        PredicateMapping predicateMapping = new PredicateMappingImpl(publishedDate,
                                                                     predicateMappingGuid,
                                                                     typeSystemManager,
                                                                     defaultLinkPredicateUriMapping,
                                                                     linkModulePredicates,
                                                                     shapeSets);

        databaseConfiguration.setPredicateMapping(predicateMapping);

    }

    /**
     * Returns the PREDICATE_URI of the last LINK_PREDICATE child, or null when there is none;
     * other children are logged at debug level and ignored.
     */
    private String updateDefaultLinkPredicateMapping(XmlResultIterator ri) {

        String predicateUri = null;

        while (ri.hasElement()) {

            switch (Element.getElement(ri.getElementName())) {
                case LINK_PREDICATE:
                    predicateUri = ri.getAttribute(Attribute.PREDICATE_URI);
                    break;
                default:
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(),
                                "Skipping unknown default link type predicate mapping element <{0}>",
                                new Object[]{ri.getElementName()});
                    }
                    break;
            }
            ri.getNext();
        }

        return predicateUri;
    }

    /**
     * Fills the caller's map in place, keyed by link module GUID; a later entry for the same
     * module overwrites an earlier one.
     */
    private void updateLinkPredicateUris(XmlResultIterator ri, Map<Guid, String> linkModulePredicates) {
        while (ri.hasElement()) {

            switch (Element.getElement(ri.getElementName())) {
                case LINK_PREDICATE:
                    Guid linkModuleGuid;
                    // Link predicates without a LINK_MODULE attribute give a null GUID and are
                    // dropped, since the map needs a module key.
                    linkModuleGuid = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.LINK_MODULE);

                    if (linkModuleGuid != null) {
                        // The URI is stored as read, so an entry can map a module to null when the
                        // attribute is absent.
                        String predicateUri = ri.getAttribute(Attribute.PREDICATE_URI);
                        linkModulePredicates.put(linkModuleGuid, predicateUri);
                    }
                    break;
                default:
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(),
                                "Skipping unknown link module predicate mapping element <{0}>",
                                new Object[]{ri.getElementName()});
                    }
                    break;
            }
            ri.getNext();
        }
    }

    /**
     * Only REPORTING children are recognized; their content is keyed by the REPORTING type id, so
     * a repeated REPORTING element replaces the earlier one.
     */
    private Map<String, Shapes> updateShapes(XmlResultIterator ri) {

        Map<String, Shapes> shapeSets = new HashMap<String, Shapes>();

        while (ri.hasElement()) {
            switch (Element.getElement(ri.getElementName())) {
                case REPORTING:
                    Shapes shape = getShapeSetContent(ri.getChildIterator(),
                            ShapesImpl.ShapesType.REPORTING.getId());
                    shapeSets.put(ShapesImpl.ShapesType.REPORTING.getId(), shape);
                    break;
                default:
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(), "Skipping unknown shape set element <{0}>",
                                new Object[]{ri.getElementName()});
                    }
                    break;
            }
            ri.getNext();
        }

        return shapeSets;
    }

    /**
     * Collects predicate URIs in two sets, so duplicates collapse: two REQUIREMENT children with
     * the same URI give one entry.
     */
    private Shapes getShapeSetContent(XmlResultIterator ri, String shapeId) {

        Set<String> requirementPredicateUris = new HashSet<String>();
        Set<String> requirementCollectionPredicateUris = new HashSet<String>();
        String predicateUri = null;

        Shapes shapes;

        while (ri.hasElement()) {
            switch (Element.getElement(ri.getElementName())) {
                case REQUIREMENT:
                    predicateUri = ri.getAttribute(Attribute.PREDICATE_URI);
                    // Children without a PREDICATE_URI are skipped rather than adding null to the
                    // set.
                    if (predicateUri != null) {
                        requirementPredicateUris.add(predicateUri);
                    }
                    break;
                case REQUIREMENT_COLLECTION:
                    predicateUri = ri.getAttribute(Attribute.PREDICATE_URI);
                    if (predicateUri != null) {
                        requirementCollectionPredicateUris.add(predicateUri);
                    }
                    break;
                default:
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(), "Skipping unknown shape content element <{0}>",
                                new Object[]{ri.getElementName()});
                    }
                    break;
            }
            ri.getNext();
        }

        // Created even when no children were read, giving a shape with two empty sets.
        shapes = new ShapesImpl(shapeId, requirementPredicateUris,
                requirementCollectionPredicateUris);

        return shapes;

    }

    /**
     * Builds a name-to-value map from DWA_SETTING children; a repeated name keeps the last value.
     */
    private Map<String, String> getDwaSettings(XmlResultIterator ri) {

        Map<String, String> properties = new HashMap<String, String>();
        String name = null;
        String value = null;

        while (ri.hasElement()) {
            switch (Element.getElement(ri.getElementName())) {
                case DWA_SETTING:
                    name = ri.getAttribute(Attribute.NAME);
                    value = ri.getAttribute(Attribute.VALUE);
                    // A null or empty name skips the entry silently, while a named setting with no
                    // value is logged as a warning.
                    if (name != null && name.length() > 0) {
                        if (value != null) {
                            if (LogSystem.isTraceEnabled(getClass())) {
                                LogSystem.trace(getClass(),
                                        "Adding dwa setting <{0}> with value <{1}>",
                                        new Object[]{name, value });
                            }
                            properties.put(name, value);
                        } else {
                            LogSystem.warn(getClass(),
                                    "Skipping invalid value for dwa setting element <{0}>",
                                    new Object[]{name});
                        }
                    }
                    break;
                default:
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(), "Skipping unknown dwa setting element <{0}>",
                                new Object[]{ri.getElementName()});
                    }
                    break;
            }
            ri.getNext();
        }
        return properties;
    }

    /**
     * Each missing property becomes an empty string, so SSOPropertiesImpl never receives null;
     * with none set, all five values are "".
     */
    private SSOProperties getSSOProperties(XmlResultIterator ri) {
        // SSO settings are taken from system properties, not from the server response.
        String authServerUri = System.getProperty("test.sso.auth.server.uri");
        authServerUri = authServerUri == null ? "" : authServerUri;
        String proxyServerUri = System.getProperty("test.sso.proxy.server.uri");
        proxyServerUri = proxyServerUri == null ? "" : proxyServerUri;
        String clientId = System.getProperty("test.sso.client.id");
        clientId = clientId == null ? "" : clientId;
        String clientSecret = System.getProperty("test.sso.client.secret");
        clientSecret = clientSecret == null ? "" : clientSecret;
        String redirectUri = System.getProperty("test.sso.redirect.uri");
        redirectUri = redirectUri == null ? "" : redirectUri;
        SSOProperties ssoProperties = new SSOPropertiesImpl(authServerUri, proxyServerUri, clientId,
                clientSecret, redirectUri);
        return ssoProperties;
    }

    /**
     * Writes to the configuration only inside the USERNAME_PASSWORD case; if that element is
     * absent, the local defaults are never applied and the configuration keeps its earlier values.
     */
    private void getAuthenticationSettings(XmlResultIterator ri,
                                           DatabaseConfigurationImpl databaseConfiguration) {

        boolean usePasswords = true;
        // Local default that is overwritten as soon as the element is parsed, so it matters only
        // inside this method.
        int minPasswordLen = 6;
        boolean requireAlpha = false;
        boolean requireNumeral = false;
        boolean requireSymbol = false;

        while (ri.hasElement()) {
            switch (Element.getElement(ri.getElementName())) {
                case USERNAME_PASSWORD:
                    usePasswords = Boolean.parseBoolean
                                   (ri.getAttribute(Attribute.USE_PASSWORDS));
                    // A MIN_PASSWORD_LENGTH value that is not a decimal integer makes
                    // Integer.parseInt throw NumberFormatException, which ends
                    // updateConfiguration.
                    minPasswordLen = Integer.parseInt
                                   (ri.getAttribute(Attribute.MIN_PASSWORD_LENGTH));
                    requireAlpha = Boolean.parseBoolean
                                    (ri.getAttribute(Attribute.REQUIRE_ALPHA_IN_PASSWORD));
                    requireNumeral = Boolean.parseBoolean
                                       (ri.getAttribute(Attribute.REQUIRE_NUMBER_IN_PASSWORD));
                    requireSymbol  = Boolean.parseBoolean
                                      (ri.getAttribute(Attribute.REQUIRE_SYMBOL_IN_PASSWORD));

                    // All five settings are written together, so a repeated USERNAME_PASSWORD
                    // element fully replaces the values set by an earlier one.
                    databaseConfiguration.setUsePasswords(usePasswords);
                    databaseConfiguration.setMinPasswordLen(minPasswordLen);
                    databaseConfiguration.setRequireAlpha(requireAlpha);
                    databaseConfiguration.setRequireNumeral(requireNumeral);
                    databaseConfiguration.setRequireSymbol(requireSymbol);
                    break;
                default:
                    if (LogSystem.isDebugEnabled(getClass())) {
                        LogSystem.debug(getClass(), "Skipping unknown authentication element <{0}>"
                                        , new Object[]{ri.getElementName()});
                    }
                    break;
            }
            ri.getNext();
        }
    }
}
