/*
 * Writes error responses as a minimal HTML page: a fixed head with stylesheet links, then the
 * status, its numeric code and the HTML-escaped localised message inside a centred h2 heading.
 */
package com.torlavex.dwa.ui.mvc.view.text;

import com.torlavex.dwa.ui.mvc.view.http.HttpErrorView;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;

import org.springframework.context.MessageSource;
import org.springframework.web.util.HtmlUtils;

/**
 * HTML View to return error response
 */
public class HTMLErrorView extends HttpErrorView {

    public HTMLErrorView(MessageSource messageSource) {
        super(messageSource);
    }

    @Override
    protected void writeError(PrintWriter writer, WebConstants.HttpStatusCode statusCode, String globalisedMsg, String globalisedExtendedMsg) throws Exception {
        // The stylesheet links are absolute paths under /dwa, and this string ends by opening the
        // heading that pageEnd closes.
        String pageStart = "<HTML><head> " +
                " <link href=\"/dwa/festival/caf/theme/allCafThemeCSS.css\" rel=\"stylesheet\" ></link> " +
                " <link href=\"/dwa/festival/caf/theme/Grid.css\" rel=\"stylesheet\" ></link> " +
                "  <link href=\"/dwa/festival/css/allCSS.css\" rel=\"stylesheet\" ></link>" +
                "   <link href=\"/dwa/css/DojoxGrid.css\" rel=\"stylesheet\" ></link>" +
                "   <link rel=\"stylesheet\" href=\"/dwa/tk/dojo/resources/dojo.css\"/>" +
                "   <link href=\"/dwa/tk/dojox/grid/enhanced/resources/claro/Common.css\" rel=\"stylesheet\" ></link>" +
                "   <link href=\"/dwa/festival/css/jazzUIStyles.css\" rel=\"stylesheet\" ></link>" +
                "</head> " +
                "<body class = \" dojoxGrid-row-over\"> <p> <B> <h2 style=\"text-align:center\">";

        // Closes the tags left open by pageStart; a null message reaches the page as the text null
        // through string concatenation.
        String pageEnd = "</h2> </body> </HTML>";

        // the message may carry request values, so it is escaped before going into the page
        String safeMsg = globalisedMsg != null ? HtmlUtils.htmlEscape(globalisedMsg) : null;

        // write response (default / error view)
        writer.println(pageStart + statusCode + " (" + statusCode.getHttpStatusCode() + "): " + safeMsg + pageEnd);
    }
}
