/*
 * Turns the links of a top-level RDF resource into XML edit elements written to a StAX writer, and
 * fills RDF models with link triples. extractLinks reads a new and an old model and sorts the
 * resource's URI-valued properties into internal links, whose predicates come from the database
 * predicate mapping, and external links, which are wrapped in LinkStatement so the reified
 * dcterms:title counts toward equality. createLinkEdits takes set differences of the two results,
 * filters them by the requested Properties, and writes DeleteLink, DeleteCalmLink and
 * CreateExternalLink elements. createCALMLinkEdits does a simpler diff for each known link
 * predicate. setRmCalmLinks, setOslcLinks and setAcpUri go the other way and add link properties
 * to a resource; setOslcLinks stores each link name as a reified title that the add path later
 * reads back.
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.query.Properties;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Acp;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.PredicateMapping;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.vo.view.OslcLink;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.util.StringUtils;

/**
 * The class has no fields of its own, so each call works only on the models, writer and Properties
 * passed to it.
 */
public abstract class AbstractOslcRdfResourceGeneratorOptimised {


	/**
	 * Extracts all links from a model. There can be multiple links from the top level resource. The
	 * non internal ones are put into the external links set, the internal ones into the internal
	 * links set. The links can contain new and old links.
	 */
	private void extractLinks(Model model, Resource topLevelResource, Set<Statement> internalLinks,
			Set<LinkStatement> externalLinks) throws XMLStreamException {
		// A missing model gives empty sets, so in createLinkEdits a null old model makes every new
		// external link an addition.
		if (model == null) {
			return;
		}
		// find the highest level element
		StmtIterator topLevelStmtIter = model.listStatements(null, RDF.type, topLevelResource);
		// Only the first subject typed as topLevelResource is examined; any other subject of that
		// type is ignored.
		if (topLevelStmtIter.hasNext()) {
			// The predicate set is built once per call, and only when a top-level subject was
			// found.
			Set<String> internalLinksPredicateUris = getInternalLinksPredicateUris();
			Statement topLevelStmt = topLevelStmtIter.nextStatement();
			// find all links
			StmtIterator subStmtIter = topLevelStmt.getSubject().listProperties();
			while (subStmtIter.hasNext()) {
				Statement subStmt = subStmtIter.nextStatement();
				// The rdf:type triple is itself a property of the subject and has a URI object, so
				// it would otherwise be taken as a link.
				if (topLevelStmt.equals(subStmt)) {
					continue;
				}
				// Literal and blank-node objects are attribute values, not links, so they are
				// skipped.
				if (!subStmt.getObject().isURIResource()) {
					continue;
				}
				String nameSpace = subStmt.getPredicate().getNameSpace();
				String localName = subStmt.getPredicate().getLocalName();
				// check if its internal
				if (internalLinksPredicateUris.contains(subStmt.getPredicate().toString())) {
					internalLinks.add(subStmt);
				} else {
					// Since && binds tighter than ||, each namespace and local-name pair is tested
					// on its own. The namespace is matched with contains, not equals. These
					// structural and metadata predicates are left out of the external set.
					if ((nameSpace.contains(OslcCore.getURI())
							&& (localName.equals("instanceShape") || localName
									.equals("serviceProvider")))
							|| nameSpace.contains(OslcV2Rm.getURI()) && localName.equals("uses")
							|| nameSpace.contains(OslcV2Rm.getURI()) && localName.equals("acp")
							|| nameSpace.contains(DCTerms.getURI()) && localName.equals("creator")
							|| nameSpace.contains(DCTerms.getURI())
							&& localName.equals("contributor")) {
						continue;
					}
					externalLinks.add(new LinkStatement(subStmt));
				}
			}
		}
	}

	/**
	 * Returns the title of the statement's first reification when that title is a literal with
	 * non-blank text, and null otherwise. It is static so LinkStatement can call it, and its trace
	 * output goes under the AbstractOslcRdfResourceGenerator logger category.
	 */
	private static String getLinkLabel(Statement stmt) {
		String name = null;
		RSIterator rsIter = stmt.listReifiedStatements();
		// Only the first reification is read, so a second titled reification of the same triple
		// has no effect.
		if (rsIter.hasNext()) {
			ReifiedStatement reStmt = rsIter.next();
			if (reStmt != null && reStmt.hasProperty(DCTerms.title)) {
				RDFNode rdfNode = reStmt.getProperty(DCTerms.title).getObject();
				if (rdfNode.isLiteral()) {
					Literal literal = rdfNode.asLiteral();
					// getValue().toString() gives the literal's value, so a typed literal loses
					// its datatype here.
					String titleVal = literal.getValue().toString();
					if (StringUtils.hasText(titleVal)) {
						if (LogSystem.isTraceEnabled(AbstractOslcRdfResourceGenerator.class)) {
							LogSystem
									.trace(
											AbstractOslcRdfResourceGenerator.class,
											"Extracting title <{0}> when creating link <{1}> in resource <{2}>",
											new Object[] { titleVal, stmt.getObject(),
													stmt.getSubject() });
						}
						name = titleVal;
					}
				}
			}
		}
		return name;
	}



	/**
	 * Set identity for external links: two links with the same triple but different reified titles
	 * are distinct. A retitled link therefore ends up in both differences in createLinkEdits and
	 * is emitted as a delete plus an add.
	 */
	private  class LinkStatement {
		private final Statement stmt;

		LinkStatement(Statement statement) {
			stmt = statement;
		}

		public boolean equals(Object other){
			if (!(other instanceof LinkStatement))
				return false;
			if (other == this)
				return true;
			LinkStatement ls = (LinkStatement) other;
			if (!stmt.equals(ls.stmt))
				return false;
			
			// A reified and an unreified copy of the same triple count as different links.
			if (stmt.isReified() != ls.stmt.isReified())
				return false;
			if (stmt.isReified()) {
				String thisTitle = AbstractOslcRdfResourceGeneratorOptimised.getLinkLabel(stmt);
				String otherTitle = AbstractOslcRdfResourceGeneratorOptimised.getLinkLabel(ls.stmt);
				// Either title may be null when the reified statement carries no title
				if (thisTitle == null ? otherTitle != null : !thisTitle.equals(otherTitle)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Kept consistent with equals, since equal links share both the triple and the title. For
		 * a reified link titled T the hash is 31 * stmt.hashCode() + T.hashCode(). A null title
		 * adds 0.
		 */
		public int hashCode(){
			int h = stmt.hashCode();
			if (stmt.isReified()) {
				String thisTitle = AbstractOslcRdfResourceGeneratorOptimised.getLinkLabel(stmt);
				h = 31 * h + (null == thisTitle ? 0 : thisTitle.hashCode());
			}
			return h;
		}
		
		/**
		 * Used by the Properties filters in createLinkEdits.
		 */
		public Property getPredicate(){
			return stmt.getPredicate();
		}
	}
	
	/**
	 * Nothing is written when newModel is null. Old internal links that are missing from the new
	 * model are deleted, but new internal links are never added here.
	 */
	protected void createLinkEdits(Model newModel, Model oldModel, XMLStreamWriter xmlWriter,
			Guid moduleGuid, Resource topLevelResource, Properties properties) throws XMLStreamException {
		if (null == newModel) {
			return;
		}
		// extract the Links.
		Set<Statement> newInternalLinks = new HashSet<Statement>();
		Set<LinkStatement> newExternalLinks = new HashSet<LinkStatement>();
		Set<Statement> oldInternalLinks = new HashSet<Statement>();
		Set<LinkStatement> oldExternalLinks = new HashSet<LinkStatement>();

		extractLinks(newModel, topLevelResource, newInternalLinks, newExternalLinks);
		extractLinks(oldModel, topLevelResource, oldInternalLinks, oldExternalLinks);

		if (LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(),
					"Create link edits has extracted <{0}> old internal links.",
					new Object[] { oldInternalLinks.size() });
			LogSystem.trace(getClass(),
					"Create link edits has extracted <{0}> new internal links.",
					new Object[] { newInternalLinks.size() });
			LogSystem.trace(getClass(),
					"Create link edits has extracted <{0}> old external links.",
					new Object[] { oldExternalLinks.size() });
			LogSystem.trace(getClass(),
					"Create link edits has extracted <{0}> new external links.",
					new Object[] { newExternalLinks.size() });
		}

		// This works on a copy because newExternalLinks must stay whole for the old-minus-new
		// difference below.
		Set<LinkStatement> newExternalLinksToAdd = new HashSet<LinkStatement>(
				newExternalLinks);
		newExternalLinksToAdd.removeAll(oldExternalLinks);

		// drop links whose predicate is filtered out by the requested properties
		if (null!=properties && properties.getProperties().size() > 0){
			Set<LinkStatement> tmpExternalLinks = new HashSet<LinkStatement>();
			tmpExternalLinks.addAll(newExternalLinksToAdd);
			for(LinkStatement link : tmpExternalLinks){
				if (!properties.exportProperty(link.getPredicate())){
					newExternalLinksToAdd.remove(link);
				}
			}
		}
		// This difference runs after the additions were computed, because the removal above used
		// the unmodified old set.
		oldExternalLinks.removeAll(newExternalLinks);

		// drop links whose predicate is filtered out by the requested properties
		if (null!=properties && properties.getProperties().size() > 0){
			Set<LinkStatement> tmpExternalLinks = new HashSet<LinkStatement>();
			tmpExternalLinks.addAll(oldExternalLinks);
			for(LinkStatement link : tmpExternalLinks){
				if (!properties.exportProperty(link.getPredicate())){
					oldExternalLinks.remove(link);
				}
			}
		}

		// Statement equality here ignores titles, so a retitled internal link is neither deleted
		// nor recreated.
		oldInternalLinks.removeAll(newInternalLinks);
		// drop links whose predicate is filtered out by the requested properties
		if (null!=properties && properties.getProperties().size() > 0){
			Set<Statement> tmpInternalLinks = new HashSet<Statement>();
			tmpInternalLinks.addAll(oldInternalLinks);
			for(Statement link : tmpInternalLinks){
				if (!properties.exportProperty(link.getPredicate())){
					oldInternalLinks.remove(link);
				}
			}
		}

		if (LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(),
					"Create link edits is deleting <{0}> new internal links.",
					new Object[] { oldInternalLinks.size() });
			LogSystem.trace(getClass(),
					"Create link edits is deleting <{0}> old external links.",
					new Object[] { oldExternalLinks.size() });
			LogSystem.trace(getClass(),
					"Create link edits is creating <{0}> new external links.",
					new Object[] { newExternalLinksToAdd.size() });
		}

		// Output order is internal deletions, then external deletions, then external additions.
		for (Statement stmt : oldInternalLinks) {
			createDeleteLink(stmt, xmlWriter, moduleGuid);
		}

		for (LinkStatement stmt : oldExternalLinks) {
			createDeleteCalmLink(stmt.stmt, xmlWriter, moduleGuid);
		}

		for (LinkStatement stmt : newExternalLinksToAdd) {
			// newModel is passed so the added link can take its reified title from the new data.
			createAddCalmLink(newModel, stmt.stmt, xmlWriter, moduleGuid);
		}

	}

	/**
	 * Reads the singleton database configuration on each call. The result is the union of every
	 * link-module predicate value and the default link predicate, and it tolerates either being
	 * null.
	 */
	private Set<String> getInternalLinksPredicateUris() {
		DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		PredicateMapping predicateMapping = databaseConfiguration.getPredicateMapping();
		Map<Guid, String> linkModulePredicateMappings = predicateMapping
				.getLinkModulePredicateMappings();
		/*
		 * Internal link URIs are comprised of the default link predicate and
		 * all link module predicates.
		 */
		Set<String> internalLinkModulePredicateUris = new HashSet<String>();
		if (linkModulePredicateMappings != null) {
			internalLinkModulePredicateUris.addAll(linkModulePredicateMappings.values());
		}
		String defaultLinkTypePredicateMapping = predicateMapping.getDefaultLinkPredicateMapping();
		if (defaultLinkTypePredicateMapping != null) {
			internalLinkModulePredicateUris.add(defaultLinkTypePredicateMapping);
		}
		return internalLinkModulePredicateUris;
	}

	
	/**
	 * Only the keys of knownLinkTypes are used. When the old model is null nothing is written, not
	 * even additions. Triples are compared exactly, so titles take no part in the diff.
	 */
	protected void createCALMLinkEdits(Model newLinksAndEdits, Model oldLinksAndEdited,
			XMLStreamWriter xmlWriter, Guid moduleGuid, Map<String, String> knownLinkTypes) throws XMLStreamException {
		Statement stmt = null;
		StmtIterator iter = null;

		if (null == newLinksAndEdits) {
			return;
		}
		if (null != oldLinksAndEdited) {
			for (String linkURI : knownLinkTypes.keySet()) {
				Property linkURIProperty = newLinksAndEdits.createProperty(linkURI);
				// An empty key is skipped, so it can never act as a predicate here.
				if (0 != linkURI.length()) {
					iter = oldLinksAndEdited.listStatements(null, linkURIProperty, (RDFNode) null);
					while (iter.hasNext()) {
						stmt = iter.nextStatement();
						// Model.contains compares the full subject, predicate and object triple.
						if (!newLinksAndEdits.contains(stmt)) {
							createDeleteCalmLink(stmt, xmlWriter, moduleGuid);
						}
					}
					iter = newLinksAndEdits.listStatements(null, linkURIProperty, (RDFNode) null);

					while (iter.hasNext()) {
						stmt = iter.nextStatement();
						if (null != oldLinksAndEdited && oldLinksAndEdited.contains(stmt)) {
							continue;
						}
						createAddCalmLink(newLinksAndEdits, stmt, xmlWriter, moduleGuid);
					}
				}
			}
		}
	}

	/**
	 * The name falls back to the object's string form. For example, an untitled link gets name and
	 * description equal to its linkPath, while a link titled "Spec" gets "Spec" for both.
	 */
	private void createAddCalmLink(Model model, Statement stmt, XMLStreamWriter xmlWriter,
			Guid moduleGuid) throws XMLStreamException {
		String path = stmt.getObject().toString();
		String type = stmt.getPredicate().getURI();
		// Default 'name' to the path.
		String name = path;

		// if theres a label present for the edge...then
		RSIterator rsIter = model.listReifiedStatements(stmt);
		if (rsIter.hasNext()) {
			ReifiedStatement reStmt = rsIter.next();
			if (reStmt != null && reStmt.hasProperty(DCTerms.title)) {
				RDFNode rdfNode = reStmt.getProperty(DCTerms.title).getObject();
				if (rdfNode.isLiteral()) {
					Literal literal = rdfNode.asLiteral();
					String titleVal = literal.getValue().toString();
					if (StringUtils.hasText(titleVal)) {
						if (LogSystem.isTraceEnabled(getClass())) {
							LogSystem
									.trace(
											getClass(),
											"Extracting title <{0}> when creating link <{1}> in resource <{2}>",
											new Object[] { titleVal, stmt.getObject(),
													stmt.getSubject() });
						}
						name = titleVal;
					}
				}
			}
		}
		
		xmlWriter.writeStartElement("CreateExternalLink");
		xmlWriter.writeAttribute("linkPath", path);
		xmlWriter.writeAttribute("type", type);
		xmlWriter.writeAttribute("description", name);
		xmlWriter.writeAttribute("name", name);
		// direction is always written empty and isURL always true, matching the two delete forms
		// of the element.
		xmlWriter.writeAttribute("direction", "");
		xmlWriter.writeAttribute("isURL", "true");
		xmlWriter.writeEndElement();
	}

	/**
	 * getResource needs a resource object; statements from extractLinks meet this because non-URI
	 * objects were skipped.
	 */
	private void createDeleteCalmLink(Statement stmt, XMLStreamWriter xmlWriter, Guid moduleGuid)
			throws XMLStreamException {
		String path = stmt.getResource().getURI();
		String type = stmt.getPredicate().getURI();
		xmlWriter.writeStartElement("DeleteCalmLink");
		xmlWriter.writeAttribute("linkPath", path);
		xmlWriter.writeAttribute("type", type);
		xmlWriter.writeAttribute("name", "");
		xmlWriter.writeAttribute("description", "");
		xmlWriter.writeAttribute("direction", "");
		xmlWriter.writeAttribute("isURL", "true");
		xmlWriter.writeEndElement();
	}

	/**
	 * Internal link deletions carry only path and type, with no name, description or direction.
	 */
	private void createDeleteLink(Statement stmt, XMLStreamWriter xmlWriter, Guid moduleGuid)
			throws XMLStreamException {
		String path = stmt.getResource().getURI();
		String type = stmt.getPredicate().getURI();
		xmlWriter.writeStartElement("DeleteLink");
		xmlWriter.writeAttribute("linkPath", path);
		xmlWriter.writeAttribute("type", type);
		xmlWriter.writeEndElement();
	}

	
	/**
	 * Adds the RM CALM link types to the resource.
	 * @param resource
	 * @param model
	 * @param calmLinkTypeGroups a Map containing a List of linked URIs for each linkTypeURI.
	 */
	protected void setRmCalmLinks(Model model, Resource resource,
			Map<String, List<String>> calmLinkTypeGroups) {
		// Each URI becomes a plain triple without reification, so these links carry no title.
		for (Map.Entry<String, List<String>> value : calmLinkTypeGroups.entrySet()) {
			String calmLinkType = value.getKey();
			List<String> calmLinks = calmLinkTypeGroups.get(calmLinkType);
			for (String uri : calmLinks) {
				resource.addProperty(model.createProperty(calmLinkType), model.createResource(uri));
			}
		}
	}


	
	/**
	 * Adds the OSLC CALM link types to the resource.
	 * @param model
	 * @param resource
	 * @param linkTypeGroups a collection of groups of links by link type.
	 * @param linkPredicateUris a set of URIs for the link types of the links that should be output.
	 */
	protected void setOslcLinks(Model model, Resource resource,
			Collection<OslcLinkTypeGroup> linkTypeGroups, Set<String> linkPredicateUris, Properties properties, boolean isQuery) {
		// A null group collection adds nothing and skips the trace output.
		if (null == linkTypeGroups) {
			return;
		}
		if (linkPredicateUris != null && LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(), "Using link predicate uri list <{0}>",
					new Object[] { linkPredicateUris.toString() });
		}

		for (OslcLinkTypeGroup oslcLinkTypeGroup : linkTypeGroups) {
			String linkTypeUri = oslcLinkTypeGroup.getLinkType();
			String namespaceUri = oslcLinkTypeGroup.getNamespaceUri();
			String namespacePrefix = oslcLinkTypeGroup.getNamespacePrefix();
			// A group is emitted when there are no Properties and this is not a query, or when
			// Properties exports its link type for this query mode; null Properties during a query
			// emits nothing.
			if ((null == properties && !isQuery)
					|| (null != properties && properties.exportProperty(linkTypeUri, isQuery))) {
				// A null linkPredicateUris applies no restriction; otherwise only the listed link
				// types pass.
				if (linkPredicateUris != null && !linkPredicateUris.contains(linkTypeUri)) {
					if (LogSystem.isTraceEnabled(getClass())) {
						LogSystem.trace(getClass(), "Skipping link predicate uri <{0}>",
								new Object[] { linkTypeUri });
					}
					continue;
				}

				// The prefix is registered only when both prefix and namespace are non-empty,
				// which keeps serialised output free of empty prefix bindings.
				if (namespaceUri != null && namespaceUri.length() > 0 && namespacePrefix != null
						&& namespacePrefix.length() > 0) {
					model.setNsPrefix(namespacePrefix, namespaceUri);
				}
				Collection<OslcLink> oslcLinks = oslcLinkTypeGroup.getLinks();
				if (oslcLinks != null) {
					for (OslcLink link : oslcLinks) {
						// Links whose URI fails the check are silently dropped.
						if (UriUtils.isValidUri(link.getUri())) {
							Statement stmt = model
									.createStatement(resource, model.createProperty(linkTypeUri),
											model.createResource(link.getUri()));
							// The link name is stored as dcterms:title on the reification, which
							// getLinkLabel and createAddCalmLink later read back.
							ReifiedStatement reBackLinkStatement = stmt.createReifiedStatement();
							reBackLinkStatement.addProperty(DCTerms.title, link.getName());
							model.add(stmt);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * True when there are no Properties and this is not a query; or when the property list is
	 * empty and outputAll allows this mode; or when the property is exported. For example, null
	 * Properties in a query gives false.
	 */
	protected boolean outputProperty(Properties properties, boolean isQuery, Property property) {
        return ((null == properties) && (!isQuery))
                || ((null != properties) && (((properties.getProperties().isEmpty()) && properties.outputAll(isQuery)) || (properties
                        .exportProperty(property))));
    }
	
	
	/**
	 * A null acpUri adds nothing, whatever Properties say.
	 */
	protected void setAcpUri(Model model, Resource resource, String acpUri, Properties properties, boolean isQuery) {
		if (acpUri == null) {
			return;
		}
        if (outputProperty(properties, isQuery, Acp.accessControl)) {
			resource
			.addProperty(Acp.accessControl, model.createResource(acpUri));
        }
	}

}
