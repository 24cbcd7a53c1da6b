package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Acp;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.impl.RmLinkUtils;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * A base implementation for processors of <code>OSLC Core v2.0 Resource Shape</code> requests.
 */
public abstract class AbstractOslcV2ResourceShapeProcessor extends AbstractOslcRequestProcessor implements
                                                                                                ResourceShapeProcessor {

    /**
     * Only GET is advertised. Other methods are not listed as supported by this processor.
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        final Set<String> supportedMethods = new HashSet<String>();

        // GET is supported
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

        // Wrapping in an unmodifiable view stops callers from adding methods to the returned set.
        return Collections.unmodifiableSet(supportedMethods);
    }

    /**
     * Gets the set of MIME types supported by this request processor.
     *
     * @return an unmodifiable set of strings indicating MIME types supported by this
     *         request processor. This will never return <code>null</code>.
     */
    @Override
    public Set<String> getSupportedMimeTypes() {
        // A TreeSet keeps the MIME types in sorted order, so the returned order does not depend on
        // insertion.
        final Set<String> supportedMimeTypes = new TreeSet<String>();

        // OSLC services supports the MIME types
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        // Both the RDF/XML and the plain XML identifiers are listed for the same resource shape.
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());

        return Collections.unmodifiableSet(supportedMimeTypes);
    }

    @Override
    public String getVersion() {
        // Ties this processor to OSLC Core version 2 shapes.
        return OslcVersion.V2.getVersion();
    }

    /**
     * @return The resource shape properties for an RM resource.
     */
    protected Collection<OslcV2ResourceShapeProperty> createRmResourceShapeProperties(final String resourceTypeName,
                                                                                      final String rangeUri) {

        // A new set is built on each call, so callers may add to or alter the result freely.
        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        // Defines the instance shape which the resource can be rendered with.
        final OslcV2ResourceShapeProperty resourceShape = new OslcV2ResourceShapeProperty(
            "instanceShape", 
            OslcCore.instanceShape.getURI(), 
            "Instance Shape", 
            "Resource Shape of the DOORS " + resourceTypeName, 
            true,
            OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
            OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
            OslcCore.ResourceShape.getURI()
            );

        // Defines the many Service Providers that this resource is associated with.
        final OslcV2ResourceShapeProperty serviceProvider = new OslcV2ResourceShapeProperty(
            "serviceProvider", 
            OslcCore.serviceProvider.getURI(), 
            "Service Provider", 
            "Associated resource provider", 
            true,
            OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
            OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
            OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
            OslcCore.ServiceProvider.getURI()
            );

        // Defines the contributor of this resource.  A foaf.
        final OslcV2ResourceShapeProperty contributor = new OslcV2ResourceShapeProperty(
            "contributor", 
            OslcV2DCTerms.contributor.getURI(),
            "Contributor", 
            "Contributor of the DOORS object, as a foaf", 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.EitherLocalOrResource.getUri()
            );

        // Defines the time this resource was created.
        final OslcV2ResourceShapeProperty createdOn = new OslcV2ResourceShapeProperty(
            "created", 
            OslcV2DCTerms.created.getURI(), 
            "Created On", 
            "Created On date of the DOORS " + resourceTypeName, 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.DateTime.getUri()
            );

        // Defines the creator of this resource.  A foaf.
        final OslcV2ResourceShapeProperty createdBy = new OslcV2ResourceShapeProperty(
            "creator", 
            OslcV2DCTerms.creator.getURI(), 
            "Creator", 
            "Creator of the DOORS object, as a foaf", 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.EitherLocalOrResource.getUri()
            );

        // Defines the time this resource was modified.
        final OslcV2ResourceShapeProperty modifiedOn = new OslcV2ResourceShapeProperty(
            "modified", 
            OslcV2DCTerms.modified.getURI(), 
            "Modified", 
            "Modified date of the DOORS " + resourceTypeName, 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.DateTime.getUri()
            );

        // Defines the short title for the resource.
        final OslcV2ResourceShapeProperty shortTitle = new OslcV2ResourceShapeProperty(
            "shortTitle", 
            OslcCore.shortTitle.getURI(), 
            "Short Title", 
            "Short title of the DOORS " + resourceTypeName + ".  Truncated to 50 characters.", 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.XMLLiteral.getUri()
            );

        // Defines the title of the resource.
        final OslcV2ResourceShapeProperty title = new OslcV2ResourceShapeProperty(
            "title", 
            OslcV2DCTerms.title.getURI(), 
            "Title", 
            "Title of the DOORS " + resourceTypeName, 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.XMLLiteral.getUri()
            );

        // Defines the related description of the resource.
        final OslcV2ResourceShapeProperty description = new OslcV2ResourceShapeProperty(
            "description", 
            OslcV2DCTerms.description.getURI(), 
            "Description", 
            "Description of the DOORS " + resourceTypeName, 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.XMLLiteral.getUri()
            );

        // Defines the RDF type URI.
        final OslcV2ResourceShapeProperty type = new OslcV2ResourceShapeProperty(
            "type", 
            RDF.type.getURI(), 
            "Type", 
            "RDF type of the resource.", 
            true,
            OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
            OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
            OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
            null,
            rangeUri
            );

        // This is the only built-in property passing the trailing flag as true, which is the same
        // slot used to mark links hidden. It is also the only one that passes the Acp URI as its
        // representation argument.
        final OslcV2ResourceShapeProperty acp = new OslcV2ResourceShapeProperty(
            "acp", 
            Acp.getURI(), 
            "Acp", 
            "Access control point for the resource.", 
            true,
            OslcV2ResourceShapeProperty.OccursType.ExactlyOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
            Acp.getURI(),
            null,
            null,
            false,
            null,
            true
            );

        // The collection is a HashSet, so the order of these adds does not fix the order of the
        // properties in the output.
        properties.add(resourceShape);
        properties.add(serviceProvider);
        properties.add(contributor);
        properties.add(createdOn);
        properties.add(createdBy);
        properties.add(modifiedOn);
        properties.add(shortTitle);
        properties.add(title);
        properties.add(description);
        properties.add(acp);
        properties.add(type);

        return properties;
    }
    
    /**
     * Get a list of possible target resource uris for given link and source resource, or{@code null} if it should not be included in the shape.
     * @param rmOslc the RM OSLC service used to look up the targets
     * @param linkTypeUri the uri identifying the link
     * @param sourceType the source resource, or{@code null} for all possible resource types
     * @return the target resource uris, or {@code null} if the link range is excluded from the shape
     */
    private List<String> getLinkRangeUris(final RmOSLC rmOslc, final String linkTypeUri, final Resource sourceType) {
        final Configuration configuration = ConfigurationImpl.getInstance();
        List<String> targetResourceUris = null;
        // The configuration flag is read on every call, so a change to it affects the next shape
        // built. When the flag is set, targets are never looked up and null is returned.
        if (!configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.OSLC_EXCLUDE_LINK_RANGE_FROM_SHAPE)) {
            // A null sourceType asks for targets across all possible resource types.
            targetResourceUris = rmOslc.getTargetReources(linkTypeUri, sourceType);
        }
        
        return targetResourceUris;
    }

    /**
     * @return The resource shape link properties for an RM resource.
     */
    protected Collection<OslcV2ResourceShapeProperty> createRmLinksResourceShapeProperties(final RmOSLC rmOslc) {
        // Delegates with a null source type, so the link ranges are not narrowed to one kind of
        // resource.
        return createRmLinksResourceShapeProperties(rmOslc, null);
    }

    /**
     * @return The resource shape link properties for an RM resource.
     */
    protected Collection<OslcV2ResourceShapeProperty> createRmLinksResourceShapeProperties(
        final RmOSLC rmOslc,
        final Resource sourceRdfType) {

        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        // One property is built for each entry: the key is the predicate URI and the value is its
        // display description.
        final Map<String, String> linkMap = rmOslc.getCalmLinkTypes();
        String linkTypeUri = null;
        String linkTypePredicateName = null;
        String linkTypeDesc = null;
        OslcV2ResourceShapeProperty linkProperty = null;
        for (final Map.Entry<String, String> linkInfo : linkMap.entrySet()) {

            // The link type (i.e. predicate uri such as http://purl.org/dc/terms/isPartOf)
            linkTypeUri = linkInfo.getKey();
            // Any invalid link type URI aborts the whole shape with a configuration error. No
            // partial property set is returned.
            if (!UriUtils.isValidPredicateUri(linkTypeUri)) {
                if (LogSystem.isDebugEnabled(this.getClass())) {
                    LogSystem.debug(this.getClass(), "The oslc link type uri value <{0}> is not a valid uri",
                            new Object[] { linkTypeUri != null ? linkTypeUri : "null" });
                }
                // The exception message does not contain the offending URI. It is only written to
                // the debug log above.
                throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR,
                        new Object[] { "The oslc link type uri value is not a valid uri" });
            }

            // The link type predicate name (ex: isPartOf).
            linkTypePredicateName = UriUtils.extractPredicateName(linkTypeUri);
            // A valid URI can still yield an empty predicate name. This is also treated as a
            // configuration error, because the name becomes the property name.
            if (StringUtils.isEmpty(linkTypePredicateName)) {
                if (LogSystem.isDebugEnabled(this.getClass())) {
                    LogSystem.debug(this.getClass(), "Unable to extract the predicate name from uri <{0}>",
                            new Object[] { linkTypeUri });
                }
                throw new InternalException(InternalException.Reason.CONFIGURATION_ERROR,
                        new Object[] { "The oslc link type name is invalid" });
            }

            // The link type (i.e. predicate) description (ex: Is Part Of).
            linkTypeDesc = linkInfo.getValue();
            // A missing or empty description is not fatal. The predicate name is used as the title
            // instead, for example "isPartOf".
            if (StringUtils.isEmpty(linkTypeDesc)) {
                // log
                if (LogSystem.isDebugEnabled(this.getClass())) {
                    LogSystem.debug(this.getClass(),
                            "The link type description for uri <{0}> is missing.  Default to the predicate name.",
                            new Object[] { linkTypeUri });
                }
                linkTypeDesc = linkTypePredicateName;
            }


            // Every link gets the same source RDF type. When it is null, as in the one-argument
            // overload, the ranges cover all source types.
            final List<String> range = getLinkRangeUris(rmOslc, linkTypeUri, sourceRdfType);
            
            // Link properties are not read-only and may occur any number of times.
            linkProperty = new OslcV2ResourceShapeProperty(
                linkTypePredicateName, 
                linkTypeUri, 
                linkTypeDesc, 
                "Link to a resource.", 
                false,
                OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
                OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
                OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                null,
                range);

            properties.add(linkProperty);

        }


        return properties;
    }

    /**
     * Create the shape properties for DOORS internal links.
     * @param resourceShapeUri the value shape of the links
     * @param predicateUris the link predicate uris
     * @param rangeUri the range of the links
     * @return DOORS internal links.
     */
    protected Collection<OslcV2ResourceShapeProperty> createDoorsInternalLinksResourceShapeProperties(
        final String resourceShapeUri,
        final Collection<String> predicateUris,
        final String rangeUri) {

        // Every predicate URI gets the same value shape and range. Only the name and the predicate
        // differ.
        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        String predicateName;
        // predicateUris must not be null. An empty collection gives an empty result.
        for (final String predicateUri : predicateUris) {
            // The extracted name is used both as the property name and as its title.
            predicateName = UriUtils.extractPredicateName(predicateUri);

            final OslcV2ResourceShapeProperty internalOutLink = new OslcV2ResourceShapeProperty(
                predicateName,
                predicateUri, 
                predicateName,
                "A DOORS Internal link with direction OUT. This must lead to a DOORS resource IN THE SAME DATABASE AS THE SUBJECT RESOURCE.", 
                false,
                OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
                OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
                OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                resourceShapeUri,
                rangeUri);
            
            properties.add(internalOutLink);
        }

        return properties;
    }

    /**
     * Create the shape properties for DOORS external links.
     * @param resourceShapeUri not used
     * @return DOORS external links
     */
    protected Collection<OslcV2ResourceShapeProperty> createDoorsExternalLinksResourceShapeProperties(
        final String resourceShapeUri) {

        // resourceShapeUri is accepted but plays no part in the properties built here.
        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        // The in and out external links share the title "External Link". They are told apart by
        // name and predicate.
        final OslcV2ResourceShapeProperty externalInLink = new OslcV2ResourceShapeProperty(
            "isReferencedBy", 
            OslcV2DCTerms.isReferencedBy.getURI(), 
            "External Link", 
            "A DOORS External link with direction IN. This must lead to an external resource.", 
            false,
            OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
            OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
            OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri()
            );

        final OslcV2ResourceShapeProperty externalOutLink = new OslcV2ResourceShapeProperty(
            "references", 
            OslcV2DCTerms.references.getURI(), 
            "External Link", 
            "A DOORS External link with direction OUT. This must lead to an external resource.", 
            false,
            OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
            OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
            OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri()
            );

        properties.add(externalInLink);
        properties.add(externalOutLink);
        return properties;
    }

    /**
     * Creates the {@link OslcV2ResourceShapeProperty links} for the passed in link URIs.
     * @param rmOslc the RM OSLC service used to look up the link ranges
     * @param linkUris - The link URIs to create shapeProperty
     * @return The resource shape link properties
     */
    protected Collection<OslcV2ResourceShapeProperty> createLinksResourceShapeProperties(final RmOSLC rmOslc,
        final Set<String> linkUris, final Resource sourceRdfType, final boolean lqeReporting) {

        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        // A null set of link URIs yields an empty, modifiable collection rather than an error.
        if (linkUris == null) {
            return properties;
        }

        boolean hidden = false;
        for (final String linkUri : linkUris) {
            final String predicateName = UriUtils.extractPredicateName(linkUri);

            String title = null;
            // hidden is only assigned inside this branch. Without LQE reporting it keeps its
            // initial false for every link, and the title is the bare predicate name.
            if (lqeReporting) {
                // OSLC 1.0 links are hidden
                if (RmLinkUtils.isOslc10(linkUri)) {
                    // When LQE reporting is on, hidden is reset on every iteration, so a hidden
                    // OSLC 1.0 link does not carry over to the next URI.
                    hidden = true;
                } else {
                    hidden = false;
                }

                // A known OSLC 2 link name takes precedence. A title derived from the predicate
                // name is only the fallback.
                title = RmLinkUtils.getOSLC2LinkName(linkUri);
                if (null == title) {
                    // No known link name: derive the title from the predicate name.
                    title = predicateName;
                    // Requires a non-empty predicate name, because substring(0, 1) throws on an
                    // empty string. For example, "elaboratedby" becomes "Elaboratedby" here and
                    // then "Elaborated By" on the next line.
                    title = title.substring(0, 1).toUpperCase() + title.substring(1);
                    // put a space before "by" and capitalize it
                    title = title.replaceAll("by", " By");
                }
            } else {
                title = predicateName;
            }

            // May be null when the configuration excludes link ranges from shapes. That null is
            // passed through as the property's range.
            final List<String> range = getLinkRangeUris(rmOslc, linkUri, sourceRdfType);
            
            final OslcV2ResourceShapeProperty link = new OslcV2ResourceShapeProperty(
                predicateName, 
                linkUri, 
                title, 
                predicateName + " type link to a resource.", 
                false,
                OslcV2ResourceShapeProperty.OccursType.ZeroOrMany.getUri(),
                OslcV2ResourceShapeProperty.ValueType.Resource.getUri(), 
                OslcV2ResourceShapeProperty.RepresentationType.Reference.getUri(),
                null,
                null,
                false,
                range,
                hidden);
            
            properties.add(link);
        }

        return properties;
    }

    /**
     * @return soft deleted oslc resource shape property. This is a special (&quot;hidden&quot;)
     *         resource property used to support soft deletion.
     */
    protected Collection<OslcV2ResourceShapeProperty> createSoftDeletedResourceShapeProperties() {

        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        // Read-only and occurs at most once, so a resource without the flag still fits the shape.
        final OslcV2ResourceShapeProperty softDeleted = new OslcV2ResourceShapeProperty(
            "softDeleted", 
            Rm.softDeleted.getURI(), 
            "Soft Deleted",
            "A DOORS resource which is soft deleted.", 
            true,
            OslcV2ResourceShapeProperty.OccursType.ZeroOrOne.getUri(),
            OslcV2ResourceShapeProperty.ValueType.Boolean.getUri());

        properties.add(softDeleted);
        return properties;
    }

    /**
     * Retrieve the {@link OslcV2ResourceShapeProperty} for the given collection {@link AttributeDefinition}s.
     * This method will be generally used when the {@link AttributeDefinition} is retrieved for
     * multiple containers like for the whole database.
     * @param attrDefList the attribute definitions, may be {@code null}
     * @param isReadOnly whether the properties are read only
     * @param useResourceUri whether the properties use the resource uri
     * @return The resource shape properties for the list of all attributes supplied in the collection.
     */
    protected Collection<OslcV2ResourceShapeProperty> createDoorsAttributeResourceShapeProperties(
        final Collection<AttributeDefinition> attrDefList,
        final boolean isReadOnly,
        final boolean useResourceUri) {

        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        // A null list gives an empty result. In contrast, the module overload below requires a
        // non-null list.
        if(attrDefList == null) {
            return properties;
        }
        for(final AttributeDefinition ad : attrDefList) {
            // This form is for definitions gathered across many containers, such as a whole
            // database. No module URI is involved.
            final OslcV2ResourceShapeProperty property = new OslcV2ResourceShapeProperty(ad, isReadOnly, useResourceUri);
            properties.add(property);
        }

        return properties;
    }

    /**
     * Retrieve the {@link OslcV2ResourceShapeProperty} for the given collection {@link AttributeDefinition}s for a particular
     * module.
     * This method should be used when the {@link AttributeDefinition} is retrieved for single container like
     * for a module.
     * @param attrDefList the attribute definitions
     * @param moduleUri the uri of the module
     * @param isReadOnly whether the properties are read only
     * @return The resource shape properties for the attributes defined on the given container.
     */
    protected Collection<OslcV2ResourceShapeProperty> createDoorsAttributeResourceShapeProperties(
        final Collection<AttributeDefinition> attrDefList,
        final String moduleUri,
        final boolean isReadOnly) {

        final Collection<OslcV2ResourceShapeProperty> properties = new HashSet<OslcV2ResourceShapeProperty>();

        // attrDefList must be non-null here. Each property is tied to the given module URI.
        for(final AttributeDefinition ad : attrDefList) {
            final OslcV2ResourceShapeProperty property = new OslcV2ResourceShapeProperty(ad, moduleUri, isReadOnly);
            properties.add(property);
        }

        return properties;
    }
}
