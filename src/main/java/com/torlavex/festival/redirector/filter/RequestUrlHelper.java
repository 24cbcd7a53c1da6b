/*
 * Builds one-line log text for a servlet request from static helpers. Each helper returns a
 * segment that starts with " | " and a label, and shows NA when the request is null, is not HTTP,
 * or the value is blank. getRequestInfo chains the segments for elapsed time, URL, parameters,
 * user agent, referer, client IP and a free-text note, always in that order. setRequestId stores a
 * timestamp-based id as a request attribute, and getRequestId reads it back; that attribute is the
 * only state passed between calls. When parameters are listed, the values of password parameters
 * are masked.
 */
package com.torlavex.festival.redirector.filter;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RequestUrlHelper {

	/**
	 * Placeholder written wherever a value is missing or blank, or cannot be read because the
	 * request is null or not HTTP.
	 */
	protected static final String NOT_AVAILABLE = "NA";
	/**
	 * Starts every segment, so segments can be appended straight after one another into a single
	 * line.
	 */
	protected static final String LOG_DELIMITER = " | ";
	/**
	 * Compared against trimmed lengths, so a value made only of whitespace counts as missing.
	 */
	protected static final int EMPTY = 0;
	
	/**
	 * Request attribute key that setRequestId writes and getRequestId reads.
	 */
	public static final String REQUEST_ID = "REQUEST_ID";

    /**
     * Same summary, but the Info segment always shows NA.
     */
    protected static String getRequestInfo( ServletRequest request, long start, long end ) {
        return getRequestInfo( request, start, end, null );
    }

    /**
     * Summary with no request: the URL, params, browser, referer and IP segments all come out as
     * NA, and only the elapsed time and the note carry data.
     */
    protected static String getRequestInfo( long start, long end, String info ) {
        return getRequestInfo( null, start, end, info );
    }

    /**
     * Each helper handles a null request itself, so none is checked here. Output shape: " |
     * Elapsed Time |   1,234 | (Url) ... | (Info) NA".
     */
    protected static String getRequestInfo( ServletRequest request, long start, long end, String info ) {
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
     * Yields NA until setRequestId has run on this request, because the attribute is written only
     * there.
     */
    protected static String getRequestId( ServletRequest request ) {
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

    protected static String getRequestQueryString( ServletRequest request ) {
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

    protected static String getRequestContentType( ServletRequest request ) {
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

    protected static String getElapsedTime( ServletRequest request, long start, long end ) {
        StringBuilder buf = new StringBuilder();
        // The grouping pattern puts commas every three digits: 1234567 becomes "1,234,567".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String elapsedTimeFormatted = formatter.format( ( end - start ) );
		buf.append( LOG_DELIMITER + "Elapsed Time" );
		// Left-pads to width 7 so that short times line up: 1234 gives "1,234" and then "  1,234".
		// A longer string such as "1,234,567" passes through unchanged.
		buf.append( LOG_DELIMITER + paddingString(elapsedTimeFormatted, 7, ' ') );
        return buf.toString();
    }
	
    protected static String getRequestUrl( ServletRequest request ) {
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

    protected static String getRequestUri( ServletRequest request ) {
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

    protected static String getRequestParams( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Params) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
            // Brace-grouped parameter list; see getParamList for its format and masking.
            buf.append( getParamList( request ) );
        } else {
			buf.append( NOT_AVAILABLE );
        }
        return buf.toString();
    }

    protected static String getRequestBrowser( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(Browser) " );
		if( request != null && (request instanceof HttpServletRequest) ) {
            HttpServletRequest req = (HttpServletRequest)request;
			// HttpServletRequest.getHeader matches names case-insensitively, so this lowercase
			// name finds "User-Agent".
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

    protected static String getRequestReferer( ServletRequest request ) {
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
	
	protected static String getRequestHeader( ServletRequest request, String key ) {
		// A null key returns a fixed marker that has no leading delimiter.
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

    protected static String getRequestIPAddress( ServletRequest request ) {
        StringBuilder buf = new StringBuilder();
		buf.append( LOG_DELIMITER + "(IP) " );
        // getRemoteAddr is defined on ServletRequest itself, so this segment works for non-HTTP
        // requests as well.
        String ipAddress = ( request != null ) ? request.getRemoteAddr() : null;
		if( ipAddress != null && ipAddress.trim().length() > EMPTY ) {
			buf.append( ipAddress );
        } else {
			buf.append(NOT_AVAILABLE);
        }
        return buf.toString();
    }

    protected static String getRequestInfo( ServletRequest request, String info ) {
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
     * Produces "{a=1}, {b=x, y}": one brace group per parameter name, with several values of one
     * name joined by ", ". Each value of a parameter named exactly j_password or password becomes
     * NA, so a password sent twice shows "{password=NA, NA}". Returns an empty string when there
     * are no parameters. The request must be non-null.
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
			// isStart suppresses the separator before the first group only.
			if( !isStart ) {
				buf.append( ", " );
			} else {
				isStart = false;
			}
			buf.append( "{" + name + "=" );
			
			String[] values = request.getParameterValues( name );
			
			// enumerate over values
			for( int i = 0; i < values.length; i++ ) {
                if( i > 0 ) {
                    buf.append( ", " );
                }
                // Masking is decided by the parameter name alone, so masked values are never
                // written out.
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
	 * Pads on the left by default.
	 */
	protected static String paddingString( String text , int maxLength , char padding ) {
		boolean isPaddingLeft = true;
		return paddingString( text , maxLength , padding , isPaddingLeft );
	}
	
	/**
	 * Pads text with the padding char until it is maxLength long, on the left or the right. Text
	 * already at or beyond maxLength comes back unchanged, as does any maxLength of zero or less.
	 * A null text throws, because the StringBuilder(String) constructor rejects null.
	 */
	protected static String paddingString( String text , int maxLength , char padding , boolean isPaddingLeft ) {

		StringBuilder str = new StringBuilder( text ); 
		int strLength = str.length();

		if( maxLength > 0 && maxLength > strLength ) {

			// padding
			for( int i = 0; i <= maxLength; i++ ) {

				// left
				if( isPaddingLeft ) {
					if( i < (maxLength - strLength) ) {
						str.insert( 0 , padding );
					}
				} 
				// right
				else {
					// Right padding: iterations i = strLength+1 through maxLength each append
					// once, which again adds maxLength - strLength chars.
					if( i > strLength ) {
						str.append( padding );
					}
				}
			}
		}
		return str.toString();
	}

    /**
     * Builds the id from the current time as yyyyMMddHHmmssSSS (17 digits). It adds a "name_"
     * prefix when the session holds a non-blank "username" attribute. Any id already set is
     * overwritten. A null request throws at setAttribute.
     */
    protected static void setRequestId( ServletRequest request ) {
        Date date = new Date();
        Format formatter = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );

        String requestId = formatter.format( date );

        if( (request instanceof HttpServletRequest )  ) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			// getSession() creates a session when none exists, so calling this method can start
			// one.
			HttpSession session = httpRequest.getSession();
            String name = (String)session.getAttribute( "username" );
            if( name != null && name.trim().length() > EMPTY ) {
                requestId = name + "_" + requestId;
            }
        }
        // Also stored for non-HTTP requests, just without a user prefix.
        request.setAttribute( REQUEST_ID, requestId );
    }	
}
