package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.query.LinkQuerySqlWriter;
import com.torlavex.dwa.web.mvc.model.query.v2.OslcV2QueryParser;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.web.servlet.ModelAndView;

/**
 * OSLC version 2.0 query processor that resolves the query members through a link query
 * on the database.
 */
public class OslcV2QueryDatabaseProcessor extends AbstractOslcV2QueryProcessor implements QueryServiceProcessor {

    /**
     * This type is fixed per instance and is used both to build the SQL and to resolve the
     * members.
     */
    private final OslcResource.ResourceType resourceType;
    private final LinkQueryBuilder linkQueryBuilder;

    /**
     * The class constructor.
     *
     * @param rmRest           the data access core
     * @param rmOslc           the OSLC core
     * @param rmCore           the generic core
     * @param rmView           the data view core
     * @param resourceType     the requested resource type
     * @param linkQueryBuilder the builder used to run the link queries
     * @param queryType        the query type
     */
    public OslcV2QueryDatabaseProcessor(final RmREST rmRest, final RmOSLC rmOslc, final RmCore rmCore, final RmView rmView, final OslcResource.ResourceType resourceType, final QueryServiceProcessor.QueryType queryType, final LinkQueryBuilder linkQueryBuilder) {
        // The base class receives the query type, while this class keeps the resource type and the
        // link query builder.
        super(rmRest, rmOslc, rmCore, rmView, queryType);
        this.resourceType = resourceType;
        this.linkQueryBuilder = linkQueryBuilder;
    }

    /**
     * Gets the HTTP request methods supported by this processor.
     * Only the GET method is supported.
     *
     * @return an unmodifiable Set containing the supported HTTP request methods
     * {@link WebConstants.HttpRequestMethod}
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        // A new set is built on every call, so no caller shares or can alter the result; only the
        // GET name is in it.
        final Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    /**
     * Gets the MIME types supported by this processor.
     * The current implementation supports only RDF/XML and XML MIME types.
     *
     * @return an unmodifiable Set containing the supported message MIME types
     * {@link WebConstants.MimeType}
     */
    @Override
    public Set<String> getSupportedMimeTypes() {
        // A TreeSet keeps the MIME types in sorted order, so callers iterate them in a stable
        // order.
        final Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
        final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;
    }

    /**
     * Gets the OSLC version served by this processor.
     *
     * @return the OSLC version 2.0 identifier
     */
    @Override
    public String getVersion() {
        return OslcVersion.V2.getVersion();
    }

    /**
     * Runs the OSLC query and returns the matching members.
     *
     * @param requestDetails    the request details (HTTP method, URL)
     * @param requestHeaders    the request headers
     * @param requestParams     the request parameters (oslc.where, oslc.prefix, oslc.select)
     * @return a {@link ModelAndView} object with the query view definition and the members found
     */
    @Override
    public ModelAndView get(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
        ModelAndView modelAndView = null;

        try {
            // The config context is read before any query runs, and it is passed to both the link
            // query and the member query.
            final String configContext = getConfigContext(requestParams, requestHeaders);
            final String contentType = getContentType(requestHeaders);

            // The oslc.where, oslc.prefix and oslc.select parameters may be absent, and then null
            // is passed on to the parser.
            final String oslcWhere = requestParams.getValue("oslc.where");

            final String oslcPrefix = requestParams.getValue("oslc.prefix");
            final String oslcSelect = requestParams.getValue("oslc.select");

            final String requestUrl = requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name());
            final String requestQueryString = requestDetails.getValue(WebConstants.HttpParameter.queryString.name());
            // The query string is appended only when present, so a request without one keeps its
            // bare URL as the rdf:about value.
            final String requestQueryUrl = requestUrl + (requestQueryString != null ? "?" + requestQueryString : "");

            // The response title is always the default repository name, whatever the query.
            final String responseTitle = getRmRest().getDefaultRepositoryName();

            // Call a link query to get the member uris
            List<String> memberUris = runContainerQuery(oslcPrefix, oslcWhere, oslcSelect, configContext);

            // attempt to trim off any duplicate uri's in the member results before adding to the model
            Set<String> uniqueMemberUris = new HashSet<String>(memberUris);

            final Collection<OslcV2Resource.Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);

            // Get the member info for all the unique member uris
            final Map<Model, Resource> members = runMemberQuery(uniqueMemberUris, oslcPrefix, oslcSelect, resourceType, specialisations, null, null, configContext);

            modelAndView = new ModelAndView(WebConstants.OslcV2GetQueryViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", contentType);
            modelAndView.addObject("RDF_ABOUT_URL", requestQueryUrl);
            modelAndView.addObject("MEMBERS", members);
            modelAndView.addObject("RESPONSE_TITLE", responseTitle);
            modelAndView.addObject("QUERY_BASE_URI", requestUrl);
        } catch (UncheckedException ue) {
            // Any UncheckedException thrown in the try block becomes an error view in RDF/XML,
            // whatever content type was requested.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
        }

        return modelAndView;
    }

    /**
     * Parses the OSLC query into SQL and runs it as a link query.
     *
     * @param oslcPrefix    the oslc.prefix parameter
     * @param oslcWhere     the oslc.where parameter
     * @param oslcSelect    the oslc.select parameter
     * @param configContext the configuration context
     * @return the URIs of the matching resources
     */
    private List<String> runContainerQuery(final String oslcPrefix, final String oslcWhere, final String oslcSelect, final String configContext) {
        List<String> uris = new LinkedList<String>();
        // The writer collects the SQL while the parser walks the query, so it must exist before
        // the parser is created.
        final LinkQuerySqlWriter linkQuerySqlWriter = new LinkQuerySqlWriter(linkQueryBuilder, resourceType, configContext);
        // The third argument is passed as null, and no order clause is given to the parser.
        final OslcV2QueryParser parser = new OslcV2QueryParser(oslcPrefix, oslcWhere, null, oslcSelect, linkQuerySqlWriter);

        boolean success = false;
        try {
            success = parser.parse();
        } catch (final UnsupportedEncodingException e) {
            if (LogSystem.isDebugEnabled(getClass())) {
                LogSystem.debug(getClass(), "Error parsing query: " + e.getMessage());
            }
        }

        // A parse that returns false and a parse that throws on encoding are reported the same
        // way, as INVALID_OSLC_QUERY.
        if (success == false) {
            throw new OslcException(OslcException.Reason.INVALID_OSLC_QUERY);
        }

        // The SQL is read only after a successful parse, when the writer holds the complete
        // statement.
        final String sql = linkQuerySqlWriter.toString();

        // The list created above is replaced by the result of the link query.
        uris = linkQueryBuilder.getLinks(sql);
        return uris;
    }
}
