/*
 * Writes a single comma-separated text line made of the requirement query base prefix, the
 * requirement collection query base prefix and every module index from the model. The body is
 * empty when the index set is absent or empty, and the two prefixes are only read in the non-empty
 * case. The result is logged at debug level and then printed.
 */
package com.torlavex.dwa.ui.mvc.view.text.reporting.rr11;

import com.torlavex.dwa.ui.mvc.view.text.TextView;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Reporting RR1.1 : RequirementCollection Query Base : View.
 */
public class GetReportingRR11QueryBaseView extends TextView {

    /**
     * Constructor.
     *
     * @param messageSource Source of global messages
     */
    public GetReportingRR11QueryBaseView(MessageSource messageSource) {
        super(messageSource);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderModel(Map map, HttpServletRequest req, HttpServletResponse res) throws Exception {
        final String TOKEN = ", ";
        String reqQueryBaseUriPrefix;
        String reqColQueryBaseUriPrefix;
        Set<String> containerModuleIndex;
        StringBuilder respPayload = new StringBuilder();

        containerModuleIndex = (Set) map.get("MODULE_INDEXES");

        if (containerModuleIndex != null && containerModuleIndex.size() > 0) {
            reqQueryBaseUriPrefix = (String) map.get("REQUIREMENT_QUERY_BASE_URI_PREFIX");
            reqColQueryBaseUriPrefix = (String) map.get("REQUIREMENT_COLLECTION_QUERY_BASE_URI_PREFIX");

            // For prefixes "p1" and "p2" and indexes {3, 7} the body is "p1, p2, 3, 7", with the
            // indexes in the set's iteration order. The last part strips the surrounding brackets
            // from Set.toString.
            respPayload
            .append(reqQueryBaseUriPrefix)
            .append(TOKEN)
            .append(reqColQueryBaseUriPrefix)
            .append(TOKEN)
            .append(containerModuleIndex.toString().substring(1, containerModuleIndex.toString().length() - 1));
        }

        if (logger.isDebugEnabled()) {
            logResponse(req, res, respPayload.toString());
        }
        res.getWriter().print(respPayload.toString());
    }

}
