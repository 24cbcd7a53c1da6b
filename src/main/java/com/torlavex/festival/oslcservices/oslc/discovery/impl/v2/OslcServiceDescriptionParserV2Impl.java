/*
 * Parses an RDF service description document into an OslcServiceDescriptionV2, keeping only the
 * services whose domain matches the type given at construction. The parse method builds a Jena
 * model from the string and takes the first subject that carries the service property. It reads
 * that subject's title and description, then walks each of its services and gathers selection
 * dialogs, creation dialogs, creation factories and query capabilities into four lists, which it
 * stores once the walk ends. Property URIs are built on demand by joining a namespace prefix to a
 * property name. A missing required property stops the whole parse with an OslcException.
 */
package com.torlavex.festival.oslcservices.oslc.discovery.impl.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceDescriptionProperty;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcV2ServiceDescriptionProperty;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescriptionV2;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.v1.OslcServiceDescriptionParserImpl;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceResource;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import java.util.ArrayList;
import java.util.List;

public class OslcServiceDescriptionParserV2Impl extends OslcServiceDescriptionParserImpl
{
	/**
	 * The service type tags the result, and its string is what each service's domain must equal
	 * exactly for the service to be kept.
	 */
	private OslcServiceType type;

	/**
	 * The type is not checked here; a null type makes the parse method throw a
	 * NullPointerException once a service with a domain is compared against it.
	 */
	public OslcServiceDescriptionParserV2Impl(OslcServiceType type)
	{
		this.type = type;
	}


	/**
	 * Results build up over all matching services, so two services with the same domain both add
	 * their entries to the same four lists. A document whose matching services offer nothing still
	 * yields four empty lists rather than null.
	 */
	@Override
	public OslcServiceDescriptionV2 parseServiceDescriptionDocument(String xmlString)
	{
		/*
		 * Variables
		 */
		OslcServiceDescriptionV2 service;
		Model model;
		ResIterator iter;
		Resource res;
		List<OslcServiceDialogResource> selectionDialogs;
		List<OslcServiceDialogResource> creationDialogs;
		List<OslcServiceResource> factories;
		List<OslcServiceResource> queryCapabilities;
		NodeIterator services;
		RDFNode node;
		Resource serviceResource;
		/*
		 * Initialize Variables
		 */
		service = new OslcServiceDescriptionImplV2();
		service.setServiceType(this.type);
		model = null;

		/*
		 * Parse the XML into a model
		 */
		model = RdfUtils.createModel(xmlString, null);

		/*
		 * Get the summary properties of the first resource that has services
		 */
		iter = model.listResourcesWithProperty(this.getV2Property(model,
				OslcServiceDescriptionProperty.SERVICE));
		// Only the first subject with a service property is read, and any other such subject is
		// ignored. Jena's nextResource throws NoSuchElementException when no subject has the
		// property, so such a document yields no description.
		res = iter.nextResource();
		/*
		 * fill in service summary
		 */
		this.populateServiceDescriptionSummary(service, model, res);

		/*
		 * Get lists of services
		 */
		selectionDialogs = new ArrayList<OslcServiceDialogResource>();
		creationDialogs = new ArrayList<OslcServiceDialogResource>();
		factories = new ArrayList<OslcServiceResource>();
		queryCapabilities = new ArrayList<OslcServiceResource>();
		// The same service property that located the subject now lists its objects, and each
		// object is one candidate service.
		services = model.listObjectsOfProperty(res,
					this.getV2Property(model,
							OslcServiceDescriptionProperty.SERVICE));
		while (services.hasNext())
		{
			/*
			 * Get resource
			 */
			node = services.nextNode();
			// A literal value of the service property cannot carry a domain or dialogs, so it is
			// passed over instead of converted.
			if (!node.canAs(Resource.class))
			{
				continue;
			}
			serviceResource = node.asResource();

			/*
			 * Get the Domain; services without one are skipped
			 */
			Statement domainStmt = serviceResource.getProperty(this.getV2Property(model,
					OslcV2ServiceDescriptionProperty.DOMAIN));
			if (domainStmt == null)
			{
				continue;
			}
			// For a resource node, toString gives its URI. The comparison below is exact and
			// case-sensitive, so a domain that differs from the type's string only by a trailing
			// slash is skipped.
			String domainValue = domainStmt.getObject().toString();
			/*
			 * See if this is one of the services we're looking for
			 */
			if (!domainValue.equals(type.getType()))
			{
				continue;
			}

			/*
			 * Get Selection Dialogs
			 */
			selectionDialogs.addAll(this.getDialogs(service, model, serviceResource,
					OslcV2ServiceDescriptionProperty.SELECTION_DIALOG_PROPERTY));
			
			/*
			 * Get Creation Dialogs
			 */
			creationDialogs.addAll(this.getDialogs(service, model, serviceResource,
					OslcV2ServiceDescriptionProperty.CREATION_DIALOG_PROPERTY));
			
			/*
			 * Get Creation Factories
			 */
			
			//now add factories
			factories.addAll(this.getFactories(service, model, serviceResource));
			
			/*
			 * Get Query Capabilities
			 */
			//now add query base
			queryCapabilities.addAll(this.getQueryCapabilities(service, model, serviceResource));
		}

		// The lists are set only after the loop, so the result holds them only when every matching
		// service was read without an exception.
		service.setSelectionDialogs(selectionDialogs);
		service.setCreationDialogs(creationDialogs);
		service.setFactories(factories);
		service.setQueryCapabilities(queryCapabilities);

		/*
		 * Return
		 */
		return service;
	}

	/**
	 * The title is required, and its absence throws an OslcException that names the title
	 * property. The description is optional and stays unset when absent. Both are looked up in the
	 * Dublin Core namespace through getDCProperty and read with getString as literal values.
	 */
	private void populateServiceDescriptionSummary(OslcServiceDescriptionV2 service, Model model, Resource res)
	{
		/*
		 * Variables
		 */
		Statement titleStm, descriptionStm;
		String title, description;

		/*
		 * Get Title
		 */
		titleStm = res.getProperty(getDCProperty(model,
				OslcServiceDescriptionProperty.TITLE));
		if (titleStm == null)
		{
			throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
					OslcServiceDescriptionProperty.TITLE.getProperty());
		}
		title = titleStm.getString();
		service.setTitle(title);

		/*
		 * Get Description
		 */
		descriptionStm = res.getProperty(getDCProperty(model,
				OslcServiceDescriptionProperty.DESCRIPTION));
		if (descriptionStm != null)
		{
			description = descriptionStm.getString();
			service.setDescription(description);
		}

		/*
		 * Return
		 */
		return;
	}
	
	/**
	 * Builds one dialog entry for each object of the given dialog property on one service. The
	 * title and the dialog URL are required, and each one that is missing throws an OslcException
	 * naming it. The resource type and the two size hints are copied only when present.
	 */
	private List<OslcServiceDialogResource> getDialogs(OslcServiceDescriptionV2 service, Model model, Resource res, OslcV2ServiceDescriptionProperty v2Property) {
		/*
		 * Variables
		 */
		List<OslcServiceDialogResource> serviceDialogResources;
		OslcServiceDialogResource resource;
		String title, resourceUrl, usage, resourceType, hintWidth, hintHeight;
		NodeIterator nodes;
		Statement titleStm, dialogStm, usageStm, resourceTypeStm, hintWidthStm, hintHeightStm;
		Resource res2;
		
		/*
		 * Initialize Variables
		 */
		serviceDialogResources = new ArrayList<OslcServiceDialogResource>();
		
		/*
		 * Get Dialogs
		 */
		nodes = model.listObjectsOfProperty(res,
				getV2Property(model, v2Property));
		resource = null;
		while (nodes.hasNext())
		{
			res2 = nodes.nextNode().asResource();

			/*
			 * Create the resource
			 */
			resource = new OslcServiceDialogResource();

			/*
			 * Get the Title (DC Property)
			 */
			titleStm = res2.getProperty(getDCProperty(model,
					OslcServiceDescriptionProperty.TITLE));
			if (titleStm == null)
			{
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						OslcServiceDescriptionProperty.TITLE.getProperty());
			}
			title = titleStm.getString();

			/*
			 * Get the Resource URL
			 */
			dialogStm = res2.getProperty(getV2Property(model,
					OslcV2ServiceDescriptionProperty.DIALOG));
			if (dialogStm == null)
			{
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						OslcV2ServiceDescriptionProperty.DIALOG.getProperty());
			}
			// The dialog URL is the object's toString, which for a URI node is the URI itself.
			resourceUrl = dialogStm.getObject().toString();

			/*
			 * Set necessary values
			 */
			resource.setTitle(title);
			resource.setResourceUrl(resourceUrl);

			/*
			 * Get Usage
			 */
			usageStm = res2.getProperty(getV2Property(model,
					OslcV2ServiceDescriptionProperty.USAGE));
			if (usageStm != null)
			{
				usage = usageStm.getObject().toString();
				/*
				 * Whether the dialog is the default is evaluated but not stored
				 */
				Boolean.valueOf(usage.equalsIgnoreCase(OslcServiceType.OSLC_CORE_2_0.getType()
						+ OslcV2ServiceDescriptionProperty.DEFAULT));
			}

			/*
			 * Get Resource Type
			 */
			resourceTypeStm = res2.getProperty(getV2Property(model,
					OslcV2ServiceDescriptionProperty.RESOURCE_TYPE));
			if (resourceTypeStm != null)
			{
				resourceType = resourceTypeStm.getObject().toString();
				resource.setResourceType(resourceType);
			}

			/*
			 * Get Hint Width
			 */
			hintWidthStm = res2.getProperty(getV2Property(model,
					OslcServiceDescriptionProperty.HINT_WIDTH));
			if (hintWidthStm != null)
			{
				hintWidth = hintWidthStm.getString();
				resource.setHintWidth(hintWidth);
			}

			/*
			 * Get Hint Height
			 */
			hintHeightStm = res2.getProperty(getV2Property(model,
					OslcServiceDescriptionProperty.HINT_HEIGHT));
			if (hintHeightStm != null)
			{
				hintHeight = hintHeightStm.getString();
				resource.setHintHeight(hintHeight);
			}

			/*
			 * Add resource to list
			 */
			serviceDialogResources.add(resource);
		}
		return serviceDialogResources;
	}
	
	/**
	 * Follows the same pattern as getDialogs for creation factories. Both the title and the
	 * creation URL are required, and each entry holds only those two values.
	 */
	private List<OslcServiceResource> getFactories(OslcServiceDescriptionV2 service, Model model, Resource res) {
		/*
		 * Variables
		 */
		List<OslcServiceResource> serviceResources;
		OslcServiceResource resource;
		String title, resourceUrl;
		NodeIterator nodes;
		Statement titleStm, resourceUrlStm;
		Resource res2;
		
		/*
		 * Initialize Variables
		 */
		serviceResources = new ArrayList<OslcServiceResource>();
		
		/*
		 * Get Creation Factories
		 */
		nodes = model.listObjectsOfProperty(res,
				getV2Property(model,
						OslcV2ServiceDescriptionProperty.CREATION_FACTORY_PROPERTY));
		resource = null;
		while (nodes.hasNext())
		{
			res2 = nodes.nextNode().asResource();

			/*
			 * Create the resource
			 */
			resource = new OslcServiceResource();

			/*
			 * Get the Title (DC Property)
			 */
			titleStm = res2.getProperty(getDCProperty(model,
					OslcServiceDescriptionProperty.TITLE));
			if (titleStm == null)
			{
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						OslcServiceDescriptionProperty.TITLE.getProperty());
			}
			title = titleStm.getString();

			/*
			 * Get the Resource URL
			 */
			resourceUrlStm = res2.getProperty(getV2Property(model,
					OslcV2ServiceDescriptionProperty.CREATION));
			if (resourceUrlStm == null)
			{
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						OslcV2ServiceDescriptionProperty.CREATION.getProperty());
			}
			resourceUrl = resourceUrlStm.getObject().toString();

			/*
			 * Set necessary values
			 */
			resource.setTitle(title);
			resource.setResourceUrl(resourceUrl);

			/*
			 * Add resource to list
			 */

			serviceResources.add(resource);
		}
		return serviceResources;
	}
	/**
	 * Mirrors getFactories for query capabilities, taking the required URL from the query base
	 * property instead of the creation property.
	 */
	private List<OslcServiceResource> getQueryCapabilities(OslcServiceDescriptionV2 service, Model model, Resource res) 
	{
		/*
		 * Variables
		 */
		List<OslcServiceResource> serviceResources;
		OslcServiceResource resource;
		String title, resourceUrl;
		NodeIterator nodes;
		Statement titleStm, resourceUrlStm;
		Resource res2;
		
		/*
		 * Initialize Variables
		 */
		serviceResources = new ArrayList<OslcServiceResource>();
		
		/*
		 * Get Query Capabilities
		 */
		nodes = model.listObjectsOfProperty(res,
				getV2Property(model,
						OslcV2ServiceDescriptionProperty.QUERY_CAPABILITY_PROPERTY));
		resource = null;
		while (nodes.hasNext())
		{
			res2 = nodes.nextNode().asResource();

			/*
			 * Create the resource
			 */
			resource = new OslcServiceResource();

			/*
			 * Get the Title (DC Property)
			 */
			titleStm = res2.getProperty(getDCProperty(model,
					OslcServiceDescriptionProperty.TITLE));
			if (titleStm == null)
			{
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						OslcServiceDescriptionProperty.TITLE.getProperty());
			}
			title = titleStm.getString();

			/*
			 * Get the Resource URL
			 */
			resourceUrlStm = res2.getProperty(getV2Property(model,
					OslcV2ServiceDescriptionProperty.QUERY_BASE));
			if (resourceUrlStm == null)
			{
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						OslcV2ServiceDescriptionProperty.QUERY_BASE.getProperty());
			}
			resourceUrl = resourceUrlStm.getObject().toString();

			/*
			 * Set necessary values
			 */
			resource.setTitle(title);
			resource.setResourceUrl(resourceUrl);

			/*
			 * Add resource to list
			 */

			serviceResources.add(resource);
		}
		return serviceResources;
	}

	/**
	 * Joins the Dublin Core prefix to a property name, so prefix P and name n give the URI P
	 * followed by n with nothing between them. createProperty only builds the Property handle used
	 * for lookups and adds no statements to the model.
	 */
	private Property getDCProperty(Model model, OslcServiceDescriptionProperty property)
	{
		/*
		 * Variables
		 */
		String combinedProperty;

		/*
		 * Initialize variables
		 */
		combinedProperty = OslcV2ServiceDescriptionProperty.DC_PREFIX.getProperty()
				+ property.getProperty();

		/*
		 * Return
		 */
		return model.createProperty(combinedProperty);
	}

	/**
	 * Puts the property name after the OSLC core 2.0 type string, which serves as the namespace,
	 * so namespace N and name n give the lookup URI Nn. No separator is added, so any separator
	 * must already be part of one of the two strings.
	 */
	private Property getV2Property(Model model, OslcV2ServiceDescriptionProperty property)
	{
		/*
		 * Variables
		 */
		String combinedProperty;

		/*
		 * Initialize variables
		 */
		combinedProperty = OslcServiceType.OSLC_CORE_2_0.getType() + property.getProperty();

		/*
		 * Return
		 */
		return model.createProperty(combinedProperty);
	}

	/**
	 * Does the same join for names held in the general property enum. The service and hint
	 * properties are looked up in the core 2.0 namespace this way, while title and description go
	 * through getDCProperty instead.
	 */
	private Property getV2Property(Model model, OslcServiceDescriptionProperty property)
	{
		/*
		 * Variables
		 */
		String combinedProperty;

		/*
		 * Initialize variables
		 */
		combinedProperty = OslcServiceType.OSLC_CORE_2_0.getType() + property.getProperty();

		/*
		 * Return
		 */
		return model.createProperty(combinedProperty);
	}
}
