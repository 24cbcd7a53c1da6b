/*
 * Handles an OSLC PUT that is restricted to selected properties. The constructor takes the request
 * model, the resource kind, its current attribute values, the selection and a prefix map, and
 * sorts the kind's attribute predicates into modifiable and non-modifiable maps.
 * validateRequestPropeties rejects selected properties that have a bad prefix, are read-only DC
 * terms, collide with caller-supplied predicates, are non-modifiable, or are sent as literals.
 * updateRequestContent merges the request model with the stored model so that selected properties
 * take the request's values, omitted modifiable ones are cleared, and unselected ones keep their
 * stored values. Both calls rewrite prefixed selections into full namespace URIs in place, and the
 * update helpers share processedProperties to track which predicates the request covers.
 */
package com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates and merges the content of a PUT request restricted to selected properties.
 */
public class OslcV2PutByPropertyUtils {

   /**
    * Picks which loop processStatement runs over a statement iterator.
    */
   public enum processType {
      ADD_OLD_STMT,
      SET_PROPERTY_AS_PROCESSED,
      SET_PROPERTY_TO_DEFAULT,
      REMOVE_NOT_REQUESTED_PROPERTIES;
   }

   private String rmPropertyUri = "";

   private Kind kind = null;

   private AttributeValueList avl = null;

   private Model requestContentModel = null;

   /**
    * Predicate URIs, as strings, that the request is taken to cover; it grows across calls on the
    * same instance and is never reset.
    */
   private List<String> processedProperties = null;

   private Set<OslcV2SelectProperty> properties = null;

   /**
    * This is the caller's map, not a copy, so the constructor's additions are visible to the
    * caller.
    */
   private Map<String, String> prefixDefintions = null;

   /**
    * Both maps go from full predicate URI to the predicate name extracted from it.
    */
   private Map<String, String> modifiableAttributeList = null;

   private Map<String, String> nonmodifiableAttributeList = null;

   public OslcV2PutByPropertyUtils(Model model, Kind kind, AttributeValueList avl, String rmPropertyUri,
         Set<OslcV2SelectProperty> properties, Map<String, String> prefixDefintions) {
      this.requestContentModel = model;
      this.kind = kind;
      this.avl = avl;
      this.rmPropertyUri = rmPropertyUri;
      this.properties = properties;
      this.prefixDefintions = prefixDefintions;
      processedProperties = new ArrayList<String>();
      // Adds the request model's namespace prefixes to the caller's map, replacing any entries
      // with the same prefix.
      this.prefixDefintions.putAll(model.getNsPrefixMap());
      // Must follow the field assignments because it reads kind, avl and rmPropertyUri.
      createModifiableAndNonModifiableAttrList();
   }

   /**
    * Populate attributes in to two maps : modifiable and non modifiable lists
    */
   private void createModifiableAndNonModifiableAttrList() {
      modifiableAttributeList = new HashMap<String, String>();
      nonmodifiableAttributeList = new HashMap<String, String>();
      for (AttributeDefinition ad : kind.getAttributeDefinitions()) {
         // DXL attributes go into neither map, so selecting one falls through to the literal check
         // in getInvalidProperties.
         if( ad.isAttributeDxl() ) {
            LogSystem.warn(getClass(), "PUT by Property Validation: Found unexpected attribute dxl property <{0}>",
                  new Object[] { ad.getDisplayName() });
            continue;
         }
         if( ad.isLayoutDxl() ) {
            LogSystem.warn(getClass(), "PUT by Property Validation: Found unexpected layout dxl property <{0}>",
                  new Object[] { ad.getDisplayName() });
            continue;
         }
         String predicateUri = ad.getPredicateUri(rmPropertyUri);
         String name = UriUtils.extractPredicateName(predicateUri);
         // A predicate with no extractable name is left out of both maps.
         if( name == null ) {
            LogSystem.debug(getClass(), "PUT by Property Validation: Found unexpected null predicate uri for property <{0}>",
                  new Object[] { ad.getDisplayName() });
            continue;

         }

         // System-maintained and private attributes are non-modifiable whatever the user's
         // permissions.
         if( ad.isSystemMaintained() || ad.isPrivate() ) {
            nonmodifiableAttributeList.put(predicateUri, name);
         }
         else {
            // Looked up by display name; a missing value or a missing modify permission makes the
            // predicate non-modifiable.
            AttributeValue attrValue = avl.getAttributeValue(ad.getDisplayName());
            if (attrValue != null && attrValue.getUserPermissions().isModifiable()) {
               modifiableAttributeList.put(predicateUri, name);
            }
            else {
               nonmodifiableAttributeList.put(predicateUri, name);
            }
         }
      }
   }

   /**
    * Determines if property is among the DC terms list 
    * 
    * @param propertyNSUri
    * @return True if property is present in the list and False if not
    */
   private boolean verifyIfPropertyInDCTerms(String propertyNSUri) {
      // Contributor, created, modified, creator and identifier are always treated as read-only.
      if( propertyNSUri.equals(OslcV2DCTerms.contributor.getURI()) ||
            propertyNSUri.equals(OslcV2DCTerms.created.getURI()) ||
            propertyNSUri.equals(OslcV2DCTerms.modified.getURI()) ||
            propertyNSUri.equals(OslcV2DCTerms.creator.getURI()) 
            || propertyNSUri.equals(OslcV2DCTerms.identifier.getURI())
            ) {
         return true;
      }

      return false;

   }

   /**
    * Returns a list of invalid properties in the request
    * 
    * @param predicateUris
    * @param topLevelResource
    * @return List of all invalid properties
    */
   private Collection<String> getInvalidProperties(Map<String, String> predicateUris, Resource topLevelResource) {

      // A set, so a property is reported once and the order of the reported names is not defined.
      Collection<String> invalidPropertyList = new HashSet<String>();
      for (OslcV2SelectProperty selectedProperty : properties) {

         // Condition 1: Skip the wildcard; other properties need to
         // go through a detailed analysis
         if( selectedProperty.getProperty().equals("*") ) {
            continue;
         }
         String propertyUri = selectedProperty.getProperty();
         String propertyName = RdfUtils.getPropertyName(selectedProperty);
         if( (propertyName.isEmpty()) ||
               (RdfUtils.getNameSpaceUriForProperty(selectedProperty, prefixDefintions) == null) ) {
            if( LogSystem.isDebugEnabled(getClass()) ) {
               LogSystem.debug(getClass(), "PUT by Property Validation: property is null <{0}> or Invalid prefix",
                     new Object[] { propertyUri });
            }
            invalidPropertyList.add(propertyUri);
            continue;
         }

         // Condition 2: Replace prefix and check for valid property
         RdfUtils.replacePrefixWithNamespaceUri(selectedProperty, prefixDefintions);
         String propertyWithNS = selectedProperty.getProperty();
         if( verifyIfPropertyInDCTerms(propertyWithNS) ) {
            if( LogSystem.isDebugEnabled(getClass()) ) {
               LogSystem.debug(getClass(), "PUT by Property Validation: Found read-only property <{0}>",
                     new Object[] { propertyUri });
            }
            invalidPropertyList.add(propertyUri);
            continue;
         }
         // Rejected when the full URI equals any value in the caller's predicate map.
         if( predicateUris.containsValue(propertyWithNS) ) {
            if( LogSystem.isDebugEnabled(getClass()) ) {
               LogSystem.debug(getClass(), "PUT by Property Validation: Found Overridden predicate uri <{0}>",
                     new Object[] { propertyUri });
            }
            invalidPropertyList.add(propertyUri);
            continue;

         }

         // Condition 3: Check for property in non modifiable attribute list
         if( nonmodifiableAttributeList.containsKey(propertyWithNS) ) {
            if( LogSystem.isDebugEnabled(getClass()) ) {
               LogSystem.debug(getClass(), "PUT by Property Validation: Found read-only property <{0}>",
                     new Object[] { propertyUri });
            }
            invalidPropertyList.add(propertyUri);
            continue;
         }

         // Check for property in modifiable attribute list
         if( modifiableAttributeList.containsKey(propertyWithNS) ) {
            continue;
         }

         // Condition 4: Check if we have a literal in the rdf model
         StmtIterator parentIter = requestContentModel.listStatements(null, null, topLevelResource);
         while (parentIter.hasNext()) {
            Statement stmt = parentIter.nextStatement();
            Resource subject = stmt.getSubject();
            Property rdfProperty = requestContentModel.createProperty(propertyWithNS);
            StmtIterator iter = requestContentModel.listStatements(subject, rdfProperty,
                  (RDFNode) null);
            while (iter.hasNext()) {
               Statement propertyStmt = iter.nextStatement();
               RDFNode res = propertyStmt.getObject();
               if( res.isLiteral() ) {
                  if( LogSystem.isDebugEnabled(getClass()) ) {
                     LogSystem.debug(getClass(), "PUT by Property Validation: Found Invalid property <{0}>",
                           new Object[] { propertyUri });
                  }
                  invalidPropertyList.add(propertyUri);
               }
            }
         }
      }

      return invalidPropertyList;
   }

   /**
    * Throws exception if invalid property is found in the request
    * 
    * @param requestDetails
    * @param predicateUris
    * @param topLevelResource
    */
   public void validateRequestPropeties(KeyValueStore<String, String> requestDetails, Map<String, String> predicateUris,
         Resource topLevelResource) {

      // The names are joined with ", " and the last two characters are cut off, so {a, b} becomes
      // "a, b" in set order; the list is non-empty here, so the cut is in range.
      Collection<String> invalidPropertyList = getInvalidProperties(predicateUris, topLevelResource);
      if( !invalidPropertyList.isEmpty() ) {
         String propertiesAsSingleString = "";
         for (String propName : invalidPropertyList ) {
            propertiesAsSingleString = propertiesAsSingleString + propName + ", ";
         }
         if( LogSystem.isDebugEnabled(getClass()) ) {
            LogSystem.debug(getClass(), "The property [{0}] is invalid or read-only. Query String [{1}]",
                  new Object[] { propertiesAsSingleString.substring(0, propertiesAsSingleString.length() - 2),
                        requestDetails.getValue("queryString") });
         }
         // Signals the request as a whole as invalid, listing every offending property.
         throw new OslcException(OslcException.Reason.INVALID_PROPERTY_FOR_PUT, new Object[] {
               propertiesAsSingleString.substring(0, propertiesAsSingleString.length() - 2) });

      }
   }

   /**
    * Process Statement Iterator according to process Type 
    * 
    * @param stmtIter - Statement iterator
    * @param subject
    * @param processAction - Type of process
    */
   private void processStatement(StmtIterator stmtIter, Resource subject, processType processAction) {

      switch (processAction) {

      // Copies old statements into the request unless their predicate was covered by the request;
      // subject is not used here.
      case ADD_OLD_STMT:
         while (stmtIter.hasNext()) {
            Statement oldStmt = stmtIter.nextStatement();
            if( !processedProperties.contains(oldStmt.getPredicate().toString()) ) {
               requestContentModel.add(oldStmt);
            }
         }
         break;

      // Records the request's modifiable predicates as covered; subject is not used, so the caller
      // passes null.
      case SET_PROPERTY_AS_PROCESSED:
         while (stmtIter.hasNext()) {
            Statement allStmt = stmtIter.nextStatement();
            if( modifiableAttributeList.containsKey(allStmt.getPredicate().toString()) ) {
               processedProperties.add(allStmt.getPredicate().toString());
            }
         }
         break;

      // For each uncovered modifiable predicate in the old model, adds an empty literal for the
      // subject, so leaving it out clears it. Repeats for one predicate collapse because a model
      // holds each triple once.
      case SET_PROPERTY_TO_DEFAULT:
         while (stmtIter.hasNext()) {
            Statement allStmt = stmtIter.nextStatement();
            if( !processedProperties.contains(allStmt.getPredicate().toString()) ) {
               if( modifiableAttributeList.containsKey(allStmt.getPredicate().toString()) ) {
                  requestContentModel.add(subject, allStmt.getPredicate(), "");
               }
            }
         }
         break;

      case REMOVE_NOT_REQUESTED_PROPERTIES:
         // Statements are collected first and removed after the loop, because removing from a Jena
         // model while its iterator is open can fail.
         Collection<Statement> stmtsToRemove = new ArrayList<Statement>();
         while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.nextStatement();
            if( !processedProperties.contains(stmt.getPredicate().toString()) ) {
               stmtsToRemove.add(stmt);
            }
         }
         for (Statement stmt : stmtsToRemove) {
            requestContentModel.remove(stmt);
         }
         break;
      }
   }

   /**
    * Sets the modifiable properties of the old model that the request leaves out to an empty value
    * 
    * @param oldModel - Model from Database
    * @param subject
    */
   private void updateAllPropertiesInModel(Model oldModel, Resource subject) {
      // The order matters: marking first stops predicates the request already supplies from also
      // getting an empty value.
      if( LogSystem.isDebugEnabled(getClass()) ) {
         LogSystem.debug(getClass(), "Processing Wild Card ", new Object[0]);
      }

      // Mark modifiable properties in request content model as processed
      StmtIterator stmtIter = requestContentModel.listStatements(subject, null, (RDFNode) null);
      processStatement(stmtIter, null, processType.SET_PROPERTY_AS_PROCESSED);

      // Add unprocessed modifiable properties from old model with an empty value
      stmtIter = oldModel.listStatements(subject, null, (RDFNode) null);
      processStatement(stmtIter, subject, processType.SET_PROPERTY_TO_DEFAULT);
   }

   /**
    * Process model for individual properties
    * 
    * @param property
    * @param subject
    */
   private void updateIndividualPropertiesInModel(OslcV2SelectProperty property, Resource subject) {

      // Marks the selection as covered even when the request omits it; an omitted modifiable
      // property gets an empty literal so it is cleared, and an omitted non-modifiable one stays
      // absent.
      String propertyUri = property.getProperty();
      if( LogSystem.isDebugEnabled(getClass()) ) {
         LogSystem.debug(getClass(), "Putting model properties for requested property <{0}>", new Object[] { property });
      }

      Property rdfProperty = requestContentModel.createProperty(propertyUri);
      StmtIterator iter = requestContentModel.listStatements(subject, rdfProperty, (RDFNode) null);

      // The property's string form is its URI, which matches the keys of the attribute maps.
      String predicateUri = rdfProperty.toString();
      processedProperties.add(predicateUri);
      if( !iter.hasNext() ) {
         if( modifiableAttributeList.containsKey(predicateUri) ) {
            requestContentModel.add(subject, rdfProperty, "");
         }
      }
   }

   /**
    * Merges the request content with the old model according to the selected properties
    * 
    * @param oldModel
    * @param topLevelResource
    * @return the updated request content model, or the old model if there is no request content
    */
   public Model updateRequestContent(Model oldModel, Resource topLevelResource) {
      final String WILDCARD = "*";
      // With no request content, the stored model is returned unchanged.
      if( requestContentModel == null ) {
         return oldModel;
      }

      // The selection must be in full URI form before it is compared or turned into properties;
      // the wildcard stays as "*".
      RdfUtils.replacePrefixWithNamespaceUri(properties, prefixDefintions);
      // Each subject in the stored model that references the top-level resource is merged in turn.
      StmtIterator parentIter = oldModel.listStatements(null, null, topLevelResource);

      while (parentIter.hasNext()) {
         Statement stmt = parentIter.nextStatement();
         Resource subject = stmt.getSubject();

         Boolean doWeHaveWildCard = false;
         for (OslcV2SelectProperty property : properties) {
            String propertyUri = property.getProperty();
            if( propertyUri.equals(WILDCARD) ) {
               doWeHaveWildCard = true;
               break;
            }
         }

         // A wildcard means all modifiable properties are in scope, so none are stripped from the
         // request.
         if( doWeHaveWildCard ) {
            updateAllPropertiesInModel(oldModel, subject);
         }
         else {
            for (OslcV2SelectProperty property : properties) {
               updateIndividualPropertiesInModel(property, subject);
            }

            // Drops the subject's request statements whose predicates were not selected, so they
            // cannot overwrite stored values.
            StmtIterator removeStmtIter = requestContentModel.listStatements(subject, null, (RDFNode) null);
            processStatement(removeStmtIter, subject, processType.REMOVE_NOT_REQUESTED_PROPERTIES);
            // Lists every statement of the old model, not just this subject's, and copies back
            // those with uncovered predicates. With title selected and both title and description
            // sent, the request's description is dropped and the stored one restored.
            StmtIterator oldModelStmtIter = oldModel.listStatements();
            processStatement(oldModelStmtIter, subject, processType.ADD_OLD_STMT);
         }
      }
      // This is the same request model object that the instance holds, now changed in place.
      return requestContentModel;
   }

}
