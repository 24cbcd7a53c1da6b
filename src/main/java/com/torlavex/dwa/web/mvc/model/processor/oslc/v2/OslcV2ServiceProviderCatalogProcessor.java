/*
 * Answers GET requests for an OSLC v2 requirements-management service provider catalog, either the
 * top-level catalog or one scoped to a container addressed by a URN. get validates the request and
 * resolves the parent node. It then calls populate, which walks the children rmCore returns and
 * hands each one, by node type, to populateProject, populateFolder or populateDocument. Those
 * helpers fill two shared maps, catalog URI to title and service provider URI to title, and get
 * places both maps in the model. populateDocument goes on to populateView, which can add one
 * provider per document view. An UncheckedException raised on the way becomes an error view
 * instead of propagating.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.authentication.oauth.v1.OAuthV1ConfigurationDetails;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class OslcV2ServiceProviderCatalogProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {

    /**
     * Collaborators as used here: rmCore resolves GUIDs, URIs and children; rmRest checks
     * addresses, reads titles and descriptions and builds view URIs; rmView lists a document's
     * view definitions.
     */
    private final RmCore rmCore;
    private final RmREST rmRest;
    private final RmView rmView;

    /**
     * Only populateView uses this logger, for its warning; all other logging goes through
     * LogSystem.
     */
    private static final Logger logger = LogManager.getLogger(OslcV2ServiceProviderCatalogProcessor.class);

    public OslcV2ServiceProviderCatalogProcessor(RmCore rmCore, RmREST rmRest, RmView rmView) {
        this.rmCore = rmCore;
        this.rmRest = rmRest;
        this.rmView = rmView;
    }

    /*-------------------------------------------------------------------------------------------
     * Public interface methods.
     *-------------------------------------------------------------------------------------------
     */

    public Set<String> getSupportedRequestMethods() {
        // Only GET is accepted; the set is rebuilt on each call and returned read-only.
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

        // return an unmodifiable set.
        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    public Set<String> getSupportedMimeTypes() {
        // The TreeSet keeps identifiers sorted. The empty entry pairs with the check in get that
        // treats an empty content type like the wildcard and answers with RDF/XML. The error path
        // in get also negotiates against this same set.
        Set<String> supportedMimeTypes = new TreeSet<String>();

        supportedMimeTypes.add("");
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());

        // return an unmodifiable set.
        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    public String getVersion() {
        return OslcVersion.V2.getVersion();
    }

    public ModelAndView get(KeyValueStore<String, String> requestDetails,
                            KeyValueStore<String, String> requestHeaders,
                            KeyValueStore<String, String> requestParams) {

        ModelAndView modelAndView = null;

        try {
            //
            // Verify the request parameters
            //

            // No parent URN means the top level catalog is requested.
            TorlavexUrn parentUrn = RequestUtils.getRequestUrn(requestDetails, requestParams, true);
            // getRequestUrn may return null here, and null selects the top-level catalog; any
            // other URN must pass the two container checks below before anything is read.
            boolean isTopLevel = parentUrn==null;
            if (!isTopLevel) {
                // Is the Urn a Container/Project?
                RequestUtils.verifyAddressType(rmRest, Address.DestinationType.CONTAINER, parentUrn, "urn", "");
                RequestUtils.verifyResourceExists(rmRest, Address.DestinationType.CONTAINER, parentUrn);
            }
            //
            // Now get the required response details.  Assume that the caller may accept anything.  If there is any content
            // then base the mime type on the accept mime type, else use the default (RDF/XML).
            //
            String contentType = getContentType(requestHeaders);
            // A wildcard or empty value is replaced by RDF/XML; any other value, such as the plain
            // XML type, is used as is.
            if (contentType.equals(WebConstants.MimeType.WILDCARD.getIdentifier()) || contentType.equals("")) {
                contentType = WebConstants.MimeType.XML_RDF.getIdentifier();
            }

            // Get Specialisation values
            Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails,
                    requestHeaders,
                    requestParams);


            // Both maps are keyed by URI with the title as value, so a URI put twice keeps only
            // the last title, and a HashMap gives the entries no order.
            Map<String, String> rmServiceProviderCatalogs = new HashMap<String,String>();
            Map<String, String> rmServiceProviders = new HashMap<String,String>();

            // With no URN the catalog is rooted at the root GUID of the default repository, so the
            // title and description come from that root node.
            Guid parentGuid = parentUrn==null ? rmCore.getRootGuid(rmRest.getDefaultRepositoryUrn()) : rmCore.getGuid(parentUrn);
            String parentTitle = rmRest.getTitle(parentGuid);
            String description = rmRest.getDescription(parentGuid);

            //
            //  Get all Catalogs and services for our resource
            //

            populate(parentTitle, parentGuid, rmServiceProviderCatalogs, rmServiceProviders, isTopLevel, specialisations);

            // Create the RDF 'about' Url.
            String urnQueryStringParam = parentUrn==null ? "" : parentUrn.toUrnString();
            // The catalog's own URI is built from the URN string, or from an empty string for the
            // top-level catalog.
            String rdfAboutUrl = getUriBuilder().getServiceProviderCatalogUri(urnQueryStringParam);

            DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
            String baseUri = databaseConfiguration.getDwaUri();

            // hasText rejects null, empty and whitespace-only values, so a blank configured URI is
            // logged and the request fails with an INVALID_CONFIGURATION OslcException.
            if (!StringUtils.hasText(baseUri)) {
                // We should not have got this far without these properties set, so something is wrong.
                LogSystem.error(this.getClass(), "The Database Configuration values are either invalid or have not been set.", new Object[]{});
                throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
            }

            // The OAuth details are derived from the same base URI, and the view receives both.
            OAuthV1ConfigurationDetails oauthConfigurationDetails = new OAuthV1ConfigurationDetails(baseUri);

            //
            // Create the model and view.
            //
            modelAndView = new ModelAndView(WebConstants.GetOslcV2ServiceProviderCatalogViewDefinition.VIEW_NAME);

            // Protocol.
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());

            // Exchange Data
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("BASE_URI", baseUri);
            modelAndView.addObject("TITLE", parentTitle);
            modelAndView.addObject("DESCRIPTION", description);
            modelAndView.addObject("DOMAIN", OslcV2Rm.getURI());
            modelAndView.addObject("SERVICE_PROVIDER_CATALOGS", rmServiceProviderCatalogs);
            modelAndView.addObject("SERVICE_PROVIDERS", rmServiceProviders);
            modelAndView.addObject("OAUTH_CONFIGURATION_DETAILS",oauthConfigurationDetails);

        } catch (UncheckedException ue) {

            // Build the error view and the return message

            // Get the mime type from the http request accept header, but if null just use the default (RDF/XML).
            String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
            // The error path negotiates the Accept header against getSupportedMimeTypes instead of
            // reusing contentType from the try block, which may not have been set when the failure
            // happened; if nothing matches, RDF/XML is used.
            contentType = (contentType==null) ? WebConstants.MimeType.XML_RDF.getIdentifier() : contentType;
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
        }

        return modelAndView;
    }


    /*-------------------------------------------------------------------------------------------
    * Private helper methods.
    *-------------------------------------------------------------------------------------------
    */

    private void populate(String parentTitle, Guid parentGuid, Map<String, String> rmServiceProviderCatalogs, Map<String, String> rmServiceProviders, boolean isTopLevel, Collection<OslcV2Resource.Specialisation> specialisations) {

        // Each helper recomputes this flag from the same specialisations collection, so all of
        // them agree on reporting mode.
        boolean isReporting = specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11);

        NodeResults<TreeNode> children = rmCore.getChildren(null, parentGuid, true);

        // Add the catalogs and service providers for each child.
        for (TreeNode node : children.getNodes()) {

            // Projects become both a sub-catalog and a service provider, folders only a
            // sub-catalog, and documents only service providers (one for the document, plus
            // possibly one per view through populateView); nodes of any other type add nothing.
            if (node.getType().equals(Node.Type.PROJECT)) {
                populateProject(node, rmServiceProviderCatalogs, rmServiceProviders, specialisations);
            } else if (node.getType().equals(Node.Type.FOLDER)) {
                populateFolder(node, rmServiceProviderCatalogs);
            } else if (node.getType().equals(Node.Type.DOCUMENT)) {
                populateDocument(node,rmServiceProviders, specialisations);
            }
        }

        // The top level catalog lists its own service provider, except for reporting requests.
        if (isTopLevel && !isReporting) {
            // Inside this branch isReporting is always false, so the non-reporting provider URI is
            // built. It is titled with the parent's title, which for the top level is the
            // repository root's title.
            String serviceProviderUri = getUriBuilder().getServiceProviderUri(isReporting);
            rmServiceProviders.put(serviceProviderUri, parentTitle);
        }

    }

    private void populateProject(TreeNode node,
                                 Map<String, String> rmServiceProviderCatalogs,
                                 Map<String, String> rmServiceProviders,
                                 Collection<OslcV2Resource.Specialisation> specialisations) {

        boolean isReporting = specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11);

        // The node URI is reduced to its URN, and that one URN string keys both the nested catalog
        // URI and the provider URI, so both entries get the same title, the node's primary
        // attribute value.
        String containerUri = rmCore.getUri(node.getGuid());
        Urn catalogUrn = UriUtils.extractUrn(containerUri);
        String catalogTitle = node.getPrimaryAttributeValue();
        String serviceProviderCatalogUri = getUriBuilder().getServiceProviderCatalogUri(catalogUrn.toUrnString());
        String serviceProviderServiceUri = getUriBuilder().getServiceProviderUri(catalogUrn.toUrnString(), isReporting);
        rmServiceProviderCatalogs.put(serviceProviderCatalogUri, catalogTitle);
        rmServiceProviders.put(serviceProviderServiceUri,catalogTitle);

    }

    /**
     * Folders add a catalog entry only; unlike projects they never add a service provider.
     */
    private void populateFolder(TreeNode node, Map<String, String> rmServiceProviderCatalogs) {

        String containerUri = rmCore.getUri(node.getGuid());
        Urn catalogUrn = UriUtils.extractUrn(containerUri);
        String catalogTitle = node.getPrimaryAttributeValue();
        String serviceProviderCatalogUri = getUriBuilder().getServiceProviderCatalogUri(catalogUrn.toUrnString());
        rmServiceProviderCatalogs.put(serviceProviderCatalogUri, catalogTitle);

    }

    private void populateDocument(TreeNode node, Map<String, String> rmServiceProviders, Collection<OslcV2Resource.Specialisation> specialisations) {

        boolean isReporting = specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11);

        // In a reporting context, skip modules outside the reporting working set.
        if (isReporting && !rmCore.hasWorkingSet(node.getGuid(), Mapping.WorkingSet.Reporting)) {
            // The isDebugEnabled guard avoids building the argument array when debug output is
            // off.
            if (LogSystem.isDebugEnabled(this.getClass())) LogSystem.debug(this.getClass(), "Skipping guid <{0}> because the module is not in the reporting working set", new Object[]{node.getGuid()});
            return;
        }

        // The document's own provider goes in before any view providers, and in a reporting
        // context its URI uses the reporting form.
        String containerUri = rmCore.getUri(node.getGuid());
        Urn serviceUrn = UriUtils.extractUrn(containerUri);
        String serviceTitle = node.getPrimaryAttributeValue();
        String serviceProviderUri = getUriBuilder().getServiceProviderUri(serviceUrn.toUrnString(), isReporting);
        rmServiceProviders.put(serviceProviderUri, serviceTitle);

        // Only add this View resources in a non reporting context

        populateView(node,rmServiceProviders, specialisations);
    }

    /**
     * Adds one service provider per view definition of the document, titled as the document title,
     * a colon and the view name; for example, document "Specs" with view "Standard" gives "Specs:
     * Standard". Nothing is added in a reporting context or when the OSLC_VIEW_AS_SERVICE boolean
     * property is off.
     */
    private void populateView(TreeNode node, Map<String, String> rmServiceProviders, Collection<OslcV2Resource.Specialisation> specialisations) {

        boolean isReporting = specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11);

        String containerUri = rmCore.getUri(node.getGuid());
        Urn serviceUrn = UriUtils.extractUrn(containerUri);
        String serviceTitle = node.getPrimaryAttributeValue();

        if (!isReporting && ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.OSLC_VIEW_AS_SERVICE)) {

            // Add the different views as service providers (Requirement Collections)

            try {
                ViewDefinitionResults<DocumentViewDefinition> viewList = rmView.getViewDefinitions(node.getGuid());
                for (DocumentViewDefinition vd : viewList.getDefinitions()) {
                    // Get the view id from the view's URI.
                    String reqirementCollectionURI = rmRest.getUri(node.getGuid(), vd.getViewGuid());
                    // The view id is read back out of the URI that rmRest builds for this document
                    // and view; it is then passed to the provider URI builder with the reporting
                    // flag false, which agrees with the guard above.
                    String viewId = UriUtils.extractViewFromUri(reqirementCollectionURI);


                    String requirementCollectionName =  serviceTitle+": "+vd.getViewName();

                    String serviceProviderWithViewUri = getUriBuilder().getServiceProviderUri(serviceUrn.toUrnString(), viewId, false);
                    rmServiceProviders.put(serviceProviderWithViewUri, requirementCollectionName);

                }
            } catch (DataModelException ex) {
                // A DataModelException while listing or resolving views is logged and swallowed,
                // so the catalog is still returned; any providers already put for earlier views in
                // the loop remain in the map.
                logger.warn("Unable to open module; user may not have access or the data may be corrupt");
            }
        }
    }
}
