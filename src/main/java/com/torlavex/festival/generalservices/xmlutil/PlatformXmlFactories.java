package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Note: the javax.xml.*.newInstance functions return whichever factory, builder or
 * parser implementation is found on the classpath.
 */

public class PlatformXmlFactories {
	
	/**
	 * Shared factory configured once in the static block; only newTransformer() draws from it, so
	 * indent-number applies to those transformers alone.
	 */
	private static TransformerFactory transformerFactory;

	private static Logger logger = LogManager.getLogger(PlatformXmlFactories.class);

	static {
		transformerFactory = TransformerFactory.newInstance();
		// Must run after the assignment above; the logger field below is not yet initialized at
		// this point, so the init path logs through LogSystem instead.
		initTransformerFactory(transformerFactory);
	}
	
	private static void initTransformerFactory(TransformerFactory factory) {
		// could be using JAXP with a different implementation that does not support this attribute
		try {
			factory.setAttribute("indent-number", 4);
		} catch (RuntimeException e) {
			LogSystem.debug(PlatformXmlFactories.class, "Platform does not support: {0}", "indent-number");
		}
	}
	
	/**
	 * Returns a fresh, unconfigured factory; it does not carry the indent-number attribute set on
	 * the shared one.
	 */
	public static TransformerFactory newTransformerFactory() {
		return TransformerFactory.newInstance();
	}
	
	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		// Rejecting any DOCTYPE also blocks external entities and entity expansion for every
		// builder made from this factory.
		final String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
		try {
			// If setFeature throws, setXIncludeAware is skipped too, and the factory is still
			// returned with namespace awareness on.
			documentFactory.setFeature(FEATURE, true);
			documentFactory.setXIncludeAware(false);
		} catch (ParserConfigurationException e) {
			logger.info("ParserConfigurationException was thrown. The feature '" 
					+ FEATURE 
					+ "' is not supported by your XML processor.");
		}
		documentFactory.setNamespaceAware(true);
		return documentFactory;
	}
	
	/**
	 * Each call returns a new factory with DTD and external entity support switched off.
	 */
	public static XMLInputFactory newXmlInputFactory() {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// no DTDs or external entities are resolved
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		return inputFactory;
	}
	
	public static XMLOutputFactory newXmlOutputFactory() {
		XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
		// Woodstox refuses a second top-level element unless its structure check is off; callers
		// also write fragments of sibling elements (DocumentNodeController.createAndInitialiseObject)
		final String VALIDATE_STRUCTURE = "com.ctc.wstx.outputValidateStructure";
		if (outputFactory.isPropertySupported(VALIDATE_STRUCTURE)) {
			outputFactory.setProperty(VALIDATE_STRUCTURE, Boolean.FALSE);
		}
		return outputFactory;
	}
	
	// ---- convenience method shortcuts ----
	
	/**
	 * @return A newly created Transformer with default settings.
	 */
	public static Transformer newTransformer() {
		// Uses the shared static factory, so the transformer gets indent-number 4 when the
		// platform accepted it.
		return newTransformer(transformerFactory);
	}
	
	/**
	 * Instantiates a Transformer from the given factory.
	 * @throws InternalException if there is a problem with the given {@code TransformerFactory}, which 
	 * can include the inability to fully process the {@code transformerFactory}
	 * configuration.
	 */
	public static Transformer newTransformer(TransformerFactory factory) {
		try {
			return factory.newTransformer();
		} catch (TransformerConfigurationException e) {
			// A factory that cannot build a default transformer is treated as a broken invariant,
			// not a recoverable input error.
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, e);
		}
	}
	
	public static Transformer newStandardStringOuputTransformer() {
		Transformer transformer = newTransformer();
		try {
			// Output properties a platform rejects are only logged; the transformer is returned
			// with whatever settings took effect.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
		} catch (RuntimeException e) {
			LogSystem.debug(PlatformXmlFactories.class, "Platform error: {0}", e.getMessage());
		}
		return transformer;
	}

}
