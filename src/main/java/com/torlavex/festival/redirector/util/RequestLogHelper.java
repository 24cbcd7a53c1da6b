/*
 * Assembles log text for a servlet request from public static helpers. Each helper returns a
 * segment that starts with " | " and a label, and mostly shows NA when the request is null, is not
 * HTTP, or the value is blank. getRequestInfo gives a timing summary from explicit start and end
 * values. getRequestDetails dumps the id, URL, scheme, method, Accept header, content data, URI,
 * parameters, attributes and servlet path. setRequestId is the only writer of request state: it
 * stores REQUEST_ID and REQUEST_START_TIME, which getRequestId and the one-argument getElapsedTime
 * read later, so it has to run earlier in the request's handling.
 */
package com.torlavex.festival.redirector.util;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class RequestLogHelper {
	
	/**
	 * Shown wherever a value is missing, blank or unreadable.
	 */
	private static final String NOT_AVAILABLE 	= "NA";
	/**
	 * Prefix of every segment, so segments join into a single log line.
	 */
	private static final String LOG_DELIMITER 	= " | ";
	/**
	 * Compared with trimmed lengths, so whitespace-only values count as missing.
	 */
	private static final int EMPTY 				= 0;
	/**
	 * Attribute key for the id set by setRequestId. getAttributeList walks every attribute, so it
	 * prints this one too.
	 */
	public  static final String REQUEST_ID 		= "REQUEST_ID";
    /**
     * Attribute key for a Long of System.currentTimeMillis(), set by setRequestId and read by
     * getElapsedTime(ServletRequest).
     */
    public  static final String REQUEST_START_TIME = "REQUEST_START_TIME";

    /**
     * Timing summary whose Info segment shows NA.
     */
    public static String getRequestInfo( ServletRequest request, long start, long end ) {
        return getRequestInfo( request, start, end, null );
    }

    /**
     * Timing summary without a request, so every request-based segment reads NA.
     */
    public static String getRequestInfo( long start, long end, String info ) {
        return getRequestInfo( null, start, end, info );
    }

    /**
     * Seven segments in a fixed order. start and end are used only as a difference, so any unit
     * works as long as both use the same one.
     */
    public static String getRequestInfo( ServletRequest request, long start, long end, String info ) {
        StringBuilder buf = new StringBuilder();
        buf.append( getElapsedTime( request, start, end ) );
        buf.append( getRequestUrl( request ) );
        buf.append( getRequestParams( request ) );
        buf.append( getRequestBrowser( request ) );
        buf.append( getRequestReferer( request ) );
        buf.append( getRequestIPAddress( request ) );
        buf.append( getRequestInfo( request, info ) );
        return buf.toString();
    }
    
    /**
     * getRequestAttributes lists every request attribute, so REQUEST_ID and REQUEST_START_TIME
     * appear again once setRequestId has run. For a null request, most segments read NA. The
     * scheme and servlet path show only their labels, and the method shows only the delimiter.
     */
    public static String getRequestDetails( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();

        buf.append(getRequestId(request));
        buf.append(getRequestUrl(request));
        buf.append(getScheme(request));
        buf.append(getRequestMethod(request));
        // Goes through getRequestHeader, giving " | (accept) text/html,..." or NA.
        buf.append(getRequestHeader(request, "accept"));

        buf.append(getRequestContentType(request));
        buf.append(getRequestQueryString(request));
        buf.append(getRequestContentPath(request));
        buf.append(getRequestUri(request));
        buf.append(getRequestParams(request));

        buf.append(getRequestAttributes(request));
        buf.append(getServletPath(request));
        
        return buf.toString();
    }    

    /**
     * The id exists only after setRequestId. Before that, or for a request that is not HTTP, the
     * segment reads "(Request Id) NA".
     */
    public static String getRequestId( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Request Id) " );
		String requestId = NOT_AVAILABLE;
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
            requestId = (String)req.getAttribute( REQUEST_ID );
			if( requestId == null || requestId.trim().length() == EMPTY ) {
				requestId = NOT_AVAILABLE;
			}
        }
		buf.append( requestId );		
        return buf.toString();
    }

    public static String getRequestQueryString( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Query String) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
			buf.append( req.getQueryString() );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }
    
    /**
     * Writes getContextPath, which the servlet API returns as "" for the root context. In that
     * case the segment ends with an empty value, not NA.
     */
    public static String getRequestContentPath( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Content Path) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
			buf.append( req.getContextPath() );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }    

    public static String getRequestContentType( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Content Type) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
			buf.append( req.getContentType() );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }
    
    /**
     * Elapsed time as end minus start at width 7: start 1000 and end 2250 give " | Elapsed Time |
     * 1,250".
     */
    public static String getElapsedTime( ServletRequest request, long start, long end ) {
        StringBuilder buf = new StringBuilder();
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String elapsedTimeFormatted = formatter.format( ( end - start ) );
		buf.append( LOG_DELIMITER + "Elapsed Time" );
		buf.append( LOG_DELIMITER + paddingString(elapsedTimeFormatted, 7, ' ') );
        return buf.toString();
    }

    public static String getRequestUrl( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Url) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
			buf.append( req.getRequestURL() );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }

    public static String getRequestUri( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Uri) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
			buf.append( req.getRequestURI() );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }
    
    /**
     * The HTTP check only decides between the getParamList text and NA.
     */
    public static String getRequestParams( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Params) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
            buf.append( getParamList( request ) );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }
    
    /**
     * Lists every attribute on the request, including those set by the container or by frameworks,
     * in the getAttributeList format.
     */
    public static String getRequestAttributes( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Attribute) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
            buf.append( getAttributeList( request ) );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }    

    public static String getRequestBrowser( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Browser) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
			// A lowercase name works because getHeader ignores case.
			String browserType = req.getHeader( "user-agent" );
			if( browserType != null && browserType.trim().length() > EMPTY ) {
				buf.append( browserType );
            } else {
				buf.append( NOT_AVAILABLE );
            }
		} else {
            buf.append( NOT_AVAILABLE );
		}
        return buf.toString();
    }

    public static String getRequestReferer( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Referer) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
            String refererPage = req.getHeader( "referer" );
			if( refererPage != null && refererPage.trim().length() > EMPTY ) {
				buf.append( refererPage );
			} else {
				buf.append( NOT_AVAILABLE );
            }
		} else {
            buf.append( LOG_DELIMITER + NOT_AVAILABLE );
		}
        return buf.toString();
    }
	
	/**
	 * The label is the key itself, so "accept" gives " | (accept) ...". A null key returns a
	 * marker with no leading delimiter.
	 */
	public static String getRequestHeader( ServletRequest request, String key ) {
		if( key == null ) {
			return "(Header Param N/A)";
		}
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(" + key + ") " );
        if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
            String value = req.getHeader( key );
			if( value != null && value.trim().length() > EMPTY ) {
				buf.append( value );
			} else {
				buf.append( NOT_AVAILABLE );
            }
		} else {
            buf.append( LOG_DELIMITER + NOT_AVAILABLE );
		}
        return buf.toString();
	}

    public static String getRequestIPAddress( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(IP) " );
        // getRemoteAddr belongs to ServletRequest, so any non-null request reports its address
        // here, whether or not it is HTTP.
        String ipAddress = ( request != null ) ? request.getRemoteAddr() : null;
		if( ipAddress != null && ipAddress.trim().length() > EMPTY ) {
			buf.append( ipAddress );
        } else {
			buf.append(NOT_AVAILABLE);
        }
        return buf.toString();
    }

    /**
     * Appends the caller's note as given. A null or whitespace-only note gives NA.
     */
    public static String getRequestInfo( ServletRequest request, String info ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Info) " );
		if( info != null && info.trim().length() > EMPTY ) {
			buf.append( info );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }

    /**
     * Renders parameters as "{name=v1, v2}, {other=x}". For names j_password and password, NA is
     * printed once per value. Needs a non-null request, and returns an empty string when there are
     * no parameters.
     */
    private static String getParamList( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		String name 	= "";
		String value 	= "";
		boolean isStart = true;

        // enumerate over parameters
        Enumeration en = request.getParameterNames();
        while( en.hasMoreElements() ) {

			name = (String)en.nextElement();
			value = request.getParameter( name );
			if( !isStart ) {
				buf.append( ", " );
			} else {
				isStart = false;
			}
			buf.append( "{" + name + "=" );
			
			// Names come from getParameterNames, so each one has at least one value here.
			String[] values = request.getParameterValues( name );
			
			// enumerate over values
			for( int i = 0; i < values.length; i++ ) {
                if( i > 0 ) {
                    buf.append( ", " );
                }
                if( name.equals("j_password") || name.equals("password") ) {
                	buf.append( NOT_AVAILABLE );
                } else {
                	buf.append( values[i] );
                }
            }
			buf.append( "}" );
        }
        return buf.toString();
    }
    
    /**
     * Uses the same brace format for attributes, with one value each, printed through toString().
     * The value object's own toString decides the text, so the Long start time prints as plain
     * digits. Attributes named j_password or password are masked as NA.
     */
    private static String getAttributeList( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		String name 	= "";
		Object value 	= "";
		boolean isStart = true;

        // enumerate over attributes
        Enumeration en = request.getAttributeNames();
        while( en.hasMoreElements() ) {

			name = (String)en.nextElement();
			value = request.getAttribute( name );
			if( !isStart ) {
				buf.append( ", " );
			} else {
				isStart = false;
			}
			buf.append( "{" + name + "=" );
			
            // The decision rests on the exact attribute name, so a masked value is never converted
            // to text.
            if( name.equals("j_password") || name.equals("password") ) {
            	buf.append( NOT_AVAILABLE );
            } else {
            	buf.append( value.toString() );
            }
			buf.append( "}" );
        }
        return buf.toString();
    }    

    /**
     * Pads on the left by default.
     */
    public static String paddingString( String text , int maxLength , char padding ) {
		boolean isPaddingLeft = true;
		return paddingString( text , maxLength , padding , isPaddingLeft );
	}
	
    /**
     * Pads text to maxLength with the padding char, on the left or the right. Text that is already
     * long enough, or a maxLength of zero or less, comes back unchanged. Null text throws in the
     * StringBuilder constructor.
     */
    public static String paddingString( String text , int maxLength , char padding , boolean isPaddingLeft ) {

		StringBuilder str = new StringBuilder( text ); 
		int strLength = str.length();

		if( maxLength > 0 && maxLength > strLength ) {

			// padding
			for( int i = 0; i <= maxLength; i++ ) {

				// left
				if( isPaddingLeft ) {
					// Only the first maxLength - strLength iterations insert at the front. "NA" at
					// width 6 inserts 4 spaces: "    NA".
					if( i < (maxLength - strLength) ) {
						str.insert( 0 , padding );
					}
				} 
				// right
				else {
					// Iterations strLength+1 through maxLength append, again maxLength - strLength
					// chars. "NA" at width 6 appends on i = 3 to 6: "NA    ".
					if( i > strLength ) {
						str.append( padding );
					}
				}
			}
		}
		return str.toString();
	}
    
    /**
     * Assigns an id only when none is set, or the one set is blank or NA, so later calls in the
     * same request keep the first id and start time. The id is a 17-digit yyyyMMddHHmmssSSS
     * timestamp. Null or non-HTTP requests are left untouched.
     */
    public static void setRequestId( ServletRequest request ) {
        Date date = new Date();
        Format formatter = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
        
        if( request != null && ( request instanceof HttpServletRequest ) ) {
        	HttpServletRequest req = (HttpServletRequest)request;
        	String requestId = (String)req.getAttribute( REQUEST_ID );
        	
        	if( requestId == null || requestId.trim().length() == EMPTY || requestId.equals(NOT_AVAILABLE) ) {
        		// Request Id (user_timestamp)
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                // getSession() creates a session when none exists, so this call can start one even
                // for an anonymous request.
                HttpSession session = httpRequest.getSession();
                
                requestId = formatter.format( date );
                String name = (String)session.getAttribute( "SPRING_SECURITY_LAST_USERNAME" );
                // The authentication name takes priority. The SPRING_SECURITY_LAST_USERNAME
                // session value is used only when the security context has no authentication or
                // its name is null. With neither, the id is the bare timestamp.
                Authentication auth = SecurityContextHolder.getContext().getAuthentication();

                if( auth != null && auth.getName() != null ) {
                	requestId = auth.getName() + "_" + requestId;
                } else if( name != null && name.trim().length() > EMPTY ) {
                    requestId = name + "_" + requestId;
                }
                request.setAttribute( REQUEST_ID, requestId );
            	// The start time is written together with the id, so a request gets both or
            	// neither. getElapsedTime(ServletRequest) depends on this.
            	request.setAttribute( REQUEST_START_TIME, System.currentTimeMillis() );
        	}
        }
    }
    
    /**
     * A null or non-HTTP request gives just the label, without NA. A blank servlet path gives NA.
     */
    public static String getServletPath( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Servlet Path) " );
		if( request instanceof HttpServletRequest ) {
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			String serlvetPath = httpRequest.getServletPath();
			if( serlvetPath != null && serlvetPath.trim().length() > EMPTY ) {
				buf.append( serlvetPath );
			} else {
				buf.append( NOT_AVAILABLE );
			}
		}
		return buf.toString();
    }

    /**
     * Same shape as getServletPath, but shows the request scheme, such as "http" or "https".
     */
    public static String getScheme( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Scheme) " );
		if( request instanceof HttpServletRequest ) {
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			String serlvetPath = httpRequest.getScheme();
			if( serlvetPath != null && serlvetPath.trim().length() > EMPTY ) {
				buf.append( serlvetPath );
			} else {
				buf.append( NOT_AVAILABLE );
			}
		}
		return buf.toString();
    }

    /**
     * This segment has no label. The method is left-padded to 6 so columns line up: "GET" becomes
     * "   GET", and "DELETE" stays as it is. A request that is not HTTP gives only the delimiter.
     */
    public static String getRequestMethod( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER );
		if( request instanceof HttpServletRequest ) {
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			String value = httpRequest.getMethod();
			if( value != null && value.trim().length() > EMPTY ) {
				buf.append( RequestLogHelper.paddingString(value, 6, ' ') );
			} else {
				buf.append( RequestLogHelper.paddingString(NOT_AVAILABLE, 6, ' ') );
			}
		}
		return buf.toString();
    }
    
    /**
     * Milliseconds since setRequestId stored REQUEST_START_TIME, measured at call time and padded
     * to width 6. A start stored 5000 ms earlier gives " | (Time ms)  5,000". A missing attribute
     * makes the unboxing of null throw, and a value that is not a Long fails the cast; either
     * exception is caught and NA is written.
     */
    public static String getElapsedTime( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Time ms) " );
		if( request instanceof HttpServletRequest ) {
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			try {
				Long startTime = (Long)httpRequest.getAttribute( REQUEST_START_TIME );
				DecimalFormat formatter = new DecimalFormat("#,###,###");
		        String elapsedTimeFormatted = formatter.format( ( System.currentTimeMillis() - startTime ) );
				buf.append( RequestLogHelper.paddingString(elapsedTimeFormatted, 6, ' ') );
			} catch( Exception ex ) {
				buf.append( NOT_AVAILABLE );
			}
		}
		return buf.toString();
    }
}
