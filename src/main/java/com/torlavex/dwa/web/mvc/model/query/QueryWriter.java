/*
 * Base writer whose write hooks mostly do nothing, so a subclass overrides only what it needs. The
 * class itself owns three pieces of state: the output buffer, a prefix-to-namespace map preloaded
 * with eleven entries and extended by writePrefixTerm, and the selected-properties tree built by
 * writeOslcProperty. Subclasses append into outString and resolve prefixed names through
 * getQualifierURI.
 */
package com.torlavex.dwa.web.mvc.model.query;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class QueryWriter
{
	protected StringBuilder outString = new StringBuilder();

	/**
	 * Per instance; writePrefixTerm can add prefixes or overwrite a preloaded one.
	 */
	private Map<String, String> namespaceMap = new HashMap<String, String>();

	/**
	 * Replaced by each top-level writeOslcProperty call.
	 */
	protected Properties properties;

	public QueryWriter()
	{
		// Jazz prefixes.
		namespaceMap.put( "dcterms", "http://purl.org/dc/terms/" );
		namespaceMap.put( "rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#" );
		namespaceMap.put( "foaf", "http://xmlns.com/foaf/0.1/" );
		namespaceMap.put( "oslc", "http://open-services.net/ns/core#" );
		namespaceMap.put( "oslc_rm", "http://open-services.net/ns/rm#" );
		namespaceMap.put( "oslc_qm", "http://open-services.net/ns/qm#" );
		namespaceMap.put( "oslc_cm", "http://open-services.net/ns/cm#" );
		namespaceMap.put( "oslc_am", "http://open-services.net/ns/am#" );
		namespaceMap.put( "calm", "http://jazz.net/xmlns/prod/jazz/calm/1.0/" );

		// RRC prefixes.
		namespaceMap.put( "rm", "http://jazz.net/ns/rm#" );
		namespaceMap.put( "doorsAttribute", "http://jazz.net/ns/rm/doors/attribute#" );
	}

	public void writeRoot()
	{
	}

	public void writeOslcWhere()
	{
	}

	public void writeOslcPrefix()
	{
	}

	public void writeCompoundTerm()
	{
	}

	public void writeSimpleTerm()
	{
	}

	public void writeBooleanOp( String str )
	{
	}

	public void writeTerm( String id, String value, String operator ) throws UnsupportedEncodingException
	{
	}

	public void writeScopedTerm( String str )
	{
	}

	public void writeIdentifierWc()
	{
	}

	public void writeIdentifier()
	{
	}

	public void writeScopeStart()
	{
	}

	public void writeScopeEnd()
	{
	}

	public void writeLiteral( char c )
	{
	}

	public void writeLiteral( String token )
	{
	}

	public void writeNumeral( char c )
	{
	}

	/**
	 * No-op here; subclasses that build text override it to truncate the buffer.
	 */
	public void discardAfter( int index )
	{
	}

	/**
	 * Together with discardAfter, a caller can record a position and later cut the buffer back to
	 * it.
	 */
	public int length()
	{
		return outString.length();
	}

	@Override
	public String toString()
	{
		return outString.toString();
	}

	public String getQueryString()
	{
		return outString.toString();
	}

	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * Returns the live map, so changes made by a caller affect later prefix lookups.
	 */
	public Map<String, String> getPrefixes()
	{
		return namespaceMap;
	}

	/**
	 * Resets only the text; prefixes and properties are kept.
	 */
	public void clear()
	{
		outString = new StringBuilder();
	}

	protected String getQualifierURI( String prefix )
	{
		// the lookup is case sensitive
		String URI = namespaceMap.get( prefix );

		return URI;
	}

	protected String stripQueryTagsFromUri( String uri )
	{
		String strippedUri = uri;

		// chop off the query tags (< and >) from the begin and end of the string where required
		if (uri != null && uri.startsWith("<") && uri.endsWith( ">"))
		{
			strippedUri = uri.substring( 1, uri.length() - 1 );
		}

		return strippedUri;
	}

	/**
	 * Changes the array in place and returns the same array; a null or empty array is returned as
	 * it is.
	 */
	protected String[] stripQueryTagsFromUri( String[] uris )
	{
		if( uris != null && uris.length != 0 )
		{
			for( int i = 0; i < uris.length; i++ )
			{
				uris[i] = stripQueryTagsFromUri( uris[i] );
			}
		}

		return uris;
	}

	public void writePrefixTerm( String prefix, String val )
	{
		if( val.startsWith("<") && val.endsWith( ">" ))
		{
			namespaceMap.put( prefix, val.substring( 1, val.length() - 1 ) );
		}
	}

	/**
	 * A null container starts a new tree stored in properties; otherwise the property is added
	 * under the given container. The result is the added property's nested container, so the
	 * caller passes it back to write the next level. A wildcard returns the container itself, and
	 * a null or empty property returns null.
	 */
	public Properties writeOslcProperty( String selectProperty, Properties nestedPropertyContainer )
	{
		Properties currentProperties = null;

		if( selectProperty != null && selectProperty.length() > 0 )
		{

			if( null == nestedPropertyContainer )
			{
				currentProperties = properties = new DoorsProperties();

			}
			else
			{
				// This is the case when we want to write properties for nested properties
				// Therefore, the currentProperties pointer should point to the nested/child properties
				// of the previous performed write operation.
				currentProperties = nestedPropertyContainer;
			}

			// Check for wildcard.
			if( 0 == selectProperty.compareTo( "*" ))
			{
				// A wildcard property is defined by an attribute name and no URI
				currentProperties.add( selectProperty, null );

			}
			else
			{
				String namespace = selectProperty.substring( 0, selectProperty.indexOf( ':' ) );
				String localName = selectProperty.substring( selectProperty.indexOf( ':' ) + 1, selectProperty.length() );
				String uri = getQualifierURI( namespace ) + localName;

				// Add current (nested) property
				currentProperties.add( uri, selectProperty );

				// Get nested properties collection for the current property
				currentProperties = currentProperties.getNestedProperties( selectProperty );

			}
		}

		return currentProperties;
	}
}
