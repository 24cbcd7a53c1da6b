/*
 * Builds Jena RDF models for version 2 Tracked Resource Set responses: the same three documents as
 * the version 1 builders, but in the TRS 2 vocabulary. Change events are attached to the change
 * log as repeated change properties instead of an ordered collection, so their sequence is carried
 * only by each event's order literal. The base is written as an LDP direct container, with its
 * members and next-page link on the container itself.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Ldp;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.TrsV2;
import com.torlavex.festival.datalayer.trs.impl.TRSBaseResource;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEvent;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.notifications.dc.TrsDataChange;

import java.util.List;
import java.util.Map;

public class TrsV2ViewHelper {
  /**
   * Adds one change statement per event to the given change log. The list must not be null because
   * it is iterated directly; an empty list adds nothing.
   */
  public static void getChangeLogEventSegment(final Model model, final Resource trsChangeLog, final List<TRSChangeLogEvent> changeLogEvents) {
      for (final TRSChangeLogEvent event : changeLogEvents) {
          Resource trsChangeEvent = model.createResource(event.getUrn());
          trsChangeEvent.addProperty(RDF.type, getChangeTypeResource(event.getType()));
          trsChangeEvent.addProperty(TrsV2.changed, model.createResource(event.getUri()));
          //must be a typed literal to ensure that it is strictly interpreted as an integer (not a double)
          trsChangeEvent.addProperty(TrsV2.order, model.createTypedLiteral(Long.valueOf(event.getId()), XSDDatatype.XSDinteger));
          trsChangeLog.addProperty(TrsV2.change, trsChangeEvent);
      }
  }

  /**
   * Uses the same string-equality mapping as the version 1 helper but returns TRS 2 classes.
   * Unrecognised ids give null.
   */
  private static Resource getChangeTypeResource(String changeType) {
      Resource resource = null;

      if (changeType.equals(TrsDataChange.TrsChangeType.CREATE.getId())) {
          resource = TrsV2.Creation;
      } else if (changeType.equals(TrsDataChange.TrsChangeType.MODIFICATION.getId())) {
          resource = TrsV2.Modification;
      } else if (changeType.equals(TrsDataChange.TrsChangeType.DELETE.getId())) {
          resource = TrsV2.Deletion;
      }

      return resource;
  }
  
  /**
   * Reads the same map keys as the version 1 base except BASE_PAGE_URI, which is not used here.
   * CHANGE_LOG_ENTRY_LIST must be non-null.
   */
  public static Model getBase(final Map modelMap) {
	  final String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
	  final String nextPageUri = (String) modelMap.get("NEXT_PAGE_URI");
	  final String cutoffEventUrn = (String) modelMap.get("CUTOFF_EVENT_URN");
	  final List<TRSBaseResource> baseResources = (List<TRSBaseResource>) modelMap.get("CHANGE_LOG_ENTRY_LIST");
	  
      final Model model = ModelFactory.createDefaultModel();
      model.setNsPrefix(TrsV2.getNsPrefix(), TrsV2.getURI());
      model.setNsPrefix(Ldp.getNsPrefix(), Ldp.getURI());
      
      Resource nextPage = (nextPageUri == null) ? RDF.nil : model.createResource(nextPageUri);
      
      // Create the Base members relations.
      final Resource base = model.createResource(rdfAboutUrl);
      // The container names itself as its membership resource and ldp:member as its member
      // relation, so each ldp:member triple added below reads as "base contains resource".
      final Resource memberRelation = model.createResource(Ldp.member.getURI());
      base.addProperty(Ldp.membershipResource, base);
      base.addProperty(Ldp.hasMemberRelation, memberRelation);
      base.addProperty(RDF.type, Ldp.DirectContainer);

      // Add the next page
      base.addProperty(Ldp.nextPage, nextPage);
      
      // Now add all resources to the base
      for (final TRSBaseResource baseResource : baseResources) {
    	  base.addProperty(Ldp.member, model.createResource(baseResource.getUri()));
      }
      
      // A null cutoff event URN is written as rdf:nil, so the cutoff link is always present.
      Resource trsCutoffEventUrn = (cutoffEventUrn == null) ? RDF.nil : model.createResource(cutoffEventUrn);
      base.addProperty(TrsV2.cutoffEvent, trsCutoffEventUrn);
      
      return model;
  }
  
  /**
   * The change log is named by the about URL and receives its change statements directly, then a
   * previous-page link when one is given.
   */
  public static Model getTrackedResourceSetForChangeLog(final Map modelMap) {
	  final String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
	  final String previousPageUri = (String) modelMap.get("PREVIOUS_PAGE_URI");
	  final List<TRSChangeLogEvent> changeLogEvents = (List<TRSChangeLogEvent>) modelMap.get("CHANGE_LOG_ENTRY_LIST");

	  final Model model = ModelFactory.createDefaultModel();
	  model.setNsPrefix(TrsV2.getNsPrefix(), TrsV2.getURI());

	  final Resource trsChangeLog = model.createResource(rdfAboutUrl);
	  trsChangeLog.addProperty(RDF.type, TrsV2.ChangeLog);

	  getChangeLogEventSegment(model, trsChangeLog, changeLogEvents);
	  
	  if (previousPageUri != null) {
		  final Resource trsPrevious = model.createResource(previousPageUri);
		  trsChangeLog.addProperty(TrsV2.previous, trsPrevious);
	  } 
	  return model;
  }
  
  public static Model getTrackedResourceSet(final Map modelMap) {
	  final String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
	  final String baseUri = (String) modelMap.get("BASE_URI");
	  final String previousPageUri = (String) modelMap.get("PREVIOUS_PAGE_URI");
	  final List<TRSChangeLogEvent> changeLogEvents = (List<TRSChangeLogEvent>) modelMap.get("CHANGE_LOG_ENTRY_LIST");


	  final Model model = ModelFactory.createDefaultModel();
	  model.setNsPrefix(TrsV2.getNsPrefix(), TrsV2.getURI());
      model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcV2DCTerms.getURI());	  
	  final Resource trackedResourceSet = model.createResource(rdfAboutUrl);
	  trackedResourceSet.addProperty(RDF.type, TrsV2.TrackedResourceSet);

	  // The change log gets a named URI by appending "/changelog" to the about URL, so an about
	  // URL ending in trs gives one ending in trs/changelog.
	  final Resource trsChangeLog = model.createResource(rdfAboutUrl + "/changelog");
	  trsChangeLog.addProperty(RDF.type, TrsV2.ChangeLog);

	  // Change statements are added before the change log is linked to the set; statement order
	  // does not change the resulting graph.
	  getChangeLogEventSegment(model, trsChangeLog, changeLogEvents);
	  trackedResourceSet.addProperty(TrsV2.changeLog, trsChangeLog);
	  
	  if (previousPageUri != null) {
		  trsChangeLog.addProperty(TrsV2.previous, model.createResource(previousPageUri));
	  } 
      // As in version 1, whether the base link is written depends on the TRS_ENABLE_BASE_URI flag,
      // read on each call, with rdf:nil standing in for a missing base URI.
      Configuration configuration = ConfigurationImpl.getInstance();
      Boolean isTrsBaseEnabled = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.TRS_ENABLE_BASE_URI);
	   
	  if (isTrsBaseEnabled) {
	      Resource trsBase = (baseUri == null) ? RDF.nil : model.createResource(baseUri);
	      trackedResourceSet.addProperty(TrsV2.base, trsBase);
	  } else {
	      LogSystem.debug(TrsV2ViewHelper.class, "Access to the TRS Base Uri has been disabled");
	  }
	  return model;
  }
}
