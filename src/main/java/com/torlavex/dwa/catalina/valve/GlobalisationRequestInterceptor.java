package com.torlavex.dwa.catalina.valve;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.valves.ValveBase;

/**
 * This valve inspects requests to see if the target resource is one of the CAF globalisation JS files.  If it is then
 * it rewrites the request using the same request dispatcher as the DWA webcontext (the JS files are used by DWA).
 * 
 *
 */
public class GlobalisationRequestInterceptor extends ValveBase {
    private static final String CAF_RESOURCES_PATH = "/caf/lib/caf/nls";  // Context relative path for JS files
    private static final String DWA_CONTEXT_LOCATION = "/dwa/";
    
    /**
     * Requests pass to the next valve only when this container is a StandardContext with a servlet
     * context and the URI is not a CAF NLS path.
     */
    public void invoke(Request request, Response response) throws IOException, ServletException {

        // Obtain the dispatcher for the DWA and server resources context

        if (container instanceof StandardContext) {
            ServletContext servletContext = ((StandardContext) container).getServletContext();
            
            if (servletContext != null) {
                // Looks up whichever context serves /dwa/ on this server, so matching NLS files
                // are served from DWA's resources.
                ServletContext dwaContent = servletContext.getContext(DWA_CONTEXT_LOCATION);
                String redirectPath = ((HttpServletRequest) request).getRequestURI();
                    
                // test if this is a DWA CAF resource then forward request
                            
               if (redirectPath.startsWith(CAF_RESOURCES_PATH)) {
                   RequestDispatcher dispatcher = dwaContent.getRequestDispatcher(redirectPath);
                   // A forwarded request ends here; later valves in the pipeline do not see it.
                   dispatcher.forward(request, response);
               } else {
                   getNext().invoke(request, response);
               }  
            }
        }
    }

}
