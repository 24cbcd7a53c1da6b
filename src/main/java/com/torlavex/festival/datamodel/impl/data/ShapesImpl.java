/*
 * Describes one shape by the predicate URIs that identify requirements and requirement
 * collections. On request it derives, for each kind, the link-type predicate URIs, the matching
 * attribute definitions and a predicate-to-attribute URI map. Two init methods fill these derived
 * fields; they can run in either order, and each replaces only its own results. Until the matching
 * init has run, the getters return null; afterwards they return read-only views.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ShapesImpl implements Shapes {
    /**
     * Named shape categories, each with a string id; REPORTING is the only one.
     */
    public enum ShapesType {
        REPORTING("reporting");        

        private final String id;

        private ShapesType(final String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }
    

    /**
     * Identifies the shape; here it is used only by toString.
     */
    private String id;

    // a set of predicate uris and attribute defs matching those uris.
    private Set<String> requirementLinkTypePredicateUris;
    /**
     * Link-type predicate URIs for requirement collections; unlike the requirement set, it never
     * receives the default mapping.
     */
    private Set<String> requirementCollectionLinkTypePredicateUris;
    
    /**
     * Both predicate URI sets come from the constructor and must be non-null before either init
     * method runs, because both methods call contains on them.
     */
    private Set<String> requirementPredicateUris;
    /**
     * Maps a predicate URI to the attribute definition URI, for definitions whose predicate is in
     * requirementPredicateUris.
     */
    private Map<String, String> requirementUriMap;
    
    private Set<String> requirementCollectionPredicateUris;
    private Map<String, String> requirementCollectionUriMap;
    
    /**
     * Both collections are HashSets once built, so definitions that are equal collapse into one
     * entry.
     */
    private Collection<AttributeDefinition> requirementAttrDefs;    
    private Collection<AttributeDefinition> requirementCollectionAttrDefs;
    

    public ShapesImpl(String id_, Set<String> requirementPredicateUris_, Set<String> requirementCollectionPredicateUris_) {
        this.id = id_;
        this.requirementPredicateUris = requirementPredicateUris_;
        this.requirementCollectionPredicateUris = requirementCollectionPredicateUris_;
    }

    /**
     * Rebuilds the four attribute fields from scratch on each call. A definition goes to the
     * requirement side, the collection side, both or neither, depending on whether its predicate
     * URI is in each constructor set. If two definitions share a predicate URI, both are kept in
     * the collection, but the map keeps only the URI of the later one in iteration order. A null
     * argument returns early and leaves any earlier results in place.
     */
    @Override
    public void initAttributeDefintions(Collection<AttributeDefinition> masterAttrDefs) {
        if (masterAttrDefs == null) {
            return;
        }

        requirementAttrDefs = new HashSet<AttributeDefinition>();
        requirementCollectionAttrDefs = new HashSet<AttributeDefinition>();
        requirementUriMap = new HashMap<String, String>();
        requirementCollectionUriMap = new HashMap<String, String>();

        for (AttributeDefinition attrDef : masterAttrDefs) {
            if(requirementPredicateUris.contains(attrDef.getPredicateUri())){
                this.requirementAttrDefs.add(attrDef);
                this.requirementUriMap.put(attrDef.getPredicateUri(), attrDef.getUri());
            }
            if(requirementCollectionPredicateUris.contains(attrDef.getPredicateUri())){
                this.requirementCollectionAttrDefs.add(attrDef);
                this.requirementCollectionUriMap.put(attrDef.getPredicateUri(), attrDef.getUri());                
            }
        }
        if(LogSystem.isTraceEnabled(getClass())){
            LogSystem.trace(getClass(), "Initialised shape requirement attr defs <{0}>", new Object[]{requirementAttrDefs.toString()});   
            LogSystem.trace(getClass(), "Initialised shape requirement uri map <{0}>", new Object[]{requirementUriMap.toString()});
            LogSystem.trace(getClass(), "Initialised shape requirement collection attr defs <{0}>", new Object[]{requirementCollectionAttrDefs.toString()});
            LogSystem.trace(getClass(), "Initialised shape requirement collection uri map <{0}>", new Object[]{requirementCollectionUriMap.toString()});
        }
    }

    @Override
    public void initLinkTypePredicateUris(String defaultLinkTypePredicateUri, Set<String> knownLinkTypePredicateUris, Collection<String> globalLinkTypePredicateUris) {
        requirementLinkTypePredicateUris  = new HashSet<String>();
        requirementCollectionLinkTypePredicateUris  = new HashSet<String>();
        if (knownLinkTypePredicateUris != null) { 
            // add the "known" ones for isRequirement and isRequirementCollection...
            requirementLinkTypePredicateUris.addAll(knownLinkTypePredicateUris);
            requirementCollectionLinkTypePredicateUris.addAll(knownLinkTypePredicateUris);            
        }

        // add the given link type predicate uris that are in the requirement or requirement collection lists...
        for(String linkTypeMPredicateUri : globalLinkTypePredicateUris){
            if(requirementPredicateUris.contains(linkTypeMPredicateUri)){
                this.requirementLinkTypePredicateUris.add(linkTypeMPredicateUri);
            }
            if(requirementCollectionPredicateUris.contains(linkTypeMPredicateUri)){
                this.requirementCollectionLinkTypePredicateUris.add(linkTypeMPredicateUri);                
            }
        }

        // add the default mapping.
        requirementLinkTypePredicateUris.add(defaultLinkTypePredicateUri);
        
        if(LogSystem.isTraceEnabled(getClass())){
            LogSystem.trace(getClass(), "Initialised shape requirement link type predicate uris <{0}>", new Object[]{requirementLinkTypePredicateUris.toString()});            
            LogSystem.trace(getClass(), "Initialised shape requirement collection link type predicate uris <{0}>", new Object[]{requirementCollectionLinkTypePredicateUris.toString()});
        }
    } 

    @Override
    public Set<String> getRequirementLinkTypePredicateUris() {
        // Null before initLinkTypePredicateUris runs. A later call to that method replaces the
        // set, so a view returned earlier keeps showing the old contents.
        if (requirementLinkTypePredicateUris == null) {
            return null;
        }

        return Collections.unmodifiableSet(this.requirementLinkTypePredicateUris);
    }

    @Override
    public Set<String> getRequirementCollectionLinkTypePredicateUris() {
        if (requirementCollectionLinkTypePredicateUris == null) {
            return null;
        }

        return Collections.unmodifiableSet(this.requirementCollectionLinkTypePredicateUris);
    }

    @Override
    public Map<String, String> getRequirementUriMap() {
        // Null until initAttributeDefintions has run with a non-null argument; the same holds for
        // the other three attribute getters.
        if (this.requirementUriMap == null) {
            return null;
        }
        return Collections.unmodifiableMap(this.requirementUriMap);
    }

    @Override
    public Map<String, String> getRequirementCollectionUriMap() {
        if (this.requirementCollectionUriMap == null) {
            return null;
        }
        return Collections.unmodifiableMap(this.requirementCollectionUriMap);
    }   

    @Override
    public Collection<AttributeDefinition> getRequirementAttrDefs() {
        if (this.requirementAttrDefs == null) {
            return null;
        }

        return Collections.unmodifiableCollection(this.requirementAttrDefs);
    }

    @Override
    public Collection<AttributeDefinition> getRequirementCollectionAttrDefs() {
        if (this.requirementCollectionAttrDefs == null) {
            return null;
        }

        return Collections.unmodifiableCollection(this.requirementCollectionAttrDefs);
    }    

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Id [" + (this.id == null ? "N/A" : this.id) + "]");
        // Reports only the sizes of the URI sets and attribute collections, not their contents,
        // with N/A for those not yet built.
        buf.append(", Requirements - predicate uris [" + (this.requirementPredicateUris == null ? "N/A" : this.requirementPredicateUris.size()) + "]");
        buf.append(", link type predicate uris [" + (this.requirementLinkTypePredicateUris == null ? "N/A" : this.requirementLinkTypePredicateUris.size()) + "]");
        buf.append(", attr defs [" + (this.requirementAttrDefs == null ? "N/A" : this.requirementAttrDefs.size()) + "]");        
        buf.append(", Requirements Collection - predicate uris [" + (this.requirementCollectionPredicateUris == null ? "N/A" : this.requirementCollectionPredicateUris.size()) + "]");
        buf.append(", link type predicate uris [" + (this.requirementCollectionLinkTypePredicateUris == null ? "N/A" : this.requirementCollectionLinkTypePredicateUris.size()) + "]");
        buf.append(", attr defs [" + (this.requirementCollectionAttrDefs == null ? "N/A" : this.requirementCollectionAttrDefs.size()) + "]");        

        return buf.toString();
    }


}
