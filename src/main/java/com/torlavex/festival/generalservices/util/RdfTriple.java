package com.torlavex.festival.generalservices.util;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;

import java.util.Comparator;

/**
 * Rdf Triple implementation
 */
public class RdfTriple implements Comparable<RdfTriple> {

	/**
	 * The different types of RDF nodes that are supported.
	 */
	public enum RdfNodeType {
		
		Literal, 
		Resource, 
		ResourceUri
	}

	private String subject;
	private String predicate;
	private String object;
	private RdfNodeType subjectType;
	private RdfNodeType predicateType;
	private RdfNodeType objectType;
	
	/**
	 * Some basic node types will not identify the type of the object if a
	 * literal.  You can use this field to identify the type of object
	 * literal that should be used.
	 *
	 */
	private XSDDatatype objectLiteralType;

	/**
	 * Orders the subjects, predicates and objects in compareTo; a missing part sorts first.
	 */
	private static final Comparator<String> PART_ORDER = Comparator.nullsFirst(Comparator.<String>naturalOrder());

	/**
	 * Default constructor.
	 */
	public RdfTriple() {

		// Every field, including the literal datatype, starts as null.
		this(null, null, null, null, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param subject Subject of the clause.
	 * @param predicate Predicate of the clause.
	 * @param object Object of the clause.
	 */
	public RdfTriple(String subject, String predicate, String object) {

		this(subject, predicate, object, null, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param subject Subject of the clause.
	 * @param predicate Predicate of the clause.
	 * @param object Object of the clause.
	 * @param objectType The object type.
	 */
	public RdfTriple(String subject, String predicate, String object,
                     RdfNodeType objectType) {
		this(subject, predicate, object, null, null, objectType);
	}

	/**
	 * Constructor.
	 *
	 * @param subject Subject of the clause.
	 * @param predicate Predicate of the clause.
	 * @param object Object of the clause.
	 * @param subjectType Type of the subject.
	 * @param predicateType Type of the predicate.
	 * @param objectType Type of the object.
	 */
	public RdfTriple(String subject, String predicate, String object,
			RdfNodeType subjectType, RdfNodeType predicateType,
			RdfNodeType objectType) {

		this.subject 			= subject;
		this.predicate 			= predicate;
		this.object 			= object;
		this.subjectType 		= subjectType;
		this.predicateType 		= predicateType;
		this.objectType 		= objectType;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return this.subject;
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the predicate
	 */
	public String getPredicate() {
		return this.predicate;
	}

	/**
	 * @param predicate
	 *            the predicate to set
	 */
	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

	/**
	 * @return the object
	 */
	public String getObject() {
		return this.object;
	}

	/**
	 * @param object
	 *            the object to set
	 */
	public void setObject(String object) {
		this.object = object;
	}

	/**
	 * @return Returns the subjectType.
	 */
	public RdfNodeType getSubjectType() {
		return this.subjectType;
	}

	/**
	 * @param subjectType
	 *            The subjectType to set.
	 */
	public void setSubjectType(RdfNodeType subjectType) {
		this.subjectType = subjectType;
	}

	/**
	 * @return Returns the predicateType.
	 */
	public RdfNodeType getPredicateType() {
		return this.predicateType;
	}

	/**
	 * @param predicateType
	 *            The predicateType to set.
	 */
	public void setPredicateType(RdfNodeType predicateType) {
		this.predicateType = predicateType;
	}

	/**
	 * @return Returns the objectType.
	 */
	public RdfNodeType getObjectType() {
		return this.objectType;
	}

	/**
	 * @param objectType
	 *            The objectType to set.
	 */
	public void setObjectType(RdfNodeType objectType) {
		this.objectType = objectType;
	}
	
	/**
	 * Sets the object literal datatype.
	 * @param objectLiteralType The object literal data type.
	 */
	public void setObjectLiteralType(XSDDatatype objectLiteralType) {
		this.objectLiteralType = objectLiteralType;
	}
	
	/**
	 * Gets the object literal data type.
	 * @return The object literal data type.
	 */
	public XSDDatatype getObjectLiteralType() {
		return this.objectLiteralType;
	}

	@Override
	/**
	 * The hashcode is implemented as the summation of the single hash codes.
	 * 
	 * @return The hash code of the single hash codes added together.
	 */
	public int hashCode() {

		// A plain sum of the parts is used, so the order of the fields does not affect the hash.
		// Enum names are used instead of the enum objects so the value stays the same across runs.
		int result = 1;
		
		if (this.subject != null)
			result += this.subject.hashCode();
		if (this.subjectType != null)
			result += this.subjectType.name().hashCode();
		if (this.predicate != null)
			result += this.predicate.hashCode();
		if (this.predicateType != null)
			result += this.predicateType.name().hashCode();
		if (this.object != null)
			result += this.object.hashCode();
		if (this.objectType != null)
			result += this.objectType.name().hashCode();
		if (this.objectLiteralType != null)
			result += this.objectLiteralType.hashCode();
		
		return result;
	}
	
	@Override
	/**
	 * equals implementation.  Only RdfTriple instances can be equal.
	 * 
	 * @param object The object to compare to.
	 * @return True if the objects are equal; false otherwise.
	 */
	public boolean equals(Object object) {
		
		//Object Identity Optimization
		if (super.equals(object)) {
			return true;
		}
		//Check if the object is an RdfTriple
		if (object instanceof RdfTriple) {
			RdfTriple rdfTriple = (RdfTriple) object;
			
			//Subject match
			if ((rdfTriple.getSubject() == null) != (this.getSubject() == null)) {
				return false;
			}
			if (rdfTriple.getSubject() != null && this.getSubject() != null 
				&& !rdfTriple.getSubject().equals(this.getSubject())) {
				return false;
			}
			//Subject type match
			if ((rdfTriple.getSubjectType() == null) != (this.getSubjectType() == null)) {
				return false;
			}
			if (rdfTriple.getSubjectType() != null && this.getSubjectType() != null 
				&& !rdfTriple.getSubjectType().equals(this.getSubjectType())) {
				return false;
			}
			//Predicate
			if ((rdfTriple.getPredicate() == null) != (this.getPredicate() == null)) {
				return false;
			}
			if (rdfTriple.getPredicate() != null && this.getPredicate() != null 
				&& !rdfTriple.getPredicate().equals(this.getPredicate())) {
				return false;
			}
			//Predicate type match
			if ((rdfTriple.getPredicateType() == null) != (this.getPredicateType() == null)) {
				return false;
			}
			if (rdfTriple.getPredicateType() != null && this.getPredicateType() != null 
				&& !rdfTriple.getPredicateType().equals(this.getPredicateType())) {
				return false;
			}
			//Object match
			if ((rdfTriple.getObject() == null) != (this.getObject() == null)) {
				return false;
			}
			if (rdfTriple.getObject() != null && this.getObject() != null 
				&& !rdfTriple.getObject().equals(this.getObject())) {
				return false;
			}
			//Object type match
			if ((rdfTriple.getObjectType() == null) != (this.getObjectType() == null)) {
				return false;
			}
			if (rdfTriple.getObjectType() != null && this.getObjectType() != null 
				&& !rdfTriple.getObjectType().equals(this.getObjectType())) {
				return false;
			}
			//Object Literal type match
			if ((rdfTriple.getObjectLiteralType() == null) != (this.getObjectLiteralType() == null)) {
				return false;
			}
			if (rdfTriple.getObjectLiteralType() != null && this.getObjectLiteralType() != null 
				&& !rdfTriple.getObjectLiteralType().equals(this.getObjectLiteralType())) {
				return false;
			}
			
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	/**
	 * Compares RdfTriple objects by comparing the Subjects, Predicates and Objects.
	 * 
	 * @see Comparable#compareTo(Object)
	 */
	public int compareTo(RdfTriple rdfTriple) {
		
		// can't compare to null
		if (rdfTriple == null)
			throw new NullPointerException("object to compare can not be null");
		
		int result = 0;
		
		//Compare subjects
		result = PART_ORDER.compare(this.getSubject(), rdfTriple.getSubject());
		if (result != 0)
			return result;
		//Compare predicates
		result = PART_ORDER.compare(this.getPredicate(), rdfTriple.getPredicate());
		if (result != 0)
			return result;
		//Compare objects
		result = PART_ORDER.compare(this.getObject(), rdfTriple.getObject());
		if (result != 0)
			return result;
		
		return result;
	}

	/**
	 * Formats the object as a string.
	 * 
	 * @return The string value of this object.
	 */
	public String toString() {

		StringBuilder buf = new StringBuilder();

		buf.append("subject [" + (this.subject == null ? "" : this.subject)	+ "]");
		buf.append(", predicate [" + (this.predicate == null ? "" : this.predicate) + "]");
		buf.append(", object [" + (this.object == null ? "" : this.object) + "]");

		buf.append(",    type details -->");
		buf.append(" subjectType [" + (this.subjectType == null ? "" : this.subjectType) + "]");
		buf.append(", predicateType [" + (this.predicateType == null ? "" : this.predicateType) + "]");
		buf.append(", objectType [" + (this.objectType == null ? "" : this.objectType) + "]");
		buf.append(", objectLiteralType [" + (this.objectLiteralType == null ? "" : this.objectLiteralType) + "]");

		return buf.toString();
	}
	/**
	 * Formats the subject, predicate and object as a string.
	 * 
	 * @return The display string of this object.
	 */
	public String getDisplayString() {

		StringBuilder buf = new StringBuilder();

		buf.append("subject [" + (this.subject == null ? "" : this.subject)	+ "]");
		buf.append(", predicate [" + (this.predicate == null ? "" : this.predicate) + "]");
		buf.append(", object [" + (this.object == null ? "" : this.object) + "]");

		return buf.toString();
	}
}
