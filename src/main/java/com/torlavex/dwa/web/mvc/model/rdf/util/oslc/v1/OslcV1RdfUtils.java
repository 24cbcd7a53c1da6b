package com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v1;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * Utility to manipulate RDF models
 */
public class OslcV1RdfUtils extends RdfUtils 
{	
	/**
	 * A null value throws InternalException.
	 */
	public static String stripXhtmlFlags( String value )
	{
		if ( value == null ) {
			LogSystem.debug( RdfUtils.class, "Can not check if xhtml because the value is null", new Object[0] );
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Can not check if xhtml because the value is null" });
		}
		String START_XHTML = "<div>";
		String END_XHTML = "</div>";

		String xhtmlValue = StringUtils.trimWhitespace( value );
		
		// The trimmed value must hold at least "<div>" plus "</div>" (11 characters). A shorter
		// value is returned untouched and untrimmed.
		if( xhtmlValue.length() < START_XHTML.length() + END_XHTML.length() ) {
			return value;
		}
		int START_XHTML_INDEX = START_XHTML.length();
		int END_XHTML_INDEX = xhtmlValue.length()  - END_XHTML.length();
		String startFlag = xhtmlValue.substring( 0, START_XHTML_INDEX );
		String endFlag =   xhtmlValue.substring( END_XHTML_INDEX, xhtmlValue.length() );
		
		// Both tags are matched case-insensitively. When both are present, the trimmed inner text
		// is returned. Otherwise the original, untrimmed value comes back.
		if ( startFlag.equalsIgnoreCase( START_XHTML ) && endFlag.equalsIgnoreCase ( END_XHTML ) ) {
			value = xhtmlValue.substring( START_XHTML_INDEX, END_XHTML_INDEX ); 
		}
		
		return value;
	}
	
	/**
	 * Strip the content from the root element of a RDF model 
	 * @param xml	RDF model to process  
	 * @return		Model with the attributes of rdf:RDF moved to the first node and the rdf:RDF element removed
	 */
	public static String stripRdfXmlFromRootElement( String xml )
	{
		// This works on the text only and parses no XML. Given `<?xml…?><rdf:RDF
		// xmlns:a="u">\n<a:R rdf:about="x">…</a:R></rdf:RDF>`, it gives `<?xml…?><a:R
		// rdf:about="x" xmlns:a="u">…</a:R>`. The attributes of rdf:RDF are moved onto the first
		// node, and the closing tag is dropped.
		String START_RDF = "<rdf:RDF";
		String END_RDF = "</rdf:RDF>";
		String END_NODE_TOKEN = ">";
		
		StringBuilder buf = new StringBuilder();
		
		int start = 0;
		int end = xml.indexOf( START_RDF );
		
		// no rdf:RDF root element, nothing to strip
		if ( end < 0 ) {
			return xml;
		}
		
		// keep whatever precedes rdf:RDF (e.g. the xml declaration)
		if ( end > 0 ) {
			String startOfDoc = xml.substring( start, end );
			buf.append( startOfDoc );
			start = end + START_RDF.length();
		}
		else {
			start = end + START_RDF.length();
		}
		
		// namespaces and attributes of rdf:RDF
		end = xml.indexOf( END_NODE_TOKEN, start );
		String namespaceAndAttributes = xml.substring( start, end );
		
		// first node inside rdf:RDF
		start = end + END_NODE_TOKEN.length();				
		end = xml.indexOf( END_NODE_TOKEN, start );	
		String firstNode = xml.substring( start, end );
		
		// drop everything up to and including the first new line
		int newLineIndex = firstNode.indexOf( "\n" );
	    if( newLineIndex > -1) {
	       firstNode = firstNode.substring( newLineIndex + 1 , firstNode.length() ); 
	    }
	    
	    // append the first node followed by the namespaces and attributes
		start = end + END_NODE_TOKEN.length();
		buf.append( firstNode + namespaceAndAttributes );
		buf.append( END_NODE_TOKEN );

		// append the rest of the block up to the end of rdf:RDF
		end = xml.indexOf( END_RDF, start );
		String body = xml.substring( start, end );
		buf.append( body );	
		
		return buf.toString() ;
	}
	
	/**
	 * Revert RDF model to have rdf:RDF at the root element level
	 * 
	 * @param xml						Base model to revert 
	 * @param isXmlDeclarationRequired	Whether to prepend an xml declaration
	 * @return							Reverted model with rdf:RDF as root element
	 */
	public static String revertRdfXmlToRootElement( String xml, boolean isXmlDeclarationRequired )
	{
		// This reverses stripRdfXmlFromRootElement. The top node's attributes go back under
		// rdf:RDF. Only rdf:about and rdf:resource stay on the node.
		if ( LogSystem.isTraceEnabled( RdfUtils.class ) ) {
			LogSystem.trace( RdfUtils.class, "Start reverting RDF model:\n" + xml, new Object[0] ); //$NON-NLS-1$
		}
		
		// Model tokens
		String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$
		String START_RDF = "<rdf:RDF"; //$NON-NLS-1$
		String END_RDF = "</rdf:RDF>"; //$NON-NLS-1$
		String END_NODE_TOKEN = ">"; //$NON-NLS-1$
		String NEW_LINE = "\n"; //$NON-NLS-1$
		String WHITE_SPACE = " "; //$NON-NLS-1$
		String DOUBLE_QUOTE_STRING = "\""; //$NON-NLS-1$
		String SINGLE_QUOTE_STRING = "'"; //$NON-NLS-1$
		String RDF_ABOUT = "rdf:about="; //$NON-NLS-1$
		String RDF_RESOURCE = "rdf:resource="; //$NON-NLS-1$
		
		String originalXml = xml;
		
		xml = trimLeadingWhitespace( xml );
		
		// strip the xml declaration if there is one
		if ( xml.startsWith( "<?xml version" ) ) { //$NON-NLS-1$
			int endOfXmlDeclaration = xml.indexOf(  END_NODE_TOKEN  );
			xml = xml.substring( endOfXmlDeclaration + 1 , xml.length() );  
			xml = StringUtils.trimLeadingWhitespace( xml );
		}
		
		// When rdf:RDF is already the root, the input is returned as given, with its whitespace
		// and declaration kept.
		if ( xml.startsWith( START_RDF ) ) {
			return originalXml;
		}
		
		// The node name ends at the first space or new line, whichever comes first, but never past
		// the first '>'.
		int endOfNamespace = xml.indexOf(  END_NODE_TOKEN  );		
		int startOfNamespace = xml.indexOf( WHITE_SPACE );
		int startOfNamespaceNewLine = xml.indexOf( NEW_LINE );
		if( startOfNamespace < 0 ) {
			startOfNamespace = startOfNamespaceNewLine;
		}else if( startOfNamespaceNewLine > 0 && startOfNamespaceNewLine < startOfNamespace  ) {
			startOfNamespace = startOfNamespaceNewLine;
		}
		
		startOfNamespace = ( ( startOfNamespace < endOfNamespace ) ? startOfNamespace : endOfNamespace ); 
		String topLevelNodeName  = xml.substring( 0, startOfNamespace );
		
		String nameSpaces = xml.substring( startOfNamespace, endOfNamespace );
		
		String body = xml.substring( endOfNamespace + 1 , xml.length() );
		
		// Move rdf:about and rdf:resource from the namespaces to the top level node
		Pair<Integer, Integer> rdfAboutIndex = getKeyValueLength( nameSpaces, RDF_ABOUT, DOUBLE_QUOTE_STRING, SINGLE_QUOTE_STRING );
		
		// A second index of 0 means the key was not found, so nothing is moved.
		if ( rdfAboutIndex.getSecond() > 0 ) {
			String rdfAboutValue = nameSpaces.substring( rdfAboutIndex.getFirst(), rdfAboutIndex.getSecond() );
			topLevelNodeName += NEW_LINE + rdfAboutValue;
			
			// The removal also takes the character after the value when there is one. This drops
			// the separator so no double space is left.
			int endIndex = rdfAboutIndex.getSecond() < nameSpaces.length() ? rdfAboutIndex.getSecond() + 1 : nameSpaces.length(); 
			nameSpaces = nameSpaces.substring( 0, rdfAboutIndex.getFirst() ) + nameSpaces.substring( endIndex, nameSpaces.length() ); 
		}
		
		Pair<Integer, Integer> rdfResourceIndex = getKeyValueLength( nameSpaces, RDF_RESOURCE, DOUBLE_QUOTE_STRING, SINGLE_QUOTE_STRING );
		
		if ( rdfResourceIndex.getSecond() > 0 ) {
			String rdfResourceValue = nameSpaces.substring( rdfResourceIndex.getFirst(), rdfResourceIndex.getSecond() );
			topLevelNodeName += NEW_LINE + rdfResourceValue;
			
			int endIndex = rdfResourceIndex.getSecond() < nameSpaces.length() ? rdfResourceIndex.getSecond() + 1 : nameSpaces.length(); 
			nameSpaces = nameSpaces.substring( 0, rdfResourceIndex.getFirst() ) + nameSpaces.substring( endIndex, nameSpaces.length() ); 
		}

		StringBuilder buf = new StringBuilder();
		
		// log xml dec
		if ( isXmlDeclarationRequired ) {
			buf.append( XML_DECLARATION ).append( NEW_LINE );
		}
		
		// log start of rdf
		buf.append( START_RDF );
		
		// log namespaces
		buf.append( nameSpaces );		
		
		// log end of start rdf
		buf.append( END_NODE_TOKEN ).append( NEW_LINE );
		
		// log top level node last
		buf.append( topLevelNodeName );
		
		// log end of top level node
		buf.append( END_NODE_TOKEN );
		
		// append body
		buf.append( body );

		// log end rdf
		buf.append( END_RDF );
		
		if ( LogSystem.isTraceEnabled( RdfUtils.class ) ) {
			LogSystem.trace( RdfUtils.class, "Done reverting RDF model:\n" + buf.toString(), new Object[0] ); //$NON-NLS-1$
		}
		
		return buf.toString();
	}
	
	/**
	 * Everything before the first letter, digit or '<' is removed. If the text has none of these,
	 * it is returned unchanged.
	 */
	private static String trimLeadingWhitespace( String text )
	{
		String regex = "[a-zA-Z0-9<]";
		Pattern pattern = Pattern.compile( regex );
		Matcher matcher = pattern.matcher( text );
		
		int index = matcher.find() ? matcher.start() : 0;
		String strippedText = text.substring( index, text.length() );
		
		return strippedText;
	}
	
	public static String getDoorsPropertyValue( Resource res, Property property, String baseTypeStr, String typeName )
	{
		String value = getPropertyValue( res, property );
		
		RdfUtils.RmRequirementAttributeTypes baseType = RdfUtils.RmRequirementAttributeTypes.getEnum( baseTypeStr );
		
		// A null baseTypeStr leaves the value as read.
		if ( baseTypeStr != null ) {
			switch ( baseType ) {
				case ENUMERATION:
					// strip the type name prefix from the enumeration value
					value = value.substring( typeName.length() + 1 );
					break;
				case MULTI_ENUM:
				case STRING:
	            case TEXT:
	            	// Multi-enumeration, string and text values have the <div> wrapper added by
	            	// the renderer removed.
	            	value = stripXhtmlFlags( value );
	            	break;
				default:
		    }
		}
		
		return value;
	}
	
	/**
	 * A missing attribute, a null rendering or a rendering exception all yield "". An exception is
	 * only logged at debug level. Any other result is trimmed.
	 */
	public static String getAttributeValue( AttributeValueList attributeValueList, String displayName )
	{		
		AttributeValue attributeValue = attributeValueList.getAttributeValue( displayName );
		
		if ( attributeValue == null ) {
			return "";
		}
		
		String value = "";
		
		try {
			value = OslcV1AttributeValueRenderer.getAttributeValueAsString( attributeValue );
		
			if ( value == null ) {
				return "";
			}
		}
		catch ( Exception ex ) {
			LogSystem.debug( RdfUtils.class, "Unable to get attribute value for attribute: <{0}>", new Object[] { displayName } );
		}
		
		value = value.trim();
		
		return value;
	}
	
	/**
	 * Get the index found in text with pattern, and starting at its end gets the next found values of enclosingTokens, 
	 * example: rdf:about='http://host.example' 
	 * @param 	text 				String to look for values
	 * @param 	pattern				Main pattern to find (e.g rdf:about=)				
	 * @param 	enclosingTokens		Text or characters enclosing the value (e.g ', ") 
	 * @return	Index of start and end of the value found
	 */
	public static Pair<Integer, Integer> getKeyValueLength( String text, String pattern, String... enclosingTokens )
	{
		// (0, 0) means "not found". Callers test the second index for > 0.
		int startOfFragment = text.indexOf( pattern );
		if ( startOfFragment < 0 ) {
			return new Pair<Integer, Integer>( 0 , 0 );
		}
		
	    String fragment = text.substring( startOfFragment, text.length() );
	    int startIndex = 0;
	    int startTokenSize = 0;
		for ( String token : enclosingTokens ) {
			startTokenSize = token.length();
			int tmpIndex = fragment.indexOf( token );
			// A token found at index 0 of the fragment is ignored. The nearest token after the
			// start of the pattern opens the value.
			if ( tmpIndex > 0 ) {
				if ( startIndex <= 0 ) {
					startIndex = tmpIndex;
				}else if ( startIndex > 0 && tmpIndex < startIndex ){
					startIndex = tmpIndex;
				}
			}
		}
		
		// The search for the closing token starts one character past the opening one, so the + 1
		// assumes a one-character token.
		fragment = text.substring( startOfFragment + startIndex + 1 , text.length() );
		int endIndex = 0;
	    int endTokenSize = 0;
		for ( String token : enclosingTokens ) {
			endTokenSize = token.length();
			int tmpIndex = fragment.indexOf( token );
			if ( tmpIndex > 0 ) {
				if ( endIndex <= 0 ) {
					endIndex = tmpIndex;
				}else if ( endIndex > 0 && tmpIndex < endIndex ){
					endIndex = tmpIndex;
				}
			}
		}
		
		// Both token sizes are those of the last token given, which is right when all tokens have
		// the same length. In ` a rdf:about="x" b`, the pattern is at 3, the quote at offset 10,
		// and the closing quote at offset 1 of the remaining text. The end is 3 + 10 + 1 + 1 + 1 =
		// 16, so substring(3, 16) is `rdf:about="x"`.
		int endOfFragment = startOfFragment + startIndex + startTokenSize + endIndex + endTokenSize; 
		
	    Pair<Integer, Integer> indexes = new Pair<Integer, Integer>( startOfFragment, endOfFragment );
	    return indexes;
	}
	
}
