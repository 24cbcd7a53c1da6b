/*
 * Builds Jena RDF models for version 1 Tracked Resource Set responses: the base listing of member
 * resources, a change log page, and the tracked resource set document. Each builder reads strings
 * and lists from a loosely typed map under fixed keys, creates a fresh model with the TRS
 * namespace prefix, and returns it for serialisation. Change events become an ordered RDF
 * collection through the shared segment helper. Absent next-page or cutoff URIs are written as
 * rdf:nil rather than left out.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.TrsV1;
import com.torlavex.festival.datalayer.trs.impl.TRSBaseResource;
import com.torlavex.festival.datalayer.trs.impl.TRSChangeLogEvent;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.notifications.dc.TrsDataChange;

import java.util.List;
import java.util.Map;

public class TrsV1ViewHelper {
  /**
   * Returns the head of an RDF collection of change events, in the list's iteration order; a null
   * list yields the empty collection. Each event becomes a resource named by its URN, typed by its
   * change type, linked to the changed resource, and carrying its id as the order.
   */
  public static Resource getChangeLogEventSegment(final Model model, final List<TRSChangeLogEvent> changeLogEvents) {
	  RDFList changeLogList;
	  if (changeLogEvents == null) {
		RDFNode[] emptyChangeLogEventList = new RDFNode[0];
  	    changeLogList = model.createList(emptyChangeLogEventList);  
	  } else {
	      int i = 0;
	      // The array is sized from the list, so the index i fills each slot exactly once before
	      // the collection is built.
	      RDFNode[] orderedChangeLogEventList = new RDFNode[changeLogEvents.size()];
	      for (final TRSChangeLogEvent event : changeLogEvents) {
	          Resource trsChangeEvent = model.createResource(event.getUrn());
	          trsChangeEvent.addProperty(RDF.type, getChangeTypeResource(event.getType()));
	          trsChangeEvent.addProperty(TrsV1.changed, model.createResource(event.getUri()));
	          //must be a typed literal to ensure that it is strictly interpreted as an integer (not a double)
	          trsChangeEvent.addProperty(TrsV1.order, model.createTypedLiteral(Long.valueOf(event.getId()), XSDDatatype.XSDinteger));
	          orderedChangeLogEventList[i++] = trsChangeEvent;
	      }
	      changeLogList = model.createList(orderedChangeLogEventList);
	  }
      return changeLogList;
  }

  /**
   * Maps a change type id to the Creation, Modification or Deletion class by string equality with
   * the TrsDataChange ids. Any other value returns null.
   */
  private static Resource getChangeTypeResource(String changeType) {
      Resource resource = null;

      if (changeType.equals(TrsDataChange.TrsChangeType.CREATE.getId())) {
          resource = TrsV1.Creation;
      } else if (changeType.equals(TrsDataChange.TrsChangeType.MODIFICATION.getId())) {
          resource = TrsV1.Modification;
      } else if (changeType.equals(TrsDataChange.TrsChangeType.DELETE.getId())) {
          resource = TrsV1.Deletion;
      }

      return resource;
  }
  
  /**
   * Expects RDF_ABOUT_URL and BASE_PAGE_URI, and a CHANGE_LOG_ENTRY_LIST of base resources that
   * must be non-null because it is iterated. NEXT_PAGE_URI and CUTOFF_EVENT_URN may be null.
   */
  public static Model getBase(final Map modelMap) {
	  final String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
	  final String basePageUri = (String) modelMap.get("BASE_PAGE_URI");
	  final String nextPageUri = (String) modelMap.get("NEXT_PAGE_URI");
	  final String cutoffEventUrn = (String) modelMap.get("CUTOFF_EVENT_URN");
	  final List<TRSBaseResource> baseResources = (List<TRSBaseResource>) modelMap.get("CHANGE_LOG_ENTRY_LIST");
	  
      final Model model = ModelFactory.createDefaultModel();
      model.setNsPrefix(TrsV1.getNsPrefix(), TrsV1.getURI());

      Resource nextPage = (nextPageUri == null) ? RDF.nil : model.createResource(nextPageUri);
      // The page URI is created as a property so it can be the subject of the next-page link. It
      // is a separate node from the base resource.
      Property basePage = model.createProperty(basePageUri);
      basePage.addProperty(TrsV1.nextPage, nextPage);
      
      final Resource base = model.createResource(rdfAboutUrl);
      // Every base resource URI becomes an rdfs:member of the base. Duplicate URIs collapse into
      // one statement, since a model holds a set of triples.
      for (final TRSBaseResource baseResource : baseResources) {
    	  base.addProperty(RDFS.member, model.createResource(baseResource.getUri()));
      }
      
      Resource trsCutoffEventUrn = (cutoffEventUrn == null) ? RDF.nil : model.createResource(cutoffEventUrn);
      base.addProperty(TrsV1.cutoffEvent, trsCutoffEventUrn);
      
      return model;
  }
  
  /**
   * The change log is named by the about URL, and its changes collection comes from the segment
   * helper. The previous-page link is added only when a URI is given.
   */
  public static Model getTrackedResourceSetForChangeLog(final Map modelMap) {
	  final String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
	  final String previousPageUri = (String) modelMap.get("PREVIOUS_PAGE_URI");
	  final List<TRSChangeLogEvent> changeLogEvents = (List<TRSChangeLogEvent>) modelMap.get("CHANGE_LOG_ENTRY_LIST");

	  final Model model = ModelFactory.createDefaultModel();
	  model.setNsPrefix(TrsV1.getNsPrefix(), TrsV1.getURI());

	  final Resource trsChangeLog = model.createResource(rdfAboutUrl);
	  trsChangeLog.addProperty(RDF.type, TrsV1.ChangeLog);

	  final Resource trsChanges = getChangeLogEventSegment(model, changeLogEvents);
	  trsChangeLog.addProperty(TrsV1.changes, trsChanges);
	  
	  if (previousPageUri != null) {
		  final Resource trsPrevious = model.createResource(previousPageUri);
		  trsChangeLog.addProperty(TrsV1.previous, trsPrevious);
	  } 
	  return model;
  }
  
  public static Model getTrackedResourceSet(final Map modelMap) {
	  final String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
	  final String baseUri = (String) modelMap.get("BASE_URI");
	  final String previousPageUri = (String) modelMap.get("PREVIOUS_PAGE_URI");
	  final List<TRSChangeLogEvent> changeLogEvents = (List<TRSChangeLogEvent>) modelMap.get("CHANGE_LOG_ENTRY_LIST");


	  final Model model = ModelFactory.createDefaultModel();
	  model.setNsPrefix(TrsV1.getNsPrefix(), TrsV1.getURI());
      model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcV2DCTerms.getURI());
	  
	  final Resource trackedResourceSet = model.createResource(rdfAboutUrl);
	  trackedResourceSet.addProperty(RDF.type, TrsV1.TrackedResourceSet);
	  
	  // Here the change log is a blank node hanging off the tracked resource set, unlike the
	  // change log page, where it is named by the about URL.
	  final Resource trsChangeLog = model.createResource();
	  trsChangeLog.addProperty(RDF.type, TrsV1.ChangeLog);

	  final Resource trsChanges = getChangeLogEventSegment(model, changeLogEvents);
	  trsChangeLog.addProperty(TrsV1.changes, trsChanges);

	  trackedResourceSet.addProperty(TrsV1.changeLog, trsChangeLog);
	  
      // Declares the service type as the escaped OSLC RM 2.0 type URI.
      trackedResourceSet.addProperty(OslcV2DCTerms.type,
          RdfUtils.createEscapedUri(model, OslcServiceConstants.OslcServiceType.OSLC_RM_2_0.getType()));

	  
	  if (previousPageUri != null) {
		  trsChangeLog.addProperty(TrsV1.previous, model.createResource(previousPageUri));
	  } 
      // The flag is read from configuration on each call. When it is enabled, a missing BASE_URI
      // still produces a base link, to rdf:nil. When it is disabled, the link is left out and a
      // debug line is logged.
      Configuration configuration = ConfigurationImpl.getInstance();
      Boolean isTrsBaseEnabled = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.TRS_ENABLE_BASE_URI);
	   
	  if (isTrsBaseEnabled) {
	      Resource trsBase = (baseUri == null) ? RDF.nil : model.createResource(baseUri);
	      trackedResourceSet.addProperty(TrsV1.base, trsBase);
	  } else {
	      LogSystem.debug(TrsV1ViewHelper.class, "Access to the TRS Base Uri has been disabled");
	  }
	  return model;
  }

}
