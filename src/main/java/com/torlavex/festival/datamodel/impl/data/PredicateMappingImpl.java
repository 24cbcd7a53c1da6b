/*
 * Holds one published predicate mapping: its published date, a default link predicate URI,
 * per-link-module predicate URIs keyed by Guid, and a map of shapes keyed by id. The constructor
 * normalises the date and stores the fields. It then pushes link-type predicate URIs and the type
 * system's global attribute definitions into every shape, so the shapes must be fully built before
 * they are passed in. After construction the object is only read through its getters.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.PredicateMapping;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectImp;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.vocabularies.DOORS;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

public class PredicateMappingImpl extends RemoteObjectImp implements PredicateMapping {
    /**
     * Link predicate URIs that every shape receives as known link types, whatever the
     * configuration; filled once in the static block. Several relations appear in two namespace
     * forms, so a link using either form is matched.
     */
    private static Set<String> explicitLinkPredicateUris;

    static {
        explicitLinkPredicateUris = new HashSet<String>();
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/validatedBy");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#validatedBy");
        explicitLinkPredicateUris.add("http://open-services.net/xmlns/rm/1.0/implementedBy");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#implementedBy");
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/elaboratedBy");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#elaboratedBy");
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/elaborates");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#elaborates");
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/trackedBy");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#trackedBy");
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/specifiedBy");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#specifiedBy");
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/specifies");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#specifies");
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/affectedBy");
        explicitLinkPredicateUris.add("http://open-services.net/ns/rm#affectedBy");
        explicitLinkPredicateUris.add("http://jazz.net/xmlns/prod/jazz/calm/1.0/references");
        explicitLinkPredicateUris.add("http://purl.org/dc/terms/references");
        explicitLinkPredicateUris.add(DOORS.externalLinkIn.getURI());
        explicitLinkPredicateUris.add(DOORS.externalLinkOut.getURI());
        explicitLinkPredicateUris.add("http://purl.org/dc/terms/isReferencedBy");
    }

    /**
     * Source of the global attribute definitions, read once during construction.
     */
    private TypeSystemAccesser typeSystemManager;
    private String publishedDate;
    private Map<String, Shapes> shapes;
    /**
     * Predicate URI per link module, keyed by module Guid; its values are handed to each shape as
     * extra link-type candidates.
     */
    private Map<Guid, String> linkModulePredicateMappings;

    /**
     * Passed to every shape, which adds it to its requirement link types only; also returned by
     * getDefaultLinkPredicateMapping.
     */
    private String defaultLinkPredicateUriMapping;

    public PredicateMappingImpl(String publishedDate, Guid guid, TypeSystemAccesser manager, String defaultMapping,
            Map<Guid, String> linkModulePredicateMappingsIn, Map<String, Shapes> shapesIn) {

        super(guid);
        this.publishedDate = initPublishedDate(publishedDate);
        this.typeSystemManager = manager;
        this.shapes = shapesIn;
        this.defaultLinkPredicateUriMapping = defaultMapping;
        this.linkModulePredicateMappings = linkModulePredicateMappingsIn;

        // Must run last because it reads the type system accessor, the shapes, the default mapping
        // and the link-module map assigned above.
        initialiseShapeSets();
    }

    /**
     * Treats a date without a UTC marker as UTC. A non-blank value ending in neither Z nor +00:00
     * gets Z appended, so a value ending T10:00:00 becomes T10:00:00Z, while one ending +00:00 is
     * kept. Null or blank input is returned unchanged.
     */
    private String initPublishedDate(String origDate) {
        String modifiedDate = origDate;
        if (StringUtils.hasText(origDate)&& (!origDate.endsWith("Z") && !origDate.endsWith("+00:00"))) {
            if(LogSystem.isTraceEnabled(getClass())){
            LogSystem.trace(getClass(), "Manually adding GMT timezone to published date <{0}>",new Object[]{ origDate});
            }
            modifiedDate += "Z";
        }
        return modifiedDate;
    }

    /**
     * Gives every shape its link-type predicate URIs and attribute definitions. It returns without
     * touching the shapes when there are no shapes or when the type system has no global attribute
     * definitions; in that case the shapes' derived sets and maps stay null.
     */
    private void initialiseShapeSets() {
        if (this.shapes == null) {
            // nothing to initialise if no shapes.
            return;
        }

        // get global attr defs
        Collection<AttributeDefinition> attrDefs = typeSystemManager.getGlobalAttributeDefinitions();
        if (attrDefs == null) {
            // no attribute definitions so nothing to do.
            return;
        }
        // The fixed URIs are copied into a new set, so shapes receive this copy rather than the
        // shared static set.
        Set<String> globalLinkTypePredicateUris = new HashSet<String>();

        if(linkModulePredicateMappings!=null && LogSystem.isTraceEnabled(getClass())){
            LogSystem.trace(getClass(), "Adding link module predicate uris <{0}>", new Object[]{linkModulePredicateMappings.values().toString()});    
        }
        
        
        if(LogSystem.isTraceEnabled(getClass())){
            LogSystem.trace(getClass(), "Adding explicitly required link type predicate uris <{0}>", new Object[]{explicitLinkPredicateUris.toString()});
        }
        
        // the fixed list of link type predicate uris is always added.
        globalLinkTypePredicateUris.addAll(explicitLinkPredicateUris);
        
        // Each shape gets the fixed URIs as known link types, which it adds to both its
        // requirement and collection sets. It also gets the link-module URIs as candidates, which
        // it keeps only where they appear in its own predicate lists.
        for(Shapes shape : this.shapes.values()) {
            
            shape.initLinkTypePredicateUris(defaultLinkPredicateUriMapping, globalLinkTypePredicateUris, linkModulePredicateMappings.values());
            shape.initAttributeDefintions(attrDefs);
        }
    }

    @Override
    public String getPublishedDate() {
        return publishedDate;
    }

    @Override
    public Shapes getShapes(String shapeId) {
        // Returns null for an unknown id; the shapes map must be non-null.
        return this.shapes.get(shapeId);
    }

    @Override
    public Map<Guid, String> getLinkModulePredicateMappings() {
        // Read-only view over the stored map, so later changes to the map passed to the
        // constructor still show through it.
        return Collections.unmodifiableMap(this.linkModulePredicateMappings);
    }

    @Override
    public String getDefaultLinkPredicateMapping() {
        return this.defaultLinkPredicateUriMapping;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Null fields print as N/A; link-module predicates are shown as a set of distinct URIs
        // without their Guids.
        buf.append("Date [" + (this.publishedDate == null ? "N/A" : this.publishedDate) + "]");
        buf.append(", Guid [" + this.getGuid() + "]");
        buf.append(", Default Uri [" + (this.defaultLinkPredicateUriMapping == null ? "N/A" : this.defaultLinkPredicateUriMapping) + "]");
        buf.append(", Shapes " + (this.shapes == null ? "N/A" : this.shapes.keySet().toString()));
        buf.append(", Link Module Predicates " + (this.linkModulePredicateMappings == null ? "N/A" : new HashSet<String>(this.linkModulePredicateMappings.values())
            .toString()));

        return buf.toString();
    }
}
