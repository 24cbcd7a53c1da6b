/*
 * Turns parsed OSLC query terms into an XML filter expression, and select clauses into a tree of
 * property containers. The inherited QueryWriter drives it through writeTerm, writeBooleanOp,
 * writeCompoundTerm, writeScopedTerm and writeScopeEnd, which append to or insert into the shared
 * outString buffer; writeOslcProperty fills the shared properties field instead. Each predicate is
 * first turned into an attribute display name. That lookup uses fixed tables for the OslcV2DCTerms
 * and RmDoorsAttributes namespaces, then the attribute-definition mapping. The value then decides
 * between an attribute comparison, an enumeration label, a URI filter or a link filter. Prefixes
 * are resolved through the inherited getQualifierURI, so a term's prefix must already be bound
 * when it is written.
 */
package com.torlavex.dwa.web.mvc.model.query;

import com.torlavex.dwa.web.mvc.model.rdf.resource.RdfAttributeDefinitionMapping;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.RmDoorsAttributes;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.exception.DataFormatException;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DoorsQueryWriter extends QueryWriter {

	/**
	 * Each constant is the tag name of one filter element. The six comparison names are picked by
	 * createAttributeFilter from the operators =, !=, <, >, <= and >=.
	 */
	private final String AndFilter = "AndFilter";
	private final String OrFilter = "OrFilter";
	private final String IsEqualTo = "IsEqualTo";
	private final String IsNotEqualTo = "IsNotEqualTo";
	private final String IsLessThan = "IsLessThan";
	private final String IsGreaterThan = "IsGreaterThan";
	private final String IsLessThanOrEqualTo = "IsLessThanOrEqualTo";
	private final String IsGreaterThanOrEqualTo = "IsGreaterThanOrEqualTo";
	private final String ScopedFilter = "ScopedFilter";
	private final String TypedLinkFilter = "TypedLinkFilter";
	private final String LinkFilter = "LinkFilter";
	private final String ELinkFilter = "ELinkFilter";
	private final String URIFilter = "URIFilter";
	
	/**
	 * Looks up an AttributeDefinition by full predicate URI, that is, the namespace URI followed
	 * by the local name. It is built once in the constructor: from an empty definition set in the
	 * first constructor, and from the given definitions in the second.
	 */
	private RdfAttributeDefinitionMapping predicateToAttributeDefintionMapping = null;
	
	private String rmPropertyUri;
	
	/**
	 * Full predicate URIs that createLinkFilter treats as typed internal links. The caller's set
	 * is stored by reference, not copied. A null argument becomes an empty set, so contains() can
	 * always be called.
	 */
	private Set<String> linkPredicateUris;
	
	/**
	 * Registers the rm_property prefix when a URI is given, so that query terms written as
	 * rm_property:x can be resolved later.
	 */
	public DoorsQueryWriter(Set<String> linkPredicateUris, String rmPropertyUri) {
		
		this.rmPropertyUri = rmPropertyUri;
		if (rmPropertyUri != null) {
			this.writePrefixTerm("rm_property", "<" + rmPropertyUri + ">");
		}
		
		if (linkPredicateUris == null) {
			this.linkPredicateUris = new HashSet<String>();
		} else {
			this.linkPredicateUris = linkPredicateUris;
		}	
		
		properties = new DoorsProperties();
					
		predicateToAttributeDefintionMapping = new RdfAttributeDefinitionMapping(new HashSet<AttributeDefinition>(), rmPropertyUri);
	}
	
	/**
	 * Same setup as the first constructor, but the given attribute definitions feed the predicate
	 * mapping, so custom attributes can be mapped to their display names.
	 */
	public DoorsQueryWriter(Set<String> linkPredicateUris, Collection<AttributeDefinition> attrDefs, String rmPropertyUri) {
		
		this.rmPropertyUri = rmPropertyUri;
		if (rmPropertyUri != null) {
			this.writePrefixTerm("rm_property", "<" + rmPropertyUri + ">");
		}
				
		if (linkPredicateUris == null) {
			this.linkPredicateUris = new HashSet<String>();
		} else {
			this.linkPredicateUris = linkPredicateUris;
		}
	
		predicateToAttributeDefintionMapping = new RdfAttributeDefinitionMapping(attrDefs, rmPropertyUri); 
		
		properties = new DoorsProperties();
	}
	
	/**
	 * The kind of non-attribute filter. URI selects the URIFilter element in createSpecialFilter,
	 * and NotSet makes that method reject the term.
	 */
	private static enum SpecialAttr {
		NotSet, URI
	}
	

	/**
	 * Closes the AndFilter that writeBooleanOp opened at the front of the buffer, so each call
	 * must pair with one earlier writeBooleanOp.
	 */
	@Override
	public void writeCompoundTerm() {

		// close the boolean operator filter
		outString.append("</");
		outString.append(AndFilter);
		outString.append('>');
	}

	/**
	 * Prepends the opening tag to the whole buffer, so every term written so far, plus those
	 * written before writeCompoundTerm, ends up inside one AndFilter.
	 */
	@Override
	public void writeBooleanOp(String operator) {

		// insert the boolean operator fiter
		outString.insert(0, "<");
		outString.insert(1, AndFilter);
		// The offsets spell out "<AndFilter>": '<' sits at 0, the name fills positions 1 to 9, and
		// '>' goes at 1 + 9 = 10.
		outString.insert(1 + AndFilter.length(), '>');
	}
	
	/**
	 * Returns the enumeration label for a prefixed predicate and an enum value URI. It returns
	 * null when the predicate has no definition or the definition is not an enumeration, and
	 * createFilter reads that null as "treat the value as a link".
	 */
	private String getLabelForEnum(String predicate, String enumeratedValueUri) {
		
		String label = null;
		AttributeDefinition attrDef = null;
		
		StringBuffer attrId = new StringBuffer();
		
		if (predicate == null) {
			return null;
		}
		
		final int qualifierEnd = predicate.indexOf(':');
		if (-1 != qualifierEnd) {
			attrId.append(predicate.substring(qualifierEnd + 1, predicate.length()));
		} else {
			attrId.append(predicate);
		}
		
		// is this internal prop or other namespace?
		final String qualifier = predicate.substring(0, qualifierEnd);
		
		final String qualifierUri = this.getQualifierURI(qualifier);
		
		// The mapping is keyed by the full URI, so the bound namespace URI and the local name are
		// joined here.
		attrDef = this.predicateToAttributeDefintionMapping.getAttrDefForPredicate(qualifierUri + attrId.toString());
		
		if ( (null != attrDef) && attrDef.getFundamentalType() == AttributeDefinition.Type.ENUMERATION )
		{
			final List<String> enumValuePredicateUriList = attrDef.getEnumValuePredicateUriList(qualifierUri);
			final int enumIndex = OslcV2AttributeValueRenderer.getEnumValueUriIndex(enumeratedValueUri, enumValuePredicateUriList);
			
			// A value URI that is not in the definition's list may have been replaced by a
			// preferred predicate URI. In that case the query is rejected with both URIs, so the
			// client can be told which one to use.
			if (enumIndex < 0 ) {
				final String overriddenEnumValuePredicateUri = attrDef.getPreferredEnumValuePredicateUri(rmPropertyUri, enumeratedValueUri);
				if ( null != overriddenEnumValuePredicateUri ) {
					throw new OslcException(OslcException.Reason.OVERRIDDEN_PREDICATE_IN_QUERY, new Object[]{enumeratedValueUri, overriddenEnumValuePredicateUri});
				}
			}
			
			// A format failure is swallowed and label stays null, which sends the caller down the
			// link-filter path.
			try {
				label = attrDef.getAttributeType().getValue(enumIndex);
			} catch (DataFormatException e) {
			} catch (NumberFormatException e) {
			}
			return label;
		}
		return null;
	}
	
	/**
	 * Gives the display name of the attribute mapped to a full predicate URI, or null when no
	 * definition matches.
	 */
	private String getAttrnameForPredicate(String predicateUri){
		String attrName = null;
		AttributeDefinition attrDef = this.predicateToAttributeDefintionMapping.getAttrDefForPredicate(predicateUri);
		if(null != attrDef)
			attrName = attrDef.getDisplayName();
		return attrName;
	}

	/**
	 * Appends the attribute display name for a prefixed predicate to attrName, so the caller must
	 * pass an empty builder. "*" passes through unchanged. Known local names in the two fixed
	 * namespaces use the tables below; anything else uses the definition mapping, and otherwise
	 * keeps its bare local name. For example, if dcterms is bound to the OslcV2DCTerms URI,
	 * dcterms:title yields "Object Heading".
	 */
	private SpecialAttr extractAttributeName(final String id, final StringBuilder attrName) throws UnsupportedEncodingException {

		SpecialAttr specialAttributeEnum = SpecialAttr.NotSet;
		if ( id.equals("*") ) {
			attrName.append("*");
		} else {
			// Map the predicate's local name to the DOORS attribute name
			final int qualifierEnd = id.indexOf(':');
			if (-1 != qualifierEnd) {
				final String qualifier = id.substring(0, qualifierEnd);
				attrName.append(id.substring(qualifierEnd + 1, id.length()));
				final String namespaceUri = this.getQualifierURI(qualifier);
				// The null check means an unbound prefix skips both fixed tables and reaches the
				// final branch, which rejects it.
				if ( (null != namespaceUri) && OslcV2DCTerms.getURI().equals(namespaceUri) ) {
					if (0 == attrName.toString().compareTo("modified")) {
						attrName.replace(0, attrName.length(), "Last Modified Time");
					} else if (0 == attrName.toString().compareTo("created")) {
						attrName.replace(0, attrName.length(), "Created On");
					} else if (0 == attrName.toString().compareTo("creator")) {
						attrName.replace(0, attrName.length(), "Created By");
					} else if (0 == attrName.toString().compareTo("title")) {
						attrName.replace(0, attrName.length(), "Object Heading");
					} else if (0 == attrName.toString().compareTo("description")) {
						attrName.replace(0, attrName.length(), "Object Short Text");
					} else if (0 == attrName.toString().compareTo("contributor")) {
						attrName.replace(0, attrName.length(), "Last Modified By");
					} else if (0 == attrName.toString().compareTo("identifier")) {
						attrName.replace(0, attrName.length(), "Absolute Number");
					} else {
						final String qualifierUri = this.getQualifierURI(qualifier);
						final String mappedPredicateName = this.getAttrnameForPredicate(qualifierUri + attrName.toString());
						if (null != mappedPredicateName) {
							attrName.replace(0, attrName.length(), mappedPredicateName);
						} else if (LogSystem.isDebugEnabled(getClass())) {
							LogSystem.debug(getClass(),
									"Using property name for unexpected predicate <{0}> in query with qualifier <{1}> and qualifier uri <{2}>",
									new Object[]{attrName.toString(), qualifier, qualifierUri});
						}
					}
				} else if ( (null != namespaceUri) && RmDoorsAttributes.getURI().equals(namespaceUri) ) {
					if (0 == attrName.toString().compareTo("name")) {
						attrName.replace(0, attrName.length(), "Name");
					} else if (0 == attrName.toString().compareTo("description")) {
						attrName.replace(0, attrName.length(), "Description");
					} else if (0 == attrName.toString().compareTo("prefix")) {
						attrName.replace(0, attrName.length(), "Prefix");
					} else if (0 == attrName.toString().compareTo("createdBy")) {
						attrName.replace(0, attrName.length(), "Created By");
					} else if (0 == attrName.toString().compareTo("createdOn")) {
						attrName.replace(0, attrName.length(), "Created On");
					} else if (0 == attrName.toString().compareTo("modifiedBy")) {
						attrName.replace(0, attrName.length(), "Last Modified By");
					} else if (0 == attrName.toString().compareTo("modifiedOn")) {
						attrName.replace(0, attrName.length(), "Last Modified On");
					} else if (0 == attrName.toString().compareTo("absoluteNumber")) {
						attrName.replace(0, attrName.length(), "Absolute Number");
					} else if (0 == attrName.toString().compareTo("createdThru")) {
						attrName.replace(0, attrName.length(), "Created Thru");
					} else if (0 == attrName.toString().compareTo("objectHeading")) {
						attrName.replace(0, attrName.length(), "Object Heading");
					} else if (0 == attrName.toString().compareTo("objectShortText")) {
						attrName.replace(0, attrName.length(), "Object Short Text");
					} else {
						final String qualifierUri = this.getQualifierURI(qualifier);
						final String mappedPredicateName = this.getAttrnameForPredicate(qualifierUri + attrName.toString());
						if (null != mappedPredicateName) {
							attrName.replace(0, attrName.length(), mappedPredicateName);
						} else if (LogSystem.isDebugEnabled(getClass())) {
							LogSystem.debug(getClass(),
									"Using property name for unexpected predicate <{0}> in query with qualifier <{1}> and qualifier uri <{2}>",
									new Object[]{attrName.toString(), qualifier, qualifierUri});
						}
					}
				} else {
					// Outside the two fixed namespaces, the prefix must be bound, or the whole
					// query fails with UNEXPECTED_PREDICATE_IN_QUERY.
					final String qualifierUri = this.getQualifierURI(qualifier);
					
					if (null == qualifierUri) {
						if (LogSystem.isDebugEnabled(getClass())) {
							LogSystem.debug(getClass(), "Unexpected predicate <{0}> in query with qualifier <{1}>",
									new Object[]{attrName.toString(), qualifier});
						}
						throw new OslcException(OslcException.Reason.UNEXPECTED_PREDICATE_IN_QUERY, new Object[]{qualifier, attrName.toString()});
					} else {
						final String mappedPredicateName = this.getAttrnameForPredicate(qualifierUri + attrName.toString());
						if (null != mappedPredicateName) {
							attrName.replace(0, attrName.length(), mappedPredicateName);
						} else if (LogSystem.isDebugEnabled(getClass())) {
							LogSystem.debug(getClass(),
									"Using property name for unexpected predicate <{0}> in query with qualifier <{1}> and qualifier uri <{2}>",
									new Object[]{attrName.toString(), qualifier, qualifierUri});
						}
					}
				}
			}
		}
		return specialAttributeEnum;
	}

	/**
	 * Adds one display name per predicate to attrNames. Empty names are skipped, and duplicates
	 * are handled as the target collection handles them. An OslcException from an unexpected
	 * predicate is not caught and stops the loop.
	 */
	public void getAttrNamesForPredicates(Collection<String> requiredAttrPredicates,
			Collection<String> attrNames) {
		
		final StringBuilder attrName = new StringBuilder();
		for (String predicate : requiredAttrPredicates) {
			// The single builder is reused, so it is cleared before each predicate; otherwise
			// names would run together.
			attrName.setLength(0);
			try {
				extractAttributeName(predicate, attrName);
				if (attrName.length() > 0) {
					attrNames.add(attrName.toString());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends one comparison element. For example, operator "=", name "Object Heading" and value
	 * "Intro" give <IsEqualTo attribute="Object Heading" value="Intro"/>. Both strings are written
	 * as given, so callers escape them first.
	 */
	private void createAttributeFilter(String attrName, String value, String operator, StringBuilder sb) {
		sb.append("<");
		if (operator.equals("=")) {
			sb.append(IsEqualTo);
		} else if (operator.equals("!=")) {
			sb.append(IsNotEqualTo);
		} else if (operator.equals("<")) {
			sb.append(IsLessThan);
		} else if (operator.equals(">")) {
			sb.append(IsGreaterThan);
		} else if (operator.equals("<=")) {
			sb.append(IsLessThanOrEqualTo);
		} else if (operator.equals(">=")) {
			sb.append(IsGreaterThanOrEqualTo);
		}
		sb.append(" attribute=" + "\"");
		sb.append(attrName);
		sb.append("\" value=" + "\"");
		sb.append(value);
		sb.append("\"" + "/>");
		
	}
	
	/**
	 * Builds a URIFilter such as <URIFilter operator="!=" value="..."/>. It accepts only = and !=,
	 * and a NotSet type fails as an invalid query.
	 */
	private void createSpecialFilter(SpecialAttr filterType, String value, String operator, StringBuilder sb) {
		if ( filterType.equals(SpecialAttr.NotSet) )
		{
			throw new OslcException(OslcException.Reason.INVALID_OSLC_QUERY,
				new Object[] {} );
		}
		
		if (0 != operator.compareTo("=") && 0 != operator.compareTo("!="))
		{
			throw new OslcException(OslcException.Reason.UNIMPLEMENTED_COMPATATOR_FOR_ID_PREDICATE,
				new Object[] {} );
		}
		
		sb.append("<");
		if (filterType.equals(SpecialAttr.URI)) {
			sb.append(URIFilter);
		}
		sb.append(" operator=" + "\"");
		sb.append(operator);
		sb.append("\" value=" + "\"");
		sb.append(value);
		sb.append("\"" + "/>");
	}
	
	@SuppressWarnings("deprecation")
	private static String toXmlAttributeValue(String text) {
		return DrmlTransformations.transformPlainTextToDrmlValue(text).getXMLSafeVal();
	}

	/**
	 * The target arrives already escaped from createFilter, while the link type URI is escaped
	 * here.
	 */
	private void addInternalLinkForLinkTypeUri(String targetUri, String linkTypeUri, StringBuilder sb) {
		sb.append("<");
		sb.append(TypedLinkFilter);
		sb.append(" target=\"" + targetUri + "\" linkTypeUri=\"" + toXmlAttributeValue(linkTypeUri) + "\"" + "/");
		sb.append('>');
	}
	
	/**
	 * An outgoing link through the given link module. The module "*" is what createLinkFilter
	 * passes to match any module.
	 */
	private void addInternalLinkForLinkModuleUri(String value, String linkModuleURL, StringBuilder sb) {
		sb.append("<");
		sb.append(LinkFilter);
		sb.append(" direction=\"out\" has=\"true\" target=\"" + value + "\" uri=\"" + toXmlAttributeValue(linkModuleURL) + "\"" + "/");
		sb.append('>');
	}

	/**
	 * Writes a filter for objects linked to value. Only "=" or a null operator is allowed. A "*"
	 * predicate ORs an internal link through any module with an external link whose body equals
	 * value. Otherwise the full predicate URI picks, in order, a typed link, a link module, or an
	 * external link matched on both type and body. If the prefix is unbound, nothing is appended.
	 */
	private void createLinkFilter(String id, String value, String operator, StringBuilder sb) throws UnsupportedEncodingException {
		if ( (null != operator)
				&& (! operator.equals("=")) ) {
			throw new OslcException(OslcException.Reason.INVALID_OSLC_QUERY, new Object[] {});
		}
		if (id.equals("*")) {
			// need to join the boolean operator "OR"
			sb.append("<");
			sb.append(OrFilter);
			sb.append('>');

			// internal link through any link module
			addInternalLinkForLinkModuleUri(value, "*", sb);

			// add external link filter
			sb.append("<");
			sb.append(ELinkFilter);
			sb.append(" linkProperty=\"body\"" + " value=\"" + value + "\"" + "/");
			sb.append('>');

			// need to join the boolean operator "OR"
			sb.append("</");
			sb.append(OrFilter);
			sb.append('>');

		} else {
			final int colonPos = id.indexOf(':');
			final String namespace = id.substring(0, colonPos);
			final String qualifier = id.substring(colonPos + 1, id.length());
			String URI = null;
			if (null != (URI = this.getQualifierURI(namespace))) {
				final String linkType = URI + qualifier;
				
				if ( linkPredicateUris.contains(linkType) ) {
					addInternalLinkForLinkTypeUri(value, linkType, sb);
				}
				else if (-1 != URI.indexOf("/dwa/rm/")) {
					// For namespaces containing /dwa/rm/, dropping the first "/property" from the
					// namespace URI gives the link module URL that the filter matches.
					final String linkModuleURL = URI.replaceFirst("/property", "");
					addInternalLinkForLinkModuleUri(value, linkModuleURL, sb);
				} else {// this is an external link
					// need to join the boolean operator "AND"
					sb.append("<");
					sb.append(AndFilter);
					sb.append('>');

					// for references or isReferencedBy also match an empty link type
					if (0 == linkType.compareTo("http://purl.org/dc/terms/references")
							|| 0 == linkType.compareTo("http://purl.org/dc/terms/isReferencedBy")) {
						sb.append("<");
						sb.append(OrFilter);
						sb.append('>');
					}

					// add external link filter
					sb.append("<");
					sb.append(ELinkFilter);
					sb.append(" linkProperty=\"linkType\"" + " value=\"" + toXmlAttributeValue(linkType) + "\"" + "/");
					sb.append('>');

					if (0 == linkType.compareTo("http://purl.org/dc/terms/references")
							|| 0 == linkType.compareTo("http://purl.org/dc/terms/isReferencedBy")) {
						// add external link filter for empty linktype
						sb.append("<");
						sb.append(ELinkFilter);
						sb.append(" linkProperty=\"linkType\"" + " value=\"" + "\"" + "/");
						sb.append('>');

						// need to join the boolean operator "OR"
						sb.append("</");
						sb.append(OrFilter);
						sb.append('>');
					}

					// add external link filter for the link value
					sb.append("<");
					sb.append(ELinkFilter);
					sb.append(" linkProperty=\"body\"" + " value=\"" + value + "\"" + "/");
					sb.append('>');

					// close the boolean operator
					sb.append("</");
					sb.append(AndFilter);
					sb.append('>');
				}
			}
		}
	}

	/**
	 * Handles a "*" predicate. An angle-bracketed value is a URI, matched as a link in either
	 * form; if the URI is an object in the target module, its Absolute Number is ORed in as a
	 * second match. Any other value becomes a comparison on attribute "*", or a special filter
	 * when one is set.
	 */
	@SuppressWarnings("deprecation")
	private void createWildCardFilter(SpecialAttr specialAttributeEnum, String val, String operator, StringBuilder buffer) throws UnsupportedEncodingException {
		//if value is a link uri
		if(val.startsWith("<") && val.endsWith(">")) {
			val = val.substring(1, val.length() - 1);			//Delete the angle brackets
			
			// If the object uri is one of the object uris in the target module
			String absNo = extractAbsoluteNumber(val, this.rmPropertyUri);
			if (absNo != null)
			{
				// need to join the boolean operator "OR"
				buffer.append("<");
				buffer.append(OrFilter);
				buffer.append('>');
			}	
				
			// Also check for link from/to the uri
			createLinkFilter("*", toXmlAttributeValue(val), operator, buffer);
			
			if (absNo != null)
			{					
				// search for objects with the extracted absolute number
				buffer.append("<IsEqualTo attribute=\"" + "Absolute Number" + "\" value=\"" + toXmlAttributeValue(absNo) + "\"" + "/>");

				// need to join the boolean operator "OR"
				buffer.append("</");
				buffer.append(OrFilter);
				buffer.append('>');
			}
		} else {
			@SuppressWarnings("deprecation")
			DrmlValue drmlValue = DrmlTransformations.transformPlainTextToDrmlValue(val);
			val = drmlValue.getXMLSafeVal();
			if ( SpecialAttr.NotSet == specialAttributeEnum ) {
				createAttributeFilter("*", val, operator, buffer);
			} else {
				createSpecialFilter(specialAttributeEnum, val, operator, buffer);
			}
		}
	}
	
	/**
	 * An angle-bracketed value is either an enumeration value, which is swapped for its label and
	 * compared as text, or a link target. All values are escaped before any element is built. An
	 * empty attribute name falls back to the special filter, which rejects NotSet.
	 */
	@SuppressWarnings("deprecation")
	private void createFilter(String id, String attrName, SpecialAttr specialAttributeEnum, String val, String operator, StringBuilder buffer) throws UnsupportedEncodingException {
		//if value is a link uri
		boolean linkFilter=false;
		if(val.startsWith("<") && val.endsWith(">")) {
			val = val.substring(1, val.length() - 1);			//Delete the angle brackets
			
			//If its an enumerated value:
			String label = null;
			if(null != (label = this.getLabelForEnum(id, val)))
				val = label;
			else
				linkFilter = true;
		}
		DrmlValue drmlValue = DrmlTransformations.transformPlainTextToDrmlValue(val);
		val = drmlValue.getXMLSafeVal();
		if(linkFilter) {
			createLinkFilter(id, val, operator, buffer);			
		} else if(!attrName.isEmpty()) {
			createAttributeFilter(attrName, val, operator, buffer);
		} else {
			createSpecialFilter(specialAttributeEnum, val, operator, buffer);
		}
	}

	/**
	 * Resolves and escapes the attribute name once, then writes one filter per term. The "in"
	 * operator becomes nested binary ORs of "=" tests. For values a,b,c the buffer goes from F(a)
	 * to <OrFilter>F(a)F(b)</OrFilter> and then to
	 * <OrFilter><OrFilter>F(a)F(b)</OrFilter>F(c)</OrFilter>.
	 */
	@Override
	public void writeTerm(String id, String value, String operator) throws UnsupportedEncodingException {

		String attrName = "";
		final StringBuilder attrNameBuffer = new StringBuilder();
		final SpecialAttr specialAttributeEnum = this.extractAttributeName(id, attrNameBuffer);
		attrName = attrNameBuffer.toString();
		
		@SuppressWarnings("deprecation")
		DrmlValue drmlValue = DrmlTransformations.transformPlainTextToDrmlValue(attrName);
		attrName = drmlValue.getXMLSafeVal();

		if (operator.equals("in")) {
			// break at the commas
			String vals[] = value.split(",");

			// A separate buffer is needed because the OrFilter is inserted at position 0;
			// inserting into outString would also wrap terms written earlier.
			StringBuilder filtersBuffer = new StringBuilder();
			boolean firstElement = true;

			for (String val : vals) {
				
				// For Absolute Number, an object URI in the target module is replaced by its
				// number before comparison.
				if (attrName.equals("Absolute Number"))
					val = extractAbsoluteNumber(val, rmPropertyUri);
				
				if (!firstElement) {
					filtersBuffer.insert(0, '<');
					filtersBuffer.insert(1, this.OrFilter);
					filtersBuffer.insert(1 + OrFilter.length(), '>');
				}
				if (id.equals("*") ) {
					createWildCardFilter(specialAttributeEnum, val, "=", filtersBuffer);
				} else {
					createFilter(id, attrName, specialAttributeEnum, val, "=", filtersBuffer);
				}
				if (!firstElement) {
					// close the boolean operator filter
					filtersBuffer.append("</");
					filtersBuffer.append(OrFilter);
					filtersBuffer.append('>');
				}
				firstElement = false;
			}
			outString.append(filtersBuffer);

		} else if (id.equals("*")) {

			createWildCardFilter(specialAttributeEnum, value, operator, outString);

		} else {

			// If the value is the uri of an object in the target module,
			// replace it with the object's absolute number.
			if (attrName.equals("Absolute Number"))
				value = extractAbsoluteNumber(value, rmPropertyUri);

			createFilter(id, attrName, specialAttributeEnum, value, operator, outString);
		}
	}

	/**
	 * Opens a ScopedFilter element. writeScopeEnd closes it, so the two calls must bracket the
	 * nested terms.
	 */
	@Override
	public void writeScopedTerm(String scope) {
		outString.append("<");
		outString.append(ScopedFilter);
		outString.append(">");
	}
	
	@Override
	public void writeScopeEnd() {
		outString.append("</");
		outString.append(ScopedFilter);
		outString.append(">");
	}

	/**
	 * Truncates the output to its first i characters, which drops anything written after that
	 * point. i must lie between 0 and the current length.
	 */
	@Override
	public void discardAfter(int i) {
		String temp = outString.substring(0, i);
		outString = new StringBuilder(temp);
	}
	
	/**
	 * Returns the object's absolute number as text only when the URI, with or without angle
	 * brackets, names an object in moduleUri. A URI outside the module comes back unchanged,
	 * brackets included. A URI inside the module with no extractable number comes back without
	 * brackets. Null comes back as null.
	 */
	private String extractAbsoluteNumber(String value, String moduleUri) {
		if(value == null)
			return value;
		String extractedValue = value;
		if (value.startsWith("<") && value.endsWith(">"))
			extractedValue = value.substring(1, value.length() - 1); // Delete the angle brackets

		if (!UriUtils.isObjectInModule(moduleUri, extractedValue))
			return value;

		Integer absNo = UriUtils.extractAbsoluteNumber(extractedValue);
		extractedValue = (absNo == null) ? extractedValue : absNo.toString();
		return extractedValue;
	}	

	/**
	 * Both constructors and writeOslcProperty assign a DoorsProperties to properties, which this
	 * cast relies on.
	 */
	@Override
	public DoorsProperties getProperties() {
		return (DoorsProperties) properties;
	}

	/**
	 * Adds one select property and returns the container where its nested properties belong, or
	 * null for a null or empty name. "*" is stored under itself with a null name, and the same
	 * container is returned. For a prefixed name, if dcterms is bound to the OslcV2DCTerms URI,
	 * dcterms:title is added as that namespace URI plus "title" with the name "Object Heading",
	 * and that entry's nested container is returned.
	 */
	@Override
	public Properties writeOslcProperty(String selectProperty,
			Properties nestedPropertyContainer) {
		
		Properties currentProperties = null;
		if ((selectProperty != null) && (selectProperty.length() > 0)) 
		{
			if(null == nestedPropertyContainer)
			{
				// Without a parent container this starts a new top level and replaces the shared
				// properties field, so any earlier top-level selection is dropped.
				currentProperties = properties = new DoorsProperties();
			}
			else
			{
				currentProperties = nestedPropertyContainer;
			}

			if (0 == selectProperty.compareTo("*"))
			{
				// We want to include everything when selecting *.
				currentProperties.add(selectProperty, null);
			} else 
			{
				final String namespace = selectProperty.substring(0, selectProperty.indexOf(':'));
				final String localName = selectProperty.substring(selectProperty.indexOf(':')+1, selectProperty.length());
				String uri = null;
				{
					uri = getQualifierURI(namespace) + localName;
					StringBuilder attrName = new StringBuilder();
					try{
						extractAttributeName(selectProperty, attrName);
						currentProperties.add(uri, attrName.toString());
						currentProperties = currentProperties.getNestedProperties(uri);
					}
					catch (UnsupportedEncodingException e) {
		                e.printStackTrace();
	                }
				}
			}
		} 
	
		return currentProperties;
	}
	
	
	
	
}
