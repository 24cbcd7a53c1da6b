/*
 * Renders an OSLC V2 service provider document as RDF/XML from a Spring MVC model map. renderModel
 * asks getServiceDescriptor for the XML. That method builds a fresh Jena model around one service
 * provider resource and hands the model to builders for the service, OAuth configuration, prefix
 * definitions and publisher. The service builder calls one add method per capability; each reads
 * its own keys from the same model map and then skips, throws or attaches a blank node.
 * Provider-level flags come from the SPECIALISATIONS and OPTEDIN entries and from the
 * DatabaseConfigurationImpl singleton, and the finished model is serialised once at the end.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.DoorsV2;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.JazzProcess;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.oauth.v1.OAuthV1ConfigurationDetails;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcV2ResourceRelationship;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2ServiceDescriptorView extends OslcV2RdfXmlView {

	/**
	 * Separator placed between a globalised message and the LABEL value when the add methods build
	 * titles, so a message "Query" and a label "Alpha" give "Query Alpha".
	 */
	private static final String SPACE = " ";

	/**
	 * Hands the MessageSource to the superclass; the titles below are looked up through the
	 * inherited getGlobalisedMessage.
	 */
	public OslcV2ServiceDescriptorView(MessageSource messageSource) {
		super(messageSource);
	}

	  /**
	   * Builds the whole document before printing anything. An exception thrown while building,
	   * such as the InternalException from a missing resource shape, therefore leaves the response
	   * body unwritten by this method. The XML goes to logResponse only when debug logging is on.
	   */
	  @SuppressWarnings("rawtypes")
	@Override
	    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
	        String xml = getServiceDescriptor(modelMap);
	        if (logger.isDebugEnabled()) {
	            logResponse(request, response, xml);
	        }
	        response.getWriter().print(xml);
	    }

  /**
   * Assembles the service provider graph and returns it serialised. SPECIALISATIONS must be a
   * non-null collection, and when it lacks REPORTING_LQE, OPTEDIN must be a non-null Boolean,
   * because both are dereferenced without checks. A null LABEL still concatenates, giving titles
   * such as "Title null".
   */
  @SuppressWarnings("rawtypes")
private String getServiceDescriptor(Map modelMap) {
	    	String SPACE = " ";
	    	String globalConfigurationAwareValue = "compatible";
	        String globalisedTitle = getGlobalisedMessage(DWAGlobalisationKey.CALM_SERVICE_DESCRIPTOR_TITLE);
	        String globalisedDescription = getGlobalisedMessage(DWAGlobalisationKey.CALM_SERVICE_DESCRIPTOR_DESC);
	    	
	        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
	        String label = (String) modelMap.get("LABEL");
	        Collection<OslcV2Resource.Specialisation> specialisations = (Collection<OslcV2Resource.Specialisation>)modelMap.get("SPECIALISATIONS");
	        String projectAreaUri = (String) modelMap.get("PROJECT_AREA_URI");
	        // Title and description share the label: a title message "Service" and a label "Alpha"
	        // give the provider title "Service Alpha", and the description is built the same way.
	        String title = globalisedTitle + SPACE + label;
	        String description = globalisedDescription + SPACE + label;

	        // The singleton configuration is read here only for the link discovery switch further
	        // down.
	        DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
	        Model model = ModelFactory.createDefaultModel();

	        // These prefix registrations only shape how the serialiser abbreviates names; they add
	        // no triples.
	        model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcV2DCTerms.getURI());
	        model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
	        model.setNsPrefix(DoorsV2.getNsPrefix(), DoorsV2.getURI());
	        model.setNsPrefix(JazzProcess.getNsPrefix(), JazzProcess.getURI());

	        // The provider is the one subject given a URI, taken from the RDF_ABOUT_URL entry;
	        // every other subject built below is a blank node reached from it.
	        Resource serviceProvider = RdfUtils.createEscapedUri(model, rdfAboutUrl);
	        serviceProvider.addProperty(RDF.type, OslcCore.ServiceProvider);
	        // Service capabilities are built first and linked through oslc:service, then the OAuth
	        // block with its three token URLs follows.
	        Resource serviceDescriptor = createServiceResource(model,modelMap);
	        serviceProvider.addProperty(OslcCore.service,serviceDescriptor);
	        Resource oAuthV1Configuration = createOAuthConfigurationResource(model,modelMap);
	        serviceProvider.addProperty(OslcCore.oauthConfiguration,oAuthV1Configuration);
	        // Prefix definitions are attached directly to the provider rather than to a resource
	        // of their own, and this call may add none.
	        createPrefixDefinitionResource(model,serviceProvider,modelMap);
	        Resource publisher = createPublisherResource(model);
	        serviceProvider.addProperty(OslcV2DCTerms.publisher,publisher);
	        // LQE stipulation
	        if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE)) {
	            // Taken only when SPECIALISATIONS holds REPORTING_LQE. The provider gains a
	            // details link to PROJECT_AREA_URI, three access flags as plain string literals
	            // ("false", "true", "false") and globalConfigurationAware "false". This branch
	            // takes precedence over OPTEDIN, which is then never read.
	            OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();
	            serviceProvider.addProperty(OslcCore.details,RdfUtils.createEscapedUri(model, projectAreaUri));
	            // Process is written out in full because, without an import, the bare name would
	            // resolve to java.lang.Process.
	            serviceProvider.addProperty(com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process.isAccessPublic,"false");
	            serviceProvider.addProperty(com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process.isAccessVisibleToAccessList,"true");
	            serviceProvider.addProperty(com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process.isAccessVisibleToMembers,"false");
	            serviceProvider.addProperty(JazzProcess.globalConfigurationAware,"false");
	        }
	        else if (((Boolean)modelMap.get("OPTEDIN")).booleanValue()) {
	            serviceProvider.addProperty(JazzProcess.globalConfigurationAware,RdfUtils.createEscapedLiteral(model, "compatible"));
	        }
	        // Description and title are added in every branch, after the access and configuration
	        // flags.
	        serviceProvider.addProperty(OslcV2DCTerms.description,RdfUtils.createEscapedLiteral(model, description));
            serviceProvider.addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral(model, title));

	        // When the database configuration enables link discovery, a typed boolean true is
	        // added along with six discoversLinkType URIs: two QM validates relations, dcterms
	        // references and three AM relations (refine, satisfy, trace). With the switch off,
	        // none of these seven triples appear.
	        if (databaseConfiguration.getSupportLinkDiscoveryViaOSLCQueries()) {
	            serviceProvider.addProperty(JazzProcess.supportLinkDiscoveryViaOSLCQueries,model.createTypedLiteral(true));
	            serviceProvider.addProperty(JazzProcess.discoversLinkType,RdfUtils.createEscapedUri(model, OslcV2ResourceRelationship.OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION.getURI()));
	            serviceProvider.addProperty(JazzProcess.discoversLinkType,RdfUtils.createEscapedUri(model, OslcV2ResourceRelationship.OSLC_QM_VALIDATES_REQUIREMENT.getURI()));
	            serviceProvider.addProperty(JazzProcess.discoversLinkType,RdfUtils.createEscapedUri(model, OslcV2DCTerms.references.getURI()));
	            serviceProvider.addProperty(JazzProcess.discoversLinkType,RdfUtils.createEscapedUri(model, OslcV2ResourceRelationship.OSLC_AM_REFINE.getURI()));
	            serviceProvider.addProperty(JazzProcess.discoversLinkType,RdfUtils.createEscapedUri(model, OslcV2ResourceRelationship.OSLC_AM_SATISFY.getURI()));
	            serviceProvider.addProperty(JazzProcess.discoversLinkType,RdfUtils.createEscapedUri(model, OslcV2ResourceRelationship.OSLC_AM_TRACE.getURI()));
	        }

	        // Serialisation happens once, after every triple is in place, with the provider URI
	        // passed alongside the model.
	        String xml = serialiseModel(model,rdfAboutUrl);

	        return xml;
	    }

	  /**
	   * Creates the blank-node OAuth configuration. OAUTH_CONFIGURATION_DETAILS must be present,
	   * since its getters are called unguarded. The request-token, authorization and access-token
	   * URLs are stored as plain literals, not as URI resources.
	   */
	  @SuppressWarnings("rawtypes")
	private Resource createOAuthConfigurationResource(Model model,Map modelMap) {
		  OAuthV1ConfigurationDetails oAuthV1ConfigurationDetails = (OAuthV1ConfigurationDetails) modelMap.get("OAUTH_CONFIGURATION_DETAILS");
	       Resource oAuthV1Configuration = model.createResource();
	       oAuthV1Configuration.addProperty(RDF.type,OslcCore.OAuthConfiguration);
	       oAuthV1Configuration.addProperty(OslcCore.oauthRequestTokenURI,oAuthV1ConfigurationDetails.getOAuthRequestTokenUrl());
	       oAuthV1Configuration.addProperty(OslcCore.authorizationURI,oAuthV1ConfigurationDetails.getOAuthUserAuthorizationUrl());
	       oAuthV1Configuration.addProperty(OslcCore.oauthAccessTokenURI,oAuthV1ConfigurationDetails.getOAuthAccessTokenUrl());
	       return  oAuthV1Configuration;
	}

	  /**
	   * Adds one blank PrefixDefinition node per PREFIX_DEFINITIONS entry to the given resource,
	   * which getServiceDescriptor passes as the service provider. A missing or empty map adds
	   * nothing. The prefix name is a plain literal, while its base goes through createEscapedUri,
	   * so entries {dcterms -> base1, rm -> base2} give the resource two prefixDefinition links.
	   */
	  @SuppressWarnings("rawtypes")
	private void createPrefixDefinitionResource(Model model,Resource prefixDefinition,Map modelMap){
        Map<String, String> prefixes = (Map<String, String>) modelMap.get("PREFIX_DEFINITIONS");
        if (prefixes == null) {
            return;
        }
        for (Map.Entry<String, String> prefixEntry : prefixes.entrySet()) {
            String prefixKey = prefixEntry.getKey();
            String prefixValue = prefixEntry.getValue();
            Resource prefix = model.createResource();
            prefix.addProperty(RDF.type,OslcCore.PrefixDefinition);
            prefix.addProperty(OslcCore.prefix,prefixKey);
            prefix.addProperty(OslcCore.prefixBase, RdfUtils.createEscapedUri(model, prefixValue));
            prefixDefinition.addProperty(OslcCore.prefixDefinition,prefix);
        }
	}
	  
	  /**
	   * Builds the publisher blank node from configuration rather than from the model map. Title
	   * and label both come from the same ABOUT_TITLE message. The icon URI is the configured DWA
	   * base URI plus "/images/RDOORS.gif", so a base of B gives B/images/RDOORS.gif, and the bare
	   * base URI is also stored as the identifier literal.
	   */
	  private Resource createPublisherResource(Model model) {
	    	String title = getGlobalisedMessage(DWAGlobalisationKey.ABOUT_TITLE);
	    	String label = getGlobalisedMessage(DWAGlobalisationKey.ABOUT_TITLE);
	        DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
	        String baseUri = databaseConfiguration.getDwaUri();
	        String icon = baseUri + "/images/RDOORS.gif";

	        Resource publisher = model.createResource();
	        publisher.addProperty(RDF.type,OslcCore.Publisher);
	        publisher.addProperty(OslcCore.icon,RdfUtils.createEscapedUri(model, icon));
	        publisher.addProperty(OslcV2DCTerms.identifier,baseUri);
	        publisher.addProperty(OslcCore.label,label);
	        publisher.addProperty(OslcV2DCTerms.title,RdfUtils.createEscapedLiteral(model, title));

	        return publisher;
	    }

	
	  /**
	   * Builds the single oslc:Service blank node. Each add call checks its own model-map key and
	   * may contribute nothing, so a service can end up with no capabilities; only the RM domain
	   * link is added unconditionally. The default-usage choices inside the query methods read the
	   * model map rather than the graph, so reordering these calls does not change which
	   * capability is marked default.
	   */
	  @SuppressWarnings("rawtypes")
	private Resource createServiceResource(Model model, Map modelMap) {

		  Resource serviceDescriptor = model.createResource();

          serviceDescriptor.addProperty(RDF.type,OslcCore.Service);

          addRequirementFactory(serviceDescriptor,model,modelMap);

          addSelectRequirementCollectionDialog(serviceDescriptor,model,modelMap);

          addCreateRequirementDialog(serviceDescriptor,model,modelMap);

          addSelectRequirementDialog(serviceDescriptor,model,modelMap);

          addQueryCapability(serviceDescriptor,model,modelMap);

          // Database and reporting query capabilities are separate entries, so several query
          // capabilities can sit on one service.
          addQueryCapabilityDatabaseRequirementCollection(serviceDescriptor,model,modelMap);

          addQueryCapabilityDatabaseRequirement(serviceDescriptor,model,modelMap);

          addQueryCapabilityReportingRequirementCollection(serviceDescriptor,model,modelMap);

          addQueryCapabilityReportingRequirement(serviceDescriptor,model,modelMap);

          addDxlServices(serviceDescriptor,model,modelMap);

          // The domain is always the OSLC RM vocabulary URI, whichever capabilities were added.
          serviceDescriptor.addProperty(OslcCore.domain,RdfUtils.createEscapedUri(model, OslcV2Rm.getURI()));

          return serviceDescriptor;
	  }

	  /**
	   * Adds a CreationFactory for requirements when REQUIREMENT_FACTORY_URI is set. Once that URI
	   * exists, RESOURCE_SHAPE_REQUIREMENT_URI is required, and its absence raises an
	   * InternalException that aborts the whole document. WIDTH and HEIGHT are copied as string
	   * hint literals.
	   */
	  @SuppressWarnings("rawtypes")
	private void addRequirementFactory(Resource serviceDescriptor, Model model, Map modelMap)
      {
		  String requirementFactoryUri = (String) modelMap.get("REQUIREMENT_FACTORY_URI");
          if (requirementFactoryUri == null) {
              LogSystem.trace(this.getClass(), "Skipping adding the requirement factory service because the uri is null");
              return;
          }

          String resourceShapeUri = (String) modelMap.get("RESOURCE_SHAPE_REQUIREMENT_URI");
          if (resourceShapeUri == null) {
              throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error adding the requirement factory service because the resource shape uri is null.");
          }

          String width = (String) modelMap.get("WIDTH");
          String height = (String) modelMap.get("HEIGHT");
          String label = (String)modelMap.get("LABEL");

          // The title is the globalised factory title, a space, then LABEL; the bare LABEL becomes
          // oslc:label.
          String globalisedRequirementFactoryTitle = getGlobalisedMessage(DWAGlobalisationKey.OSLC_REQUIREMENT_FACTORY_TITLE);
          String requirementFactoryTitle = globalisedRequirementFactoryTitle + SPACE + label;
          
          Resource requirementFactory = model.createResource();

          requirementFactory.addProperty(RDF.type,OslcCore.CreationFactory);
          requirementFactory.addProperty(OslcCore.resourceType,OslcV2Rm.Requirement);
          requirementFactory.addProperty(OslcCore.resourceShape, RdfUtils.createEscapedUri(model, resourceShapeUri));
          // Usage points at the core namespace plus "default", the same marker the dialogs and the
          // main query capability use.
          requirementFactory.addProperty(OslcCore.usage,RdfUtils.createEscapedUri(model, OslcCore.getURI() + "default"));
          requirementFactory.addProperty(OslcCore.hintHeight, height);
          requirementFactory.addProperty(OslcCore.hintWidth, width);
          requirementFactory.addProperty(OslcCore.creation,RdfUtils.createEscapedUri(model, requirementFactoryUri));
          requirementFactory.addProperty(OslcCore.label,label);
          requirementFactory.addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral(model, requirementFactoryTitle));

          serviceDescriptor.addProperty(OslcCore.creationFactory, requirementFactory);
      }
  
	  /**
	   * Adds a requirement-collection selection dialog when SELECT_REQUIREMENT_COLLECTION_URI is
	   * set, and otherwise only logs a trace. Unlike the factory, this dialog needs no resource
	   * shape.
	   */
	  @SuppressWarnings("rawtypes")
	private void addSelectRequirementCollectionDialog(Resource serviceDescriptor, Model model, Map modelMap)
      {
          String selectRequirementCollectionUri = (String) modelMap.get("SELECT_REQUIREMENT_COLLECTION_URI");

          if (selectRequirementCollectionUri == null) {
              LogSystem.trace(this.getClass(), "Skipping adding the select requirement collection dialog because the uri is null");
              return;
          }

          String width = (String) modelMap.get("WIDTH");

          String height = (String) modelMap.get("HEIGHT");

          String label = (String)modelMap.get("LABEL");
          String globalisedSelectRequirementCollectionTitle = getGlobalisedMessage(DWAGlobalisationKey.CALM_SELECT_REQUIREMENT_COLLECTION_TITLE);
          String selectRequirementCollectionTitle = globalisedSelectRequirementCollectionTitle + SPACE + label;

          Resource selectRequirementCollectionDialog = model.createResource();

          selectRequirementCollectionDialog.addProperty(RDF.type, OslcCore.Dialog);
          selectRequirementCollectionDialog.addProperty(OslcCore.resourceType, OslcV2Rm.RequirementCollection);
          selectRequirementCollectionDialog.addProperty(OslcCore.usage,RdfUtils.createEscapedUri(model, OslcCore.getURI() + "default"));
          selectRequirementCollectionDialog.addProperty(OslcCore.hintHeight, height);
          selectRequirementCollectionDialog.addProperty(OslcCore.hintWidth, width);
          selectRequirementCollectionDialog.addProperty(OslcCore.dialog, RdfUtils.createEscapedUri(model, selectRequirementCollectionUri));
          selectRequirementCollectionDialog.addProperty(OslcCore.label, label);
          selectRequirementCollectionDialog.addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral(model, selectRequirementCollectionTitle));

          // Linked through selectionDialog, the same predicate the requirement selection dialog
          // uses, so both can appear on one service and are told apart by resourceType.
          serviceDescriptor.addProperty(OslcCore.selectionDialog, selectRequirementCollectionDialog);
      }
	  
	  /**
	   * Adds the requirement creation dialog when CREATE_REQUIREMENT_URI is set. It mirrors the
	   * selection dialogs but is typed for Requirement and attached through creationDialog.
	   */
	  @SuppressWarnings("rawtypes")
	private void addCreateRequirementDialog(Resource serviceDescriptor, Model model, Map modelMap)
      {
          String createRequirementUri = (String) modelMap.get("CREATE_REQUIREMENT_URI");

          if (createRequirementUri == null) {
              LogSystem.trace(this.getClass(), "Skipping adding the create requirement dialog because the uri is null");
              return;
          }

          String width = (String) modelMap.get("WIDTH");
          String height = (String) modelMap.get("HEIGHT");
          String label = (String)modelMap.get("LABEL");


          String globalisedCreateRequirementTitle = getGlobalisedMessage(DWAGlobalisationKey.CALM_CREATE_REQUIREMENT_TITLE);
          String createRequirementTitle = globalisedCreateRequirementTitle + SPACE + label;

          Resource createRequirementDialog = model.createResource();

          createRequirementDialog.addProperty(RDF.type, OslcCore.Dialog);
          createRequirementDialog.addProperty(OslcCore.resourceType, OslcV2Rm.Requirement);
          createRequirementDialog.addProperty(OslcCore.usage,RdfUtils.createEscapedUri(model, OslcCore.getURI() + "default"));
          createRequirementDialog.addProperty(OslcCore.hintHeight, height);
          createRequirementDialog.addProperty(OslcCore.hintWidth, width);
          createRequirementDialog.addProperty(OslcCore.dialog, RdfUtils.createEscapedUri(model, createRequirementUri));
          createRequirementDialog.addProperty(OslcCore.label, label);
          createRequirementDialog.addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral(model, createRequirementTitle));

          serviceDescriptor.addProperty(OslcCore.creationDialog, createRequirementDialog);
      }
	  
	  /**
	   * Adds the requirement selection dialog when SELECT_REQUIREMENT_URI is set; a null URI only
	   * logs a trace.
	   */
	  @SuppressWarnings("rawtypes")
	private void addSelectRequirementDialog(Resource serviceDescriptor, Model model, Map modelMap)
      {
          String selectRequirementUri = (String) modelMap.get("SELECT_REQUIREMENT_URI");
          if (selectRequirementUri == null)
          {
              LogSystem.trace(this.getClass(), "Skipping adding the select requirement dialog because the uri is null");
              return;
          }

          String width = (String) modelMap.get("WIDTH");
          String height = (String) modelMap.get("HEIGHT");
          String label = (String)modelMap.get("LABEL");

          String globalisedSelectRequirementTitle = getGlobalisedMessage(DWAGlobalisationKey.CALM_SELECT_REQUIREMENT_TITLE);
          String selectRequirementTitle = globalisedSelectRequirementTitle + SPACE + label;

          Resource selectRequirementDialog = model.createResource();

          selectRequirementDialog.addProperty(RDF.type, OslcCore.Dialog);
          selectRequirementDialog.addProperty(OslcCore.resourceType, OslcV2Rm.Requirement);
          selectRequirementDialog.addProperty(OslcCore.usage,RdfUtils.createEscapedUri(model, OslcCore.getURI() + "default"));
          selectRequirementDialog.addProperty(OslcCore.hintHeight, height);
          selectRequirementDialog.addProperty(OslcCore.hintWidth, width);
          selectRequirementDialog.addProperty(OslcCore.dialog, RdfUtils.createEscapedUri(model, selectRequirementUri));
          selectRequirementDialog.addProperty(OslcCore.label, label);
          selectRequirementDialog.addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral(model, selectRequirementTitle));

          serviceDescriptor.addProperty(OslcCore.selectionDialog, selectRequirementDialog);
      }
	  
	  /**
	   * Adds one DxlService blank node per entry in DXL_SERVICES_COLLECTION; a missing collection
	   * adds none. The service name is turned into the run URI as given, and the title is written
	   * twice, as a plain label and as an escaped title literal.
	   */
	  @SuppressWarnings({ "rawtypes" })
	private void addDxlServices(Resource serviceDescriptor, Model model, Map modelMap) {
	    	Collection<DXLServicesConfigImpl> services = (Collection<DXLServicesConfigImpl>)modelMap.get("DXL_SERVICES_COLLECTION");
	        if (services == null) {
	            return;
	        }

	        for (DXLServicesConfigImpl dxlService : services) {
                Resource service = model.createResource().
                addProperty(RDF.type, DoorsV2.DxlService).
                addProperty(OslcCore.resourceType, DoorsV2.DxlServiceResult).
                addProperty(DoorsV2.run, RdfUtils.createEscapedUri(model, dxlService.getName())).
                addProperty(OslcCore.label, dxlService.getTitle()).
                addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral(model, dxlService.getTitle())).
                addProperty(OslcV2DCTerms.description, dxlService.getDescription());
            serviceDescriptor.addProperty(DoorsV2.dxlService, service);
	        }
	    }
	  
	 /**
	  * Adds the main requirement query capability when QUERY_RESOURCE_URI is set. The shape key is
	  * read before that check but enforced only after it, so a missing shape throws only when the
	  * query base is present. Whenever this capability exists, it carries the default usage.
	  */
	 @SuppressWarnings("rawtypes")
	private void addQueryCapability(Resource serviceDescriptor, Model model, Map modelMap) {
		 String queryBaseUri = (String) modelMap.get("QUERY_RESOURCE_URI");
		 String resourceShapeUri = (String) modelMap.get("RESOURCE_SHAPE_REQUIREMENT_URI");
		 if (queryBaseUri == null) {
	            LogSystem.trace(this.getClass(), "Skipping adding the query capability because the query base uri is null");
	            return;
	        }
	        if (resourceShapeUri == null) {
	            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error adding the query capability because the resource shape uri is null.");
	        }
	        String label = (String)modelMap.get("LABEL");
	        String globalisedQueryCapabilityTitle = getGlobalisedMessage(DWAGlobalisationKey.OSLC_QUERY_CAPABILITY_TITLE);
	        String queryCapabilityTitle = globalisedQueryCapabilityTitle + SPACE + label;
	        
	        Resource queryCapabilityResource = model.createResource().
	        addProperty(RDF.type, OslcCore.QueryCapability).
	        addProperty(OslcCore.resourceType, OslcV2Rm.Requirement).
	        addProperty(OslcCore.resourceShape,RdfUtils.createEscapedUri(model, resourceShapeUri)).
	        addProperty(OslcCore.label, label).
	        addProperty(OslcV2DCTerms.title,RdfUtils.createEscapedLiteral(model, queryCapabilityTitle));
	        // queryBase and usage are added after the chained builder; the resulting triples are
	        // the same as if they were chained.
	        queryCapabilityResource.addProperty(OslcCore.queryBase,RdfUtils.createEscapedUri(model, queryBaseUri));
	        queryCapabilityResource.addProperty(OslcCore.usage,RdfUtils.createEscapedUri(model, OslcCore.getURI() + "default"));

	        serviceDescriptor.addProperty(OslcCore.queryCapability, queryCapabilityResource);
	    }
	
	  /**
	   * Adds the reporting query capability for requirement collections when its base URI is set,
	   * and requires its own reporting shape key. Label and title get fixed English suffixes: a
	   * label "Alpha" gives "Alpha (Requirement Collections)" and a title of "Query Alpha for
	   * Requirement Collections".
	   */
	  @SuppressWarnings("rawtypes")
	private void addQueryCapabilityReportingRequirementCollection(Resource serviceDescriptor, Model model, Map modelMap)
	    {
	        String queryRequirementCollectionBaseUri = (String) modelMap.get("QUERY_REPORTING_REQUIREMENT_COLLECTION_BASE_URI");

	        if (queryRequirementCollectionBaseUri == null) {
	            LogSystem.trace(this.getClass(), "Skipping adding the query capability for reporting requirement collection because the query base uri is null");
	            return;
	        }

	        String resourceShapeUri = (String) modelMap.get("RESOURCE_SHAPE_REPORTING_REQUIREMENT_COLLECTION_URI");
	        if (resourceShapeUri == null) {
	            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error adding the query capability for reporting requirement collection because the resource shape uri is null.");
	        }
	        String label = (String)modelMap.get("LABEL");
	        String globalisedQueryCapabilityTitle = getGlobalisedMessage(DWAGlobalisationKey.OSLC_QUERY_CAPABILITY_TITLE);
	        String queryCapabilityRequirementCollectionTitle = globalisedQueryCapabilityTitle + SPACE + label;

	        Resource queryCapabilityResource = model.createResource().
	        addProperty(RDF.type, OslcCore.QueryCapability).
	        addProperty(OslcCore.resourceType, OslcV2Rm.RequirementCollection).
	        addProperty(OslcCore.resourceShape,RdfUtils.createEscapedUri(model, resourceShapeUri)).
	        addProperty(OslcCore.label, label + " (Requirement Collections)").
	        addProperty(OslcV2DCTerms.title,RdfUtils.createEscapedLiteral(model, (queryCapabilityRequirementCollectionTitle + " for Requirement Collections")));
	        queryCapabilityResource.addProperty(OslcCore.queryBase,RdfUtils.createEscapedUri(model, queryRequirementCollectionBaseUri));
	        // Reporting capabilities carry the Rm.insight_rri1 usage instead of the default
	        // marker, so they never take part in the choice of default.
	        queryCapabilityResource.addProperty(OslcCore.usage,Rm.insight_rri1);

	        serviceDescriptor.addProperty(OslcCore.queryCapability, queryCapabilityResource);
	    }
  
	  /**
	   * Reporting counterpart for single requirements, keyed by
	   * QUERY_REPORTING_REQUIREMENT_BASE_URI and its own shape key. Its label suffix is "
	   * (Requirement)", in the singular.
	   */
	  @SuppressWarnings("rawtypes")
	private void addQueryCapabilityReportingRequirement(Resource serviceDescriptor, Model model, Map modelMap)
	    {
	        String queryRequirementBaseUri = (String) modelMap.get("QUERY_REPORTING_REQUIREMENT_BASE_URI");
	        if (queryRequirementBaseUri == null) {
	            LogSystem.trace(this.getClass(), "Skipping adding the query capability for reporting requirement because the query base uri is null");
	            return;
	        }
	        String resourceShapeUri = (String) modelMap.get("RESOURCE_SHAPE_REPORTING_REQUIREMENT_URI");

	        if (resourceShapeUri == null) {
	            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error adding the query capability for reporting requirement because the resource shape uri is null.");
	        }

	        String label = (String)modelMap.get("LABEL");
	        String globalisedQueryCapabilityTitle = getGlobalisedMessage(DWAGlobalisationKey.OSLC_QUERY_CAPABILITY_TITLE);
	        String queryCapabilityRequirementTitle = globalisedQueryCapabilityTitle + SPACE + label;
	        Resource queryCapabilityResource = model.createResource().
	        addProperty(RDF.type, OslcCore.QueryCapability).
	        addProperty(OslcCore.resourceType, OslcV2Rm.Requirement).
	        addProperty(OslcCore.resourceShape,RdfUtils.createEscapedUri(model, resourceShapeUri)).
	        addProperty(OslcCore.label, label + " (Requirement)").
	        addProperty(OslcV2DCTerms.title,RdfUtils.createEscapedLiteral(model, queryCapabilityRequirementTitle + " for Requirements"));
	        queryCapabilityResource.addProperty(OslcCore.queryBase,RdfUtils.createEscapedUri(model, queryRequirementBaseUri ));
	        queryCapabilityResource.addProperty(OslcCore.usage,Rm.insight_rri1);

	        serviceDescriptor.addProperty(OslcCore.queryCapability, queryCapabilityResource);
	    }
	  
	

	  /**
	   * Adds the database query capability for requirements when QUERY_DATABASE_REQUIREMENT_URI is
	   * set. Its shape key is separate from the main requirement shape.
	   */
	  @SuppressWarnings("rawtypes")
	private void addQueryCapabilityDatabaseRequirement(Resource serviceDescriptor, Model model, Map modelMap)
	    {
	        String queryDatabaseRequirementUri = (String) modelMap.get("QUERY_DATABASE_REQUIREMENT_URI");

	        if (queryDatabaseRequirementUri == null) {
	            LogSystem.trace(this.getClass(), "Skipping adding the query capability for database requirement because the query base uri is null");
	            return;
	        }

	        String resourceShapeUri = (String) modelMap.get("RESOURCE_SHAPE_QUERY_DATABASE_REQUIREMENT_URI");

	        if (resourceShapeUri == null) {
	            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error adding the query capability for database requirement because the resource shape uri is null.");
	        }

	        String label = (String)modelMap.get("LABEL");
	        String globalisedQueryCapabilityTitle = getGlobalisedMessage(DWAGlobalisationKey.OSLC_QUERY_CAPABILITY_TITLE);
	        String queryCapabilityRequirementTitle = globalisedQueryCapabilityTitle + SPACE + label;

	        Resource queryCapabilityResource = model.createResource().
	        addProperty(RDF.type, OslcCore.QueryCapability).
	        addProperty(OslcCore.resourceType, OslcV2Rm.Requirement).
	        addProperty(OslcCore.resourceShape,RdfUtils.createEscapedUri(model, resourceShapeUri)).
	        addProperty(OslcCore.queryBase,RdfUtils.createEscapedUri(model, queryDatabaseRequirementUri)).
	        addProperty(OslcCore.label, label + " (Requirements)").
	        addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral(model, queryCapabilityRequirementTitle + " for Requirements"));

	        // Marked default only when the main query capability is absent; with
	        // QUERY_RESOURCE_URI set, that capability holds the default and this one gets no usage
	        // triple.
	        String queryResourceUri = (String)modelMap.get("QUERY_RESOURCE_URI");
	        if (queryResourceUri == null) {
	            queryCapabilityResource.addProperty(OslcCore.usage,RdfUtils.createEscapedUri(model, OslcCore.getURI() + "default"));
	        }

	        serviceDescriptor.addProperty(OslcCore.queryCapability, queryCapabilityResource);
	    }
	  
	  /**
	   * Adds the database query capability for requirement collections when its URI is set, with
	   * its own shape key and collection suffixes on label and title.
	   */
	  @SuppressWarnings("rawtypes")
	private void addQueryCapabilityDatabaseRequirementCollection(Resource serviceDescriptor, Model model, Map modelMap)
	    {
	        String queryDatabaseRequirementCollectionUri = (String) modelMap.get("QUERY_DATABASE_REQUIREMENT_COLLECTION_URI");

	        if (queryDatabaseRequirementCollectionUri == null) {
	            LogSystem.trace(this.getClass(), "Skipping adding the query capability for database requirement collection because the query base uri is null");
	            return;
	        }

	        String resourceShapeUri = (String) modelMap.get("RESOURCE_SHAPE_QUERY_DATABASE_REQUIREMENT_COLLECTION_URI");

	        if (resourceShapeUri == null) {
	            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error adding the query capability for database requirement collection because the resource shape uri is null.");
	        }

	        String label = (String)modelMap.get("LABEL");
	        String globalisedQueryCapabilityTitle = getGlobalisedMessage(DWAGlobalisationKey.OSLC_QUERY_CAPABILITY_TITLE);
	        String queryCapabilityRequirementTitle = globalisedQueryCapabilityTitle + SPACE + label;

	        Resource queryCapabilityResource = model.createResource().
	        addProperty(RDF.type, OslcCore.QueryCapability).
	        addProperty(OslcCore.resourceType, OslcV2Rm.RequirementCollection).
	        addProperty(OslcCore.resourceShape,RdfUtils.createEscapedUri(model, resourceShapeUri)).
	        addProperty(OslcCore.queryBase,RdfUtils.createEscapedUri(model, queryDatabaseRequirementCollectionUri)).
	        addProperty(OslcCore.label, label + " (Requirement Collections)").
	        addProperty(OslcV2DCTerms.title,RdfUtils.createEscapedLiteral(model, queryCapabilityRequirementTitle + " for Requirement Collections"));

	        // Default usage lands here only as a last resort. Main URI set: the main capability is
	        // default. Main absent but database requirement URI set: that capability is default.
	        // Both absent: this one is. So at most one of the three carries the default marker.
	        String queryResourceUri = (String)modelMap.get("QUERY_RESOURCE_URI");
	        String queryDatabaseRequirementUri = (String) modelMap.get("QUERY_DATABASE_REQUIREMENT_URI");

	        if (queryResourceUri == null && queryDatabaseRequirementUri == null) {
	            queryCapabilityResource.addProperty(OslcCore.usage,RdfUtils.createEscapedUri(model, OslcCore.getURI() + "default"));
	        }

	        serviceDescriptor.addProperty(OslcCore.queryCapability, queryCapabilityResource);
	    }
	
}
