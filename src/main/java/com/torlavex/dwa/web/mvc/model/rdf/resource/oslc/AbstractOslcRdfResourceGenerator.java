/*
 * Turns link triples on an OSLC resource into XML edit elements and fills Jena models with link,
 * RM link and access-control triples. createLinkEdits extracts the links of the first resource
 * typed as topLevelResource from a new and an old model. It sorts them into internal links, whose
 * predicates come from the global predicate mapping, and external links, which are compared with
 * their reified dcterms:title label. It then writes DeleteLink, DeleteCalmLink and
 * CreateExternalLink elements for the differences. createCALMLinkEdits diffs plain statements per
 * known link predicate instead. setOslcLinks writes each link's title as a reified statement,
 * which is the label getLinkLabel later reads back.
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

public abstract class AbstractOslcRdfResourceGenerator
{
  /**
   * Makes two external links equal only when their triples match and, if reified, their first
   * title labels match, so a link whose title changed counts as one deletion plus one addition.
   */
  private class LinkStatement
  {
    private final Statement stmt;
    
    LinkStatement(final Statement statement)    
    {
      stmt = statement;
    }
    
    @Override
    public boolean equals(Object other)    
    {
      // A null argument fails this check, so equals returns false for null before any field is
      // read.
      if (!(other instanceof LinkStatement))
      {
        return false;
      }
      
      if (other == this)
      {
        return true;
      }
      
      LinkStatement ls = (LinkStatement) other;
      
      if (!stmt.equals(ls.stmt))
      {
        return false;
      }  
      
      // isReified is asked of each statement's own model, so the same triple can differ here when
      // it is reified in only one of the two models.
      if (stmt.isReified() != ls.stmt.isReified())
      {
        return false;
      }
      
      if (stmt.isReified())
      {
        String thisTitle = getLinkLabel(stmt);
        String otherTitle = getLinkLabel(ls.stmt);
        
        // Null-safe comparison: two missing labels count as equal, while a missing label and a
        // present one do not.
        if (thisTitle == null ? otherTitle != null : !thisTitle.equals(otherTitle))
        {
          return false;
        }
      }

      return true;
    }

    @Override
    public int hashCode()    
    {
      // Mixes in the label with the usual factor of 31 only for reified statements, which keeps
      // equal objects on equal hashes because equals also demands the same reified state and
      // label.
      int h = stmt.hashCode();
      
      if (stmt.isReified())
      {
        String thisTitle = getLinkLabel(stmt);
        h = 31 * h + (null == thisTitle ? 0 : thisTitle.hashCode());
      }
        
      return h;
    }  
  }
  
  /**
   * Populates the internal and external internalLinks and externalLinks 
   * sets with Link statements from given model.
   * 
   */
  private void extractLinks(Model model, Resource topLevelResource,
                            Set<Statement> internalLinks, 
                            Set<LinkStatement> externalLinks) throws XMLStreamException
  {
    // A null model, such as a missing old model, leaves both sets empty, so every new external
    // link is later treated as an addition.
    if (null == model)
    {
      return;
    }
    
    // Extract links from the model...
    //
    StmtIterator topLevelStmtIter = model.listStatements(null, RDF.type, topLevelResource);

    // Only the first subject typed as topLevelResource is examined; any further typed subjects are
    // ignored.
    if (topLevelStmtIter.hasNext())
    {
      // Read from the global database configuration on each call, so configuration changes take
      // effect on the next extraction.
      Set<String> internalLinksPredicateUris = getInternalLinksPredicateUris();
      Statement topLevelStmt = topLevelStmtIter.nextStatement();
      StmtIterator subStmtIter = topLevelStmt.getSubject().listProperties();
      
      while (subStmtIter.hasNext())
      {
        Statement subStmt = subStmtIter.nextStatement();
        
        // Skips the rdf:type triple that located the subject; its object is a URI, so without this
        // check it would be sorted as an external link.
        if (topLevelStmt.equals(subStmt))
        {
          continue;
        }
        
        // Blank nodes and literals are dropped; only objects with a URI can become links.
        if (!subStmt.getObject().isURIResource())
        {
          // Only extract resources, literal statements are not 
          // of interest here.
          continue;
        }
          
        String nameSpace = subStmt.getPredicate().getNameSpace();
        String localName = subStmt.getPredicate().getLocalName();                

        // Order matters: a configured internal predicate wins first, then the listed OSLC core and
        // RM predicates are dropped, and everything else is external. The namespace test uses
        // contains, so any namespace that includes the vocabulary URI matches.
        if (internalLinksPredicateUris.contains(subStmt.getPredicate().toString()) )
        {
          internalLinks.add(subStmt);
        }
        else if ((nameSpace.contains(OslcCore.getURI()) && (localName.equals("instanceShape") || localName.equals("serviceProvider"))) || (nameSpace.contains(OslcV2Rm.getURI())  && localName.equals("uses")) )
        {
          // Ignore certain OSLC and OSLC RM predicates...
          continue;
        }
        else
        {
          // The wrapper lets the set merge duplicates by triple and title rather than by triple
          // alone.
          externalLinks.add(new LinkStatement(subStmt));
        }
      }
    }  
  }
  
  /**
   * Creates and writes the links edit request.
   * <BR>
   * @param newModel - REQUIRED: Parsed model from which the new links are extracted. 
   * @param oldModel - NULLABLE: Parsed model from which the old links are extracted. 
   */
  protected void createLinkEdits(Model newModel, Model oldModel, 
                                 XMLStreamWriter xmlWriter, Guid moduleGuid, Resource topLevelResource) throws XMLStreamException
  {
    // With no new model nothing is written, not even deletions for links in the old model.
    if (null == newModel)
    {
      return;
    }

    Set<Statement> newInternalLinks = new HashSet<Statement>();
    Set<LinkStatement> newExternalLinks = new HashSet<LinkStatement>();
    Set<Statement> oldInternalLinks = new HashSet<Statement>();
    Set<LinkStatement> oldExternalLinks = new HashSet<LinkStatement>();
    
    // Both models are read against the same type, so their link sets can be compared directly.
    extractLinks(newModel, topLevelResource, newInternalLinks, newExternalLinks);
    extractLinks(oldModel, topLevelResource, oldInternalLinks, oldExternalLinks); 
    
    if (LogSystem.isTraceEnabled(getClass()))
    {
      LogSystem.trace(getClass(), "Create link edits has extracted <{0}> old internal links.", 
                      oldInternalLinks.size());    
      LogSystem.trace(getClass(), "Create link edits has extracted <{0}> new internal links.", 
                      newInternalLinks.size());    
      LogSystem.trace(getClass(),  "Create link edits has extracted <{0}> old external links.", 
                      oldExternalLinks.size());    
      LogSystem.trace(getClass(),  "Create link edits has extracted <{0}> new external links.",     
                      newExternalLinks.size());    
    }
    
    /*
     * All links not in new model should be removed...
     */
    Set<LinkStatement> newExternalLinksToAdd = 
                    new HashSet<LinkStatement>(newExternalLinks);
    // The copy keeps newExternalLinks intact for the next line. For example, old {A, B} and new
    // {B, C} leave C to add and A to delete.
    newExternalLinksToAdd.removeAll(oldExternalLinks);
    oldExternalLinks.removeAll(newExternalLinks);
    // Internal links are only ever deleted here; an internal link present only in the new model
    // produces no element.
    oldInternalLinks.removeAll(newInternalLinks);
    
    if (LogSystem.isTraceEnabled(getClass()))
    {
      LogSystem.trace(getClass(), "Create link edits is deleting <{0}> new internal links.", 
                      oldInternalLinks.size());    
      LogSystem.trace(getClass(), "Create link edits is deleting <{0}> old external links.", 
                      oldExternalLinks.size());    
      LogSystem.trace(getClass(), "Create link edits is creating <{0}> new external links.", 
                      newExternalLinksToAdd.size());   
    }
  
    // Elements go out in three groups: internal deletions, then external deletions, then
    // additions. Order within each group follows HashSet iteration.
    for (Statement stmt : oldInternalLinks)
    {
      createDeleteLink(stmt, xmlWriter, moduleGuid); 
    }
    
    for (LinkStatement stmt : oldExternalLinks)
    { 
      createDeleteCalmLink(stmt.stmt, xmlWriter, moduleGuid);
    }
    
    for (LinkStatement stmt : newExternalLinksToAdd)
    { 
      // The label is taken again from the statement's reification, so a title change shows up as
      // the new name.
      createAddCalmLink(newModel, stmt.stmt, xmlWriter, moduleGuid);
    }
  }
   
  /**
   * Collects the predicate URIs of the link modules and the default link type.
   */
  private Set<String> getInternalLinksPredicateUris()
  {
    // Gathers the values of the link-module map, whose keys are ignored, plus the default link
    // predicate. Null parts are skipped, so the set may be empty.
    DatabaseConfiguration databaseConfiguration =
                        DatabaseConfigurationImpl.getInstance();
    PredicateMapping predicateMapping = 
                       databaseConfiguration.getPredicateMapping();
    Map<Guid, String> linkModulePredicateMappings = 
                       predicateMapping.getLinkModulePredicateMappings();
    Set<String> internalLinkModulePredicateUris = new HashSet<String>();
    if (linkModulePredicateMappings != null)
    {
      internalLinkModulePredicateUris.addAll(linkModulePredicateMappings.values());
    }
    
    String defaultLinkTypePredicateMapping = predicateMapping.getDefaultLinkPredicateMapping();    
  
    if (defaultLinkTypePredicateMapping != null)
    {
      internalLinkModulePredicateUris.add(defaultLinkTypePredicateMapping);
    }
    
    return internalLinkModulePredicateUris;
  }
  
  /**
   *  Writes the CALM link edits for the known link types.
   */
  protected void createCALMLinkEdits(Model newLinksAndEdits,  Model oldLinksAndEdited,
                             XMLStreamWriter xmlWriter, Guid moduleGuid,
                             Map<String, String> knownLinkTypes)
    throws XMLStreamException
  {
    // Writes nothing unless both models are non-null, so, unlike createLinkEdits, a missing old
    // model yields no additions. Triples are compared plainly, so title changes go undetected.
    Statement stmt = null;
    StmtIterator iter = null;
    
    if(null == newLinksAndEdits)
    {
      return;
    }
    
    if (null != oldLinksAndEdited)
    {
      for(String linkURI : knownLinkTypes.keySet())
      {
        // Only the map keys are used as predicate URIs; an empty key is skipped below.
        Property linkURIProperty = newLinksAndEdits.createProperty(linkURI);
        if (0 != linkURI.length())
        {
            // Build the add / delete lists
            // All links in database not in new model shall be removed
          
            iter = oldLinksAndEdited.listStatements(null, linkURIProperty, (RDFNode)null);
            // Any triple with this predicate that is in the old model but absent from the new one
            // becomes a DeleteCalmLink.
            while(iter.hasNext())
            {
                stmt = iter.nextStatement();
                if (!newLinksAndEdits.contains(stmt))
                {
                    createDeleteCalmLink(stmt, xmlWriter, moduleGuid);
                }
            }
            
            // All links in new model not in the database shall be created
            
            iter = newLinksAndEdits.listStatements(null, linkURIProperty, (RDFNode)null);
            
            while(iter.hasNext())
            {
                stmt = iter.nextStatement();
                // Triples present in both models produce no element; the rest become
                // CreateExternalLink.
                if (null != oldLinksAndEdited && oldLinksAndEdited.contains(stmt))
                {
                    // Link already exists in the database
                    continue;
                }
                createAddCalmLink(newLinksAndEdits, stmt, xmlWriter, moduleGuid);
            }        
        }    
      }
    }
  }
  
  /**
   * Returns the dcterms:title of the first reified statement only. It returns null when there is
   * no reification, when the title is not a literal, or when the title text is blank.
   */
  private static String getLinkLabel(Statement stmt)
  {
    String name = null;
    
     RSIterator rsIter = stmt.listReifiedStatements();
     
     if (rsIter.hasNext())
     {
       ReifiedStatement reStmt = rsIter.next();

       if (reStmt != null && reStmt.hasProperty(DCTerms.title)) 
       {
         RDFNode rdfNode = reStmt.getProperty(DCTerms.title).getObject();
         if (rdfNode.isLiteral())
         {
           Literal literal = rdfNode.asLiteral();
           // getValue gives the Java value of the literal, so typed literals are rendered through
           // that value's toString.
           String titleVal = literal.getValue().toString();
           
           // Requires at least one non-whitespace character, so a title made only of spaces counts
           // as no label.
           if (StringUtils.hasText(titleVal))
           {
             if (LogSystem.isTraceEnabled(AbstractOslcRdfResourceGenerator.class))
             {
               LogSystem.trace(AbstractOslcRdfResourceGenerator.class, 
                               "Extracting title <{0}> when creating link <{1}> in resource <{2}>", 
                               titleVal, stmt.getObject(), stmt.getSubject());
             }
             name = titleVal;
           }
         }
       }
     }
     
     return name;
  }

  private void createAddCalmLink(Model model, Statement stmt,
                                 XMLStreamWriter xmlWriter, 
                                 Guid moduleGuid) 
    throws XMLStreamException
  {
    
    // For a URI object, toString gives the URI. Name and description fall back to this path when
    // no label exists, so an untitled link carries its own URI three times.
    String path = stmt.getObject().toString();
    String type = stmt.getPredicate().getURI();
    String name = path;
    
    String reifiedLinkLabel = getLinkLabel(stmt);
    
    if (null != reifiedLinkLabel)
    {
      name = reifiedLinkLabel;
    }
     
    xmlWriter.writeStartElement("CreateExternalLink");
    xmlWriter.writeAttribute("linkPath", path);
    xmlWriter.writeAttribute("type", type);
    xmlWriter.writeAttribute("description", name);
    xmlWriter.writeAttribute("name", name);
    xmlWriter.writeAttribute("direction", "");
    xmlWriter.writeAttribute("isURL", "true");
    xmlWriter.writeEndElement();     
  }
  
  
  /**
   * getResource requires the object to be a resource, which every extracted external link and
   * every link predicate statement meets. Name and description are written empty.
   */
  private void createDeleteCalmLink(Statement stmt,
                                    XMLStreamWriter xmlWriter, Guid moduleGuid) 
    throws XMLStreamException
  {
    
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
   * Internal-link deletions carry only path and predicate, with no name, description or URL flag.
   */
  private void createDeleteLink(Statement stmt,
                                XMLStreamWriter xmlWriter, Guid moduleGuid) 
    throws XMLStreamException
  {
    
    String path = stmt.getResource().getURI();
    String type = stmt.getPredicate().getURI();
     
    xmlWriter.writeStartElement("DeleteLink");
    xmlWriter.writeAttribute("linkPath", path);
    xmlWriter.writeAttribute("type", type);
    xmlWriter.writeEndElement();     
    
  }

  /**
   * Adds OSLC RM links to a given OSLC RM UI  Preview Artifact.
   * 
   * @param model JENA model...
   * @param newResource Resource the links are added to...
   * @param calmLinkTypeGroups Structure that holds all link types with their links...
   */
  protected void setRmCalmLinks(Model model, Resource newResource,
                                Map<String, List<String>> calmLinkTypeGroups)
  {
    // Every URI in each list becomes one triple with the key as predicate. Jena models hold sets,
    // so repeated URIs collapse into one triple.
    for (Map.Entry<String, List<String>> value : calmLinkTypeGroups.entrySet())
    {
      String calmLinkType = value.getKey();
      List<String> calmLinks = calmLinkTypeGroups.get(calmLinkType);

      for (String uri : calmLinks)
      {
        newResource.addProperty(model.createProperty(calmLinkType), 
                                model.createResource(uri));
      }
    }
  }
  
  /**
   * Adds an OSLC link collection to a given OSLC RM  Preview Artifact.
   * 
   * @param model       JENA model the links are added to...
   * @param newResource Resource the links are added to...
   * @param linkTypeGroups Link group container holding all link types and their links
   * @param linkPredicateUris the allowable predicate uris.  Use a null value to get all link types
   */
  protected void setOslcLinks(Model model, Resource newResource,
                              Collection<OslcLinkTypeGroup> linkTypeGroups,
                              Set<String> linkPredicateUris)
  {
     // A null collection leaves the model unchanged.
     if (null == linkTypeGroups)
     {
       return;
     }
     // A null predicate set disables filtering, so every link type group is written.
     if (linkPredicateUris != null && 
         LogSystem.isTraceEnabled(getClass()))
     {
       LogSystem.trace(getClass(), "Using link predicate uri list <{0}>",
                       linkPredicateUris.toString());
     }
     for (OslcLinkTypeGroup oslcLinkTypeGroup : linkTypeGroups)
     {      
       String linkTypeUri = oslcLinkTypeGroup.getLinkType();
       String namespaceUri = oslcLinkTypeGroup.getNamespaceUri();
       String namespacePrefix = oslcLinkTypeGroup.getNamespacePrefix();
       if (linkPredicateUris != null && 
           !linkPredicateUris.contains(linkTypeUri))
       {
         if (LogSystem.isTraceEnabled(getClass()))
         {
           LogSystem.trace(getClass(), "Skipping link predicate uri <{0}>", 
                           linkTypeUri);
         }
         continue;
       }
       // The prefix is registered only when both parts are non-empty; registering an existing
       // prefix replaces its earlier namespace.
       if (namespaceUri != null && namespaceUri.length() > 0 &&
           namespacePrefix != null && namespacePrefix.length() > 0)
       {
         model.setNsPrefix(namespacePrefix, namespaceUri);
       }
       Collection<OslcLink> oslcLinks = oslcLinkTypeGroup.getLinks();       
       if (oslcLinks != null)
       {
         for(OslcLink link : oslcLinks)
         {
           // Links whose URI fails validation are silently skipped rather than aborting the whole
           // resource.
           if (!UriUtils.isValidUri(link.getUri()))
           {
             continue;
           }
           
           // The triple is reified and titled before it is added. That title is what getLinkLabel
           // reads back, so links built here keep their labels through LinkStatement comparisons.
           Statement stmt = model.createStatement(newResource, 
                                                  model.createProperty(linkTypeUri), 
                                                  model.createResource(link.getUri()));
           
           // Add the reference comment title (inlined in a reified statement).
           ReifiedStatement reBackLinkStatement = stmt.createReifiedStatement();
           reBackLinkStatement.addProperty(DCTerms.title, link.getName());
           model.add(stmt);
         }
       }
     }  
  }
  
  /**
   * Sets the ACP uri on a given resource.
   * 
   * @param model   JENA model...
   * @param newResource The resource of which the ACP is loaded 
   * @param acpUri    The ACP uri
   */
  protected void setAcpUri(Model model, Resource newResource, String acpUri)
  {
    // A null ACP URI adds no access-control triple.
    if (acpUri == null)
    {
      return;
    }
    newResource.addProperty(Acp.accessControl, 
                            model.createResource(acpUri));
  }
}
