/*
 * Exception for XML handling errors: unbalanced or closed elements, null tags, missing attributes
 * or elements, unexpected element or object types, closed readers and wrapped IOExceptions. Each
 * is named by a Reason whose template UncheckedException fills in with the context values.
 */
package com.torlavex.festival.generalservices.exception;

import java.io.IOException;

public class XmlException extends UncheckedException {
	private static final long serialVersionUID = -9056478867178714376L;

	public enum Reason implements UncheckedException.ReasonInt {
		CLOSE_UNOPENED_ELEMENT("attempt to close an element when none is open")
		, NULL_ELEMENT("attempt to open an element with empty or null tag")
		, NULL_ATTRIBUTE("attempt to open an attribute with empty or null tag")
		, CLOSED_ELEMENT("attempt to perform an operation on a closed element")
		, XML_ATTRIBUTE_NOT_FOUND("expected XML attribute %1s is not available in current element")
		, XML_ELEMENT_NOT_FOUND("expected XML element <%1s> is not available")
		, UNEXPECTED_XML_ELEMENT("unexpected XML element. Expected <%1s>. Found <%2s>")
		, UNEXPECTED_XML_ELEMENT_TYPE("unexpected XML element type. Expected <%1s>. Found <%2s>")
		, UNEXPECTED_XML_OBJECT_TYPE("unexpected XML object type.")
		, XML_READER_CLOSED("attempt to access a closed xml reader.")
		, IO_EXCEPTION("IOException : %1s");
		private final String message;
		private Reason(String pMessage) {
			message = pMessage;
		}

		public String getMessage() {
			return message;
		}

	}

	/**
	 * The IOException is both the cause and the single context value for IO_EXCEPTION's %1s, so
	 * its text goes into the template and is also appended after "Caused by:".
	 */
	public XmlException(IOException ioe) {
		super(Reason.IO_EXCEPTION, ioe, ioe.toString());
	}

	public XmlException(Reason reason, Object... context) {
		this(reason, (Throwable)null, context);
	}

	public XmlException(Reason reason, Throwable throwable, Object... context) {
		super(reason, throwable, context);
	}
	/**
	 * @return the reason
	 */
	public Reason getReason() {
		// Every constructor passes an XmlException.Reason, so this cast holds.
		return (Reason)reason;
	}

}
