/*
 * Writes a plain-text body saying whether access is granted, after setting a private Cache-Control
 * header whose max-age comes from the model. renderModel calls getAcp, which sets the header and
 * returns the flag, then logs the body at debug level and prints it. getAcp has to run before the
 * body is written, so the header is set before the response can be committed.
 */
package com.torlavex.dwa.ui.mvc.view.text.acp.v1;

import com.torlavex.dwa.ui.mvc.view.text.TextView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * ACP V1: View.
 */
public class GetAcpV1View extends TextView {

    /**
     * Constructor.
     *
     * @param messageSource Source of global messages
     */
    public GetAcpV1View(MessageSource messageSource) {
        super(messageSource);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderModel(Map map, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String respPayload = "";
        respPayload = getAcp(map, res);
        if (logger.isDebugEnabled()) {
            logResponse(req, res, respPayload);
        }
        res.getWriter().print(respPayload);
    }

    @SuppressWarnings("unchecked")
    private String getAcp(Map modelMap, HttpServletResponse res) {

        final String CACHE_CONTROL_HEADER = "Cache-Control";
        final String MAX_AGE = "max-age=";
        final String MUST_REVALIDATE = ", must-revalidate";
        final String CACHE_VISIBILITY = ", private";

        // An absent max-age becomes 0, so the header is always sent. For example, 300 gives
        // "max-age=300, must-revalidate, private" and null gives "max-age=0, must-revalidate,
        // private".
        Integer cacheMaxAge = (Integer) modelMap.get("CACHE_MAX_AGE_IN_SECONDS");

        if (cacheMaxAge == null) {
            cacheMaxAge = 0;
        }

        String cacheHeaderValue = MAX_AGE + cacheMaxAge
                           + MUST_REVALIDATE
                           + CACHE_VISIBILITY;

        res.setHeader(CACHE_CONTROL_HEADER, cacheHeaderValue);

        //Get whether or not access is granted back from map
        Boolean isAccessGranted = (Boolean) modelMap.get("ACCESS_GRANTED_FLAG");

        //if null then set to false, otherwise turn boolean into string
        String accessFlag = isAccessGranted == null ? "false" : isAccessGranted.toString();

        return accessFlag;
    }

}
