package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmAddressing;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;

/**
 * This class implements the RmAddressing API
 */
public class RmAddressingImpl implements ApplicationListener<InitialConfigurationEvent>, RmAddressing {
		
	private final Configuration configuration;
	private final ConcurrentHashMap<String, ServerAddressing> addressingInterfaces = new ConcurrentHashMap<String, ServerAddressing>();

	private final List<Urn> visibleRepositoryUrns = new CopyOnWriteArrayList<Urn>();
	private DataModelFinder dataModelFinder;

	private final Logger logger = LogManager.getLogger(getClass());

	private static final String RM_PREFIX = "/rm/";

	private static final String RDM_PREFIX = "/rdm/";

	public RmAddressingImpl(Configuration configuration, DataModelFinder dataModelFinder) {
		this.configuration = configuration;
		this.dataModelFinder = dataModelFinder;
	}

	/**
	 * Reloads the visible repository urns from the configuration
	 *
	 * @param applicationEvent
	 */
	@Override
	public void onApplicationEvent(InitialConfigurationEvent applicationEvent) {
		// initialise our cache of visible repository Urns
		visibleRepositoryUrns.clear();
		List<Urn> visibleRepositoryUrns = configuration.visibleRepositoryUrns();
		this.visibleRepositoryUrns.addAll(visibleRepositoryUrns);
	}

	/**
	 * RmAddressing method
	 */
	@Override
	public Address getAddress(TorlavexUrn urn) {
		return getAddress(urn, (String)null);
	}

	@Override
	public Address getAddressForLinkRender(TorlavexUrn torlavexUrn, String view) {
		// Each visible repository is tried in list order and the first address returned wins; an
		// unrecognised database id moves on to the next repository, and any other addressing
		// failure stops the search at once.
		List<Exception> addressingExceptions = new ArrayList<Exception>();
		for (Urn repositoryUrn : visibleRepositoryUrns) {
			try {
				return this.getAddress(torlavexUrn, repositoryUrn, view, true);
			} catch (final AddressingException e) {
				if (AddressingException.Reason.DATABASE_ID_NOT_RECOGNISED.equals(e.getReason())) {
					addressingExceptions.add(e);
				} else {
					throw e;
				}
			} catch (final InternalException e) {
				// NOT_IMPLEMENTED is swallowed so that a repository without this operation does
				// not hide one that has it.
				if (InternalException.Reason.NOT_IMPLEMENTED.equals(e.getReason())) {
					// not implemented for this repository, try the next one
				} else {
					throw e;
				}
			}
		}

		// When every repository rejected the id, the first recorded rejection is rethrown;
		// UNEXPECTED_EXCEPTION is reached only when the list is empty or every repository reported
		// NOT_IMPLEMENTED.
		for (final Exception exception : addressingExceptions) {
			if (exception instanceof AddressingException) {
				throw ((AddressingException) exception);
			}
		}
		// if we get here, something really bad has happened.
		throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION);
	}
	
	/**
	 * RmAddressing method
	 */
	@Override
	public Address getAddress(TorlavexUrn torlavexUrn, String view) {
		return getAddress(torlavexUrn, view, false);
	}

	/**
	 * Same repository search as getAddressForLinkRender, with the opted-in check controlled by the
	 * caller.
	 */
	public Address getAddress(TorlavexUrn torlavexUrn, String view, boolean ignoreOptedInError) {
		List<Exception> addressingExceptions = new ArrayList<Exception>();
		for (Urn repositoryUrn : visibleRepositoryUrns) {
			try {
				return this.getAddress(torlavexUrn, repositoryUrn, view, ignoreOptedInError);
			} catch (final AddressingException e) {
				if (AddressingException.Reason.DATABASE_ID_NOT_RECOGNISED.equals(e.getReason())) {
					addressingExceptions.add(e);
				} else {
					throw e;
				}
			} catch (final InternalException e) {
				if (InternalException.Reason.NOT_IMPLEMENTED.equals(e.getReason())) {
					// not implemented for this repository, try the next one
				} else {
					throw e;
				}
			}

		}

		for (final Exception exception : addressingExceptions) {
			if (exception instanceof AddressingException) {
				throw ((AddressingException) exception);
			}
		}

		// if we get here, something really bad has happened.
		throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION);
	}

	/**
	 * RmAddressing method
	 */
	@Override
	public Address getAddress(URI uri) {
		return getAddress(uri, false);
	}
	
	@Override
	public Address getAddress(URI uri, boolean ignoreOptedInError) {

		List<Exception> addressingExceptions = new ArrayList<Exception>();
		for (Urn repositoryUrn : visibleRepositoryUrns) {
			try {
				
				// Repositories whose addressing interface does not support the URI scheme are
				// skipped without recording an error.
				boolean supportsScheme = this.getAddressingInterface(repositoryUrn).supportsScheme(uri.getScheme());
				if (!supportsScheme) {
					continue;
				}
				
				return this.getAddress(uri, repositoryUrn, ignoreOptedInError);
			}  catch (final AddressingException e) {
				if (AddressingException.Reason.DATABASE_ID_NOT_RECOGNISED.equals(e.getReason())) {
					addressingExceptions.add(e);
				} else {
					throw e;
				}
			} catch (final InternalException e) {
				if (InternalException.Reason.NOT_IMPLEMENTED.equals(e.getReason())) {
					// not implemented for this repository, try the next one
				} else {
					throw e;
				}
			}
		}

		for (final Exception exception : addressingExceptions) {
			if (exception instanceof AddressingException) {
				throw ((AddressingException) exception);
			}
		}

		// if we get here, either there are no classes i know about that support
		// that scheme,
		// or something really bad has happened.
		throw new AddressingException(AddressingException.Reason.SCHEME_NOT_SUPPORTED, uri.getScheme());
	}

	@Override
	public Address getAddress(URI uri, Urn repositoryUrn, boolean ignoreOptedInError) {
		
		Address address = this.getAddressingInterface(repositoryUrn).getAddress(uri, ignoreOptedInError);
		return address;
	}
	
	@Override
	public Address getAddress(TorlavexUrn torlavexUrn, String view, String configurationCtx) {
		return getAddress(torlavexUrn, view, configurationCtx, false);
	}
		
	@Override
	public Address getAddress(TorlavexUrn torlavexUrn, String view, String configurationCtx, boolean ignoreOptedInError) {

		// A missing or empty configuration context falls back to the repository search that stops
		// at the first match.
		if (configurationCtx == null || configurationCtx.isEmpty()) {
			return getAddress(torlavexUrn, view, ignoreOptedInError);
		}
		
		Address a = null;
		// Each visible repository is tried in list order and the first address returned wins; an
		// unrecognised database id moves on to the next repository, and an empty list returns null.
		AddressingException notRecognised = null;
		for (Urn repositoryUrn : visibleRepositoryUrns) {
			try {
				return this.getAddressingInterface(repositoryUrn).getAddress(torlavexUrn, view, configurationCtx, ignoreOptedInError);
			} catch (final AddressingException e) {
				if (AddressingException.Reason.DATABASE_ID_NOT_RECOGNISED.equals(e.getReason())) {
					if (notRecognised == null) {
						notRecognised = e;
					}
				} else {
					throw e;
				}
			}
		}

		if (notRecognised != null) {
			throw notRecognised;
		}
		return a;
	}
	
	@Override
	public Address getAddress(Guid documentGuid, Guid viewGuid, String absNo) {
		//Get the urn from the documentGuid
		if( null == documentGuid ) {
			throw new AddressingException(AddressingException.Reason.DOCUMENT_GUID_EXPECTED);
		}
		// The repository is taken from the document guid, so no search over visible repositories
		// is made.
		Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(documentGuid);
		return this.getAddressingInterface(repositoryUrn).getAddress(documentGuid, viewGuid, absNo);
	}
	
	public Address getAddress(TorlavexUrn torlavexUrn, Urn repositoryUrn, String view) {
		// use the addressing interface of the given repository
		Address address = this.getAddressingInterface(repositoryUrn).getAddress(torlavexUrn, view);
		return address;
	}
	

	public Address getAddress(TorlavexUrn torlavexUrn, Urn repositoryUrn, String view,boolean ignoreOptedInError) {
		// use the addressing interface of the given repository
		Address address = this.getAddressingInterface(repositoryUrn).getAddress(torlavexUrn, view, ignoreOptedInError);
		return address;
	}
	
	/**
	 * configCtx is accepted but not passed on; the result matches the three-argument overload.
	 */
	public Address getAddress(TorlavexUrn torlavexUrn, Urn repositoryUrn, String view,String configCtx) {
		// the configuration context is not used here
		Address address = this.getAddressingInterface(repositoryUrn).getAddress(torlavexUrn, view);
		return address;
	}

	/**
	 * RmAddressing method
	 *
	 * Returns the live equivalents of the given baseline guids.
	 *
	 * @param baseliningObjectGuids the baseline guids
	 */
	@Override
	public List<Guid> getLiveFromBaseline(List<Guid> baseliningObjectGuids) {
		// A null list throws a NullPointerException here; an empty list returns a new empty list
		// without resolving any repository.
		if( baseliningObjectGuids.size()==0 ) {
			return new ArrayList<Guid>(0);
		} else {
			//The first guid determines the repository
			return this.getAddressingInterface(baseliningObjectGuids.get(0)).getLiveFromBaseline(baseliningObjectGuids);
		}
	}
	
	/**
	 * returns the live id equivalent of a baseline id. returned object may not be an information object
	 * @param baseliningGuid the baseline guid
	 * @return the live guid
	 */
	@Override
	public Guid getLiveFromBaseline(Guid baseliningGuid) {
		return this.getAddressingInterface(baseliningGuid).getLiveFromBaseline(baseliningGuid);
	}

	/**
	 * returns the baseline id equivalent of a live id
	 * @param liveObjectGuid the live guid
	 * @param baseliningParentGuid guid of the parent baseline object
	 * @return the baseline guid
	 */
	@Override
	public Guid getBaselineEquivalentFromLive(Guid liveObjectGuid, Guid baseliningParentGuid) {
		// The repository is chosen from the parent baseline guid, not the live guid.
		return this.getAddressingInterface(baseliningParentGuid).getBaselineEquivalentFromLive(liveObjectGuid, baseliningParentGuid);
	}
		
	// ===== Utility Methods =====
	/**
	 * Method to get the correct datamodel interface for the repository that implements the Guid
	 * @param repositoryGuid the Guid that will determine the datamodel interface
	 * @return the datamodel interface
	 */
	private ServerAddressing getAddressingInterface(Guid repositoryGuid) {
		Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(repositoryGuid);
		return getAddressingInterface(repositoryUrn);
	}

	/**
	 * Method to get the correct datamodel interface for the repository that implements the specified Urn
	 * @param repositoryUrn
	 * @return the datamodel interface
	 */
	private ServerAddressing getAddressingInterface(Urn repositoryUrn) {
		// Addressing interfaces are cached per repository id and created lazily; putIfAbsent keeps
		// exactly one instance per id when threads race, and a losing thread discards the one it
		// built.
		String repositoryId = repositoryUrn.getRepositoryId();
		
		ServerAddressing saImplementation = this.addressingInterfaces.get(repositoryId);
		if (null == saImplementation) {
			ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryId);
			saImplementation = factory.makeAddressingInterface(repositoryUrn);
			Object outcome = addressingInterfaces.putIfAbsent(repositoryId, saImplementation);
			if( outcome != null ) {
				// There was a race and another thread was faster - use their value
				saImplementation = (ServerAddressing)outcome;
			}
		}
		return saImplementation;
	}

	/**
	 * Any lookup failure yields CONSOLIDATED_URI, but a found object with a null or empty URL
	 * throws instead.
	 */
	private ServerAddressing.UriType getUriType(Guid docGuid) {
		HierarchyObject hierarchyObject = null;
		try {
			hierarchyObject = dataModelFinder.findHierarchyObject(docGuid);
		} catch (Exception ex) {
			// if the object can't be found, default to the consolidated uri
			return ServerAddressing.UriType.CONSOLIDATED_URI;
		}
		String url = hierarchyObject.getUrl();
		if (url == null || url.isEmpty()) {
			logger.debug("Error getting the uri because the url for guid + [" + docGuid.toString() + "] is null.");
			throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION, "url to determine uri type for [" + docGuid.toString() + "] is null");
		}
		ServerAddressing.UriType uriType = ServerAddressing.UriType.getUriType(url);

		return uriType;
	}

	@Override
	public String makeLinkRenderingResourceUri(Guid objectGuid, Guid containerGuid, String uriSegment) {
		// NOTE: this code makes the uri which the link rendering service receives
		ServerAddressing.UriType uriType = getUriType(objectGuid);
		String uriQueryString = getAddressingInterface(containerGuid).makeVersionedUriQueryString(containerGuid, uriType);
		// A null or consolidated URI type gets the query string prefixed with "?urn=", while other
		// types use the string as the interface returned it.
		if (uriType == null ||  uriType == ServerAddressing.UriType.CONSOLIDATED_URI) {
			uriQueryString = "?urn=" + uriQueryString;
		}

		URI uri;
		try {
			DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
			// We want the base URI for the DWA even if not configured yet
			String baseUri = databaseConfiguration.getDwaUri();
			// With no DWA URI configured, "." is used as the base, so the result becomes a
			// relative URI such as "./segment?urn=...".
			if (baseUri == null) {
				baseUri = ".";
			}
			uri = new URI(baseUri + uriSegment + uriQueryString);
		} catch (URISyntaxException e) {
			throw new AddressingException(AddressingException.Reason.COULD_NOT_MAKE_URI, containerGuid.toString());
		}
		return uri.toString();
	}

	@Override
	public String makeDoorsResourceUri(Guid objectGuid, Guid containerGuid, boolean isRepositoryIdPresent) {
		ServerAddressing.UriType uriType = getUriType(objectGuid);
		String uriQueryString = getAddressingInterface(containerGuid).makeUriQueryString(containerGuid, uriType, isRepositoryIdPresent);
		String doorsResourceUri = null;
		// A null uriType throws a NullPointerException from this switch before the default branch
		// is reached.
		switch (uriType){
		case LEGACY_ENCODED_URI:
			doorsResourceUri = makeLegacyDoorsResourceUri(uriQueryString);
			break;
		case CONSOLIDATED_URI:
			doorsResourceUri = createResourceUri(uriQueryString,RM_PREFIX);
			break;
		default:
			// should not get here
			throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION, "Unable to determine uri type for [" +containerGuid.toString()+ "]");
		}
		return doorsResourceUri;
	}
	/**
	 * Create the resourceUri for a doors uri. Note that this encodes the urn
	 * @param urn the urn which identifies the persisted doors resource
	 * @return the persisted doors resource url
	 */
	private String makeLegacyDoorsResourceUri(String urn) {
		String encodedUrn = null;
		// need to encode, we are going to create a secondary url
		try {
			// The urn is URL-encoded because it is appended to another URL; "UTF-8" is always
			// supported, so the catch is not expected to run.
			encodedUrn = URLEncoder.encode(urn,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			//this should not happen
			LogSystem.warn(RmViewImpl.class, "Unable to encode the doors resource urn fragment for urn: <{0}>", urn);
			throw new ResourceException(ResourceException.Reason.URL_HANDLING_EXCEPTION);
		}
		return createResourceUri(encodedUrn,RDM_PREFIX);
	}

	/**
	 * Utility method to create a resource URI based on the provided parameters
	 * @param urn the urn which identifies the persisted doors resource
	 * @param path the url path of the resource
	 * @return the persisted doors resource url
	 */
	private String createResourceUri(String urn, String path) {
		URI uri;
		String doorsUri;
		try {
			// need to use the 'real' address for the uri to be returned
			DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
			doorsUri = databaseConfiguration.getDwaUri();
			// Only the base and path are parsed as a URI; the urn is appended afterwards as plain
			// text, so it is never checked by URI parsing. A null DWA URI yields the text "null"
			// as base.
			uri = new URI(doorsUri+ path);
		} catch (URISyntaxException e) {
			//this should not happen
			LogSystem.warn(RmViewImpl.class, "Unable to create the doors resource uri for urn: <{0}>", urn);
			throw new ResourceException(ResourceException.Reason.URL_HANDLING_EXCEPTION);
		}
		String resourceUri = uri.toString()+ urn;
		return resourceUri;
	}
}
