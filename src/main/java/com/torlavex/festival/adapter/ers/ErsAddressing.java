/*
 * Turns external references into internal guid-based addresses for one repository database, and
 * turns guids back into references. Incoming URNs, URIs and guid/number pairs are first normalised
 * into an AddressData holder. That data is checked against the database id taken from the
 * repository URN given at construction. constructAddress then builds an object, document,
 * container or database address from it; for live containers it asks the server through ErsComms
 * for the typed guid, which decides between live and baseline forms and enforces the soft-delete
 * and opted-in rules. In the other direction, guids are rendered as legacy query strings or URN
 * strings, using a repository id fetched once from the server and cached on the instance.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.ErsGuidHelper;
import com.torlavex.festival.adapter.ers.identity.ErsUrn;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance is bound to one database id and one server endpoint, and constructAddress refuses
 * addresses for any other database.
 */
public class ErsAddressing implements ServerAddressing {

    /**
     * The three schemes accepted by supportsScheme and getAddress(URI); the comparison is exact
     * and case-sensitive, so "HTTP" is refused.
     */
    private static final String DOORS_SCHEME = "doors";
    private static final String DOORS_REDIRECTOR_SCHEME = "http";
    private static final String DOORS_REDIRECTOR_SCHEME_SECURE = "https";
    
    /**
     * Database id parsed from the repository URN; every incoming dbid must equal it.
     */
    private final String databaseId;
    /**
     * Channel for typed-guid lookups and script execution against the server endpoint.
     */
    private final ErsComms ersComms;
    private final ErsGuidHelper ersGuidHelper = new ErsGuidHelper();
    /**
     * Stays null until getServerDeclaredRepositoryId first runs; after that it is never null,
     * because a null server answer is stored as an empty string.
     */
    private String serverDeclaredRepositoryId = null; // cache declared repostiory id

    /**
     * Its presence anywhere in the URI string selects the consolidated parsing path instead of the
     * query-string path.
     */
    private static final String RESOURCE_URI_WITH_URN_PATTERN = "/rm/urn:";

    public ErsAddressing(Urn repositoryUrn) {
        databaseId = UrnUtils.getDatabaseIdFromUrn(repositoryUrn);
        String endpointUrl = UrnUtils.getUrlFromUrn(repositoryUrn);

        // The comms object is created once here and reused by every server lookup and script run
        // on this instance.
        ersComms = new ErsComms(endpointUrl, "", "");

    }

    /**
     * @return Address of the object, doesn't support Document, Container and Database Addressing
     * @throws AddressingException reason is INVALID_ABSOLUTE_NO when absnNo is not an integer
     */
    public Address getAddress(Guid documentGuid, Guid viewGuid, String absnNo) {

        // Only module guids are accepted, because the object guid is built from the module's index
        // or baseline.
        if (!documentGuid.isModule()) {
            throw new AddressingException(AddressingException.Reason.DOCUMENT_GUID_EXPECTED);
        }

        String absNoString = null;
        try {
            // absnNo is decimal text converted to hexadecimal for the guid, e.g. "255" becomes
            // "ff" and "-1" becomes "ffffffff"; null or non-numeric text fails parsing and is
            // rethrown as INVALID_ABSOLUTE_NO.
            absNoString = Integer.toHexString(Integer.parseInt(absnNo));
        } catch (Exception e) {
            throw new AddressingException(AddressingException.Reason.INVALID_ABSOLUTE_NO, e);
        }

        // The module index is read on every call but only the live branch uses it.
        String moduleIndex = ErsGuidHelper.getModuleIndex(documentGuid);

        // A baselined document needs only the document guid and the hex number; a live one also
        // passes the module index, with 0 as the last argument.
        boolean isBaseline = GuidFactory.getGuidTypeHelper(documentGuid).isGuidABaseline(documentGuid);

        Guid objectGuid;
        if (isBaseline) {
            objectGuid = ErsGuidHelper.makeBaselinedObjectGuid(documentGuid, absNoString);
        } else {
            objectGuid = ErsGuidHelper.makeObjectGuid(documentGuid, moduleIndex, absNoString, 0);
        }

        return new ErsObjectAddressImpl(documentGuid, viewGuid, objectGuid);

    }

    /**
     * Checks if the scheme is supported
     */
    public boolean supportsScheme(String scheme) {
        return DOORS_SCHEME.equals(scheme) || DOORS_REDIRECTOR_SCHEME.equals(scheme) ||
                DOORS_REDIRECTOR_SCHEME_SECURE.equals(scheme);
    }

    public Address getAddress(TorlavexUrn urn) {
        // Delegates with no view and with ignoreOptedInError false, so an opted-in mismatch raises
        // OPTED_IN_MISMATCH.
        Address address = getAddress(urn, (String) null);
        return address;
    }

    public Address getAddress(TorlavexUrn urn, String viewID) {
        Address address = getAddress(urn, viewID, false);
        return address;
    }

    public Address getAddress(TorlavexUrn urn, String viewID, boolean ignoreOptedInError) {
        // No configuration context is set here, so the target container must not be opted in
        // unless the check is ignored.
        AddressData addressData = new AddressData(urn, viewID);
        Address address = constructAddress(addressData, ignoreOptedInError);
        return address;
    }


	public Address getAddress(TorlavexUrn urn, String viewID,
			String configurationContext) {
		// Defaults to enforcing the opted-in check.
		return getAddress(urn, viewID, configurationContext, false);
	}


	public Address getAddress(TorlavexUrn urn, String viewID,
			String configurationContext, boolean ignoreOptedinError) {
		// A non-empty configurationContext does two things: it scopes the server lookups to that
		// context, and it requires the container to be opted in.
		AddressData addressData = new AddressData(urn, viewID,
				configurationContext);
		Address address = constructAddress(addressData, ignoreOptedinError);
		return address;
	}

    public List<Guid> getLiveFromBaseline(List<Guid> baselineGuids) {

        // Returns a new list in input order with one converted guid per entry; an empty input
        // gives an empty list.
        List<Guid> convertedGuids = new ArrayList<Guid>();

        for (Guid baselineGuid : baselineGuids) {
            Guid liveGuid = ErsGuid.createLiveGuidFromBaseline(baselineGuid);
            convertedGuids.add(liveGuid);
        }

        return convertedGuids;
    }

    public Guid getLiveFromBaseline(Guid baselineGuid) {

        Guid convertedGuid = ErsGuid.createLiveGuidFromBaseline(baselineGuid);
        return convertedGuid;

    }

    public Guid getBaselineEquivalentFromLive(Guid liveGuid, Guid documentGuid) {

        Guid convertedGuid = ErsGuid.createBaselineEquivalentFromLive(liveGuid, documentGuid);
        return convertedGuid;

    }

    public Address getAddress(URI uri) {
        return getAddress(uri, false);
    }

    public Address getAddress(URI uri, boolean ignoreOptedInError) {
    	
		// The scheme is checked before any parsing, so an unsupported URI fails with
		// SCHEME_NOT_SUPPORTED carrying the offending scheme.
		if ((!DOORS_SCHEME.equals(uri.getScheme()))
				&& (!DOORS_REDIRECTOR_SCHEME.equals(uri.getScheme()))
				&& (!DOORS_REDIRECTOR_SCHEME_SECURE
						.equals(uri.getScheme()))) {
			throw new AddressingException(
					AddressingException.Reason.SCHEME_NOT_SUPPORTED, uri
							.getScheme());
		}

        AddressData addressData = null;
        // if consolidated uri
        if (uri.toString().contains(RESOURCE_URI_WITH_URN_PATTERN)) {
            // Consolidated URIs carry the URN in the path and have no version or prodID, so the
            // helper fills those in.
            addressData = getAddressDataForConsolidatedUri(uri.toString());
        } // else backward-compatible doors scheme
        else {
            // Older URIs carry name=value pairs in the query, such as version=2&prodID=0&urn=...,
            // which AddressData(String) parses.
            addressData = new AddressData(uri.getQuery());
        }

        // Both version and prodID are required; consolidated URIs always pass, because
        // getAddressDataForConsolidatedUri sets them.
        if (null == addressData.version) {
            throw new AddressingException(AddressingException.Reason.VERSION_CANNOT_BE_NULL, "");
        }

        if (null == addressData.prodID) {
            throw new AddressingException(AddressingException.Reason.PROD_ID_CANNOT_BE_NULL, "");
        }

        // Only values above 2 are rejected, so "1", "2" and also "0" pass; non-numeric text such
        // as "v2" becomes UNEXPECTED_EXCEPTION. The AddressingException thrown inside is not a
        // NumberFormatException, so it leaves the catch unchanged.
        try {
            // The version number indicates the schema version that is used
            if (Integer.parseInt(addressData.version) > 2) {
                throw new AddressingException(AddressingException.Reason.URL_SCHEMA_VERSION_NOT_RECOGNISED, addressData.version, "version  must be 1 (pre DOORS 9.0) or 2 (post DOORS 9.0)");
            }
        } catch (NumberFormatException e) {
            throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION, e);
        }

        // Text such as "00" parses to 0 and passes; any other number is refused with
        // PRODUCT_ID_NOT_RECOGNISED.
        try {
            // prodID indicates the server that we want to address
            if (Integer.parseInt(addressData.prodID) != 0) {
                throw new AddressingException(AddressingException.Reason.PRODUCT_ID_NOT_RECOGNISED, addressData.prodID, "Only prodID=0 (DOORS ERS) is supported");
            }
        } catch (NumberFormatException e) {
            throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION, e);
        }

        // Shared with the URN overloads, so database matching and server lookups are the same for
        // every input form.
        Address address = constructAddress(addressData, ignoreOptedInError);
        return address;

    }

    private AddressData getAddressDataForConsolidatedUri(String uri) {
        // The URN and the view are cut from the full URI string rather than from URI components.
        TorlavexUrn urn = UriUtils.extractUrn(uri);
        String view = UriUtils.extractViewFromUrl(uri);
        AddressData addressData = new AddressData(urn, view);
        // hardcode version and prod id as consolidated uri does not have these
        addressData.version = "2";
        addressData.prodID = "0";
        return addressData;
    }

    private Address constructAddress(AddressData addressData, boolean ignoreOptedInError) {

        // dbid is null when a query string carried neither a dbid pair nor a urn pair, and it is
        // rejected before the comparison.
        if (null == addressData.dbid) {
            throw new AddressingException(AddressingException.Reason.DBID_CANNOT_BE_NULL, "");
        }
        // Addresses naming another database are refused even when they are well formed.
        if (!databaseId.equals(addressData.dbid)) {
            throw new AddressingException(AddressingException.Reason.DATABASE_ID_NOT_RECOGNISED, addressData.dbid);
        }

        Address address = null;
        Guid viewGuid = null;
		// useConfigContext is what the caller asked for and optedIn is what the server reports; a
		// lookup fails when they differ unless ignoreOptedInError is set.
		boolean useConfigContext = null != addressData.configurationContext
				&& !addressData.configurationContext.isEmpty();
		boolean optedIn = false;
		Guid typedGuid = null;

        // An empty view string is treated like no view, which leaves viewGuid null.
        if (null != addressData.view && !"".equals(addressData.view)) {
            viewGuid = makeViewGuid(addressData);
        }

        // Branch order matters: object with container wins over view with container, which wins
        // over a bare baseline flag; a missing container selects database addressing, and anything
        // else is resolved by a server lookup.
        if (null != addressData.object && null != addressData.container) {
            // object addressing
            Guid containerGuid = null;
            Guid objectGuid = null;

            // A baseline named by the caller is used as given, with no server check for existence
            // or deletion.
            if (addressData.isBaselined) {
                containerGuid = makeBaselineGuid(addressData);
                objectGuid = makeBaselinedObjectGuid(addressData);

                address = new ErsObjectAddressImpl(containerGuid, viewGuid, objectGuid);
            } else {
                // use Interop to get baseline index
                containerGuid = makeContainerGuid(addressData);
                ErsServerResult ersServerResult = null;
                try {
                	// With a context the lookup is scoped to it; a NODE_NOT_FOUND reply becomes
                	// CONTAINER_ID_NOT_FOUND, and other server errors propagate unchanged.
                	if (addressData.configurationContext != null && !addressData.configurationContext.isEmpty()) {
                		ersServerResult = ersComms.getTypedGuid(containerGuid, addressData.configurationContext);
                	} else {
                		ersServerResult = ersComms.getTypedGuid(containerGuid);
                	}
                } catch (ServerException e) {
                    if (ServerException.Reason.NODE_NOT_FOUND.equals(e.getReason())) {
                        throw new AddressingException(AddressingException.Reason.CONTAINER_ID_NOT_FOUND, containerGuid);
                    } else {
                        throw e;
                    }
                }
                // Each GUID child element is checked in turn and overwrites typedGuid, so when
                // several are returned the last one wins; other child elements are skipped.
                XmlResultIterator xmlResultIterator = ersServerResult.getIterator().getChildIterator();
                while (xmlResultIterator.hasElement()) {
                    if (ErsConstants.Element.getElement(xmlResultIterator.getElementName()) == ErsConstants.Element.GUID) {
                        // Only the presence of these attributes counts, not their values.
                        boolean softDeleted = (null != xmlResultIterator.getAttribute(ErsConstants.Attribute.SOFT_DELETE_SET));
                        optedIn = (null != xmlResultIterator.getAttribute(ErsConstants.Attribute.OPTED_IN));
                        if (softDeleted) {
                            throw new AddressingException(AddressingException.Reason.CONTAINER_ID_NOT_FOUND, containerGuid);
                        }
                        
						// Example: a request with a non-empty context on a container that the
						// server does not mark opted in gives true != false and throws; with no
						// context and no mark, both sides are false and the check passes.
						if (!ignoreOptedInError && (useConfigContext != optedIn)) {
							throw new AddressingException(
									AddressingException.Reason.OPTED_IN_MISMATCH,
									containerGuid);
						}
                        
                        typedGuid = new ErsGuid(xmlResultIterator.getAttribute(ErsConstants.Attribute.GUID));
                    }

                    xmlResultIterator.getNext();
                }

                // A reply with no GUID element leaves the container type undecided.
                if (null == typedGuid) {
                    throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION, "Could not obtain typed guid from Interop");
                }

                // The server can report a baseline for the container id in the request.
                // addressData gets its index and flag first, because makeBaselinedObjectGuid
                // asserts isBaselined and reads baselineIndex.
                if (ersGuidHelper.isGuidABaseline(typedGuid)) {
                    addressData.baselineIndex = ErsGuidHelper.getBaselineIndex(typedGuid);
                    addressData.isBaselined = true;
                    objectGuid = makeBaselinedObjectGuid(addressData);

                    // The typed baseline guid from the server is used directly as the container.
                    address = new ErsObjectAddressImpl(typedGuid, viewGuid, objectGuid);
                } else {
                    // For a live result the container is rebuilt as a module guid instead of
                    // reusing the container guid built for the lookup.
                    containerGuid = makeModuleGuid(addressData);
                    objectGuid = makeObjectGuid(addressData);
                    address = new ErsObjectAddressImpl(containerGuid, viewGuid, objectGuid);
                }
            }

        } else if (null != addressData.view && null != addressData.container) {
            // document addressing
            if (addressData.isBaselined) {
                // Baselined document addresses are built locally, without a server round trip.
                Guid baselineGuid = makeBaselineGuid(addressData);
                address = new ErsDocumentAddressImpl(baselineGuid, viewGuid);
            } else {
                Guid containerGuid = makeModuleGuid(addressData);

                ErsServerResult ersServerResult = null;

               	// The server is asked only when a context is given; without one, the module guid
               	// is used directly, with no existence, deletion or opted-in check.
               	if (addressData.configurationContext != null && !addressData.configurationContext.isEmpty()) {
					// use Interop to get actual guid (it could be baseline)
					try {
						ersServerResult = ersComms.getTypedGuid(containerGuid,addressData.configurationContext);						
					} catch (ServerException e) {
						if (ServerException.Reason.NODE_NOT_FOUND.equals(e.getReason())) {
							throw new AddressingException(
									AddressingException.Reason.CONTAINER_ID_NOT_FOUND,
									containerGuid);
						} else {
							throw e;
						}

					}

					XmlResultIterator xmlResultIterator = ersServerResult
							.getIterator().getChildIterator();

					while (xmlResultIterator.hasElement()) {

						if (ErsConstants.Element.getElement(xmlResultIterator
								.getElementName()) == ErsConstants.Element.GUID) {

							boolean softDeleted = (null != xmlResultIterator
									.getAttribute(ErsConstants.Attribute.SOFT_DELETE_SET));
							optedIn = (null != xmlResultIterator
									.getAttribute(ErsConstants.Attribute.OPTED_IN));
							if (softDeleted) {
								throw new AddressingException(
										AddressingException.Reason.CONTAINER_ID_NOT_FOUND,
										containerGuid);
							}
							
							if (!ignoreOptedInError && (useConfigContext != optedIn)) {
								throw new AddressingException(
										AddressingException.Reason.OPTED_IN_MISMATCH,
										containerGuid);
							}
							
							typedGuid = new ErsGuid(xmlResultIterator
									.getAttribute(ErsConstants.Attribute.GUID));
						}

						xmlResultIterator.getNext();
					}

					if (null == typedGuid) {
						throw new AddressingException(
								AddressingException.Reason.UNEXPECTED_EXCEPTION,
								"Could not obtain typed guid from Interop");
					}

					// Only a module typed guid produces a document address here.
					if (ersGuidHelper.isGuidAModule(typedGuid)) {
						address = new ErsDocumentAddressImpl(typedGuid, viewGuid);
					}	
        		} else {
                    address = new ErsDocumentAddressImpl(containerGuid, viewGuid);
        		
               	}

            }
        } else if (addressData.isBaselined) {
            // Reached when the data is baselined but lacks both the object-plus-container and the
            // view-plus-container pairs; the view guid, which may be null, is kept.
            Guid baselineGuid = makeBaselineGuid(addressData);
            address = new ErsDocumentAddressImpl(baselineGuid, viewGuid);
        } else if (null == addressData.container) {
            // With no container, the address names the whole database.
            Guid databaseGuid = makeDatabaseGuid(addressData);
            address = new ErsDatabaseAddressImpl(databaseGuid);
        } else {
            // A bare container id may be a module, folder or link module, so it is built as a
            // generic container guid and the server supplies its type.
            Guid moduleGuid = makeContainerGuid(addressData);

            ErsServerResult ersServerResult = null;
            try {
            	if (addressData.configurationContext != null && !addressData.configurationContext.isEmpty()) {
            		ersServerResult = ersComms.getTypedGuid(moduleGuid, addressData.configurationContext );
            	} else {
                    ersServerResult = ersComms.getTypedGuid(moduleGuid);
            	}
                
            } catch (ServerException e) {
                if (ServerException.Reason.NODE_NOT_FOUND.equals(e.getReason())) {
                    throw new AddressingException(AddressingException.Reason.CONTAINER_ID_NOT_FOUND, moduleGuid);
                } else {
                    throw e;
                }

            }

            XmlResultIterator xmlResultIterator = ersServerResult.getIterator().getChildIterator();

            while (xmlResultIterator.hasElement()) {

                if (ErsConstants.Element.getElement(xmlResultIterator.getElementName()) == ErsConstants.Element.GUID) {
                    boolean softDeleted = (null != xmlResultIterator.getAttribute(ErsConstants.Attribute.SOFT_DELETE_SET));
                    optedIn = null != xmlResultIterator.getAttribute(ErsConstants.Attribute.OPTED_IN) ? true : false;
                     
                    // Unlike the other branches, the opted-in check waits until the typed guid is
                    // known to be a module, so folders are never rejected by it.
                    if (softDeleted) {
                        throw new AddressingException(AddressingException.Reason.CONTAINER_ID_NOT_FOUND, moduleGuid);
                    }
                    typedGuid = new ErsGuid(xmlResultIterator.getAttribute(ErsConstants.Attribute.GUID));
                }
                xmlResultIterator.getNext();
            }

            if (null == typedGuid) {
                throw new AddressingException(AddressingException.Reason.UNEXPECTED_EXCEPTION, "Could not obtain typed guid from Interop");
            }

            if (ersGuidHelper.isGuidAModule(typedGuid)) {
                // A view guid would always be null here, because a non-null view together with a
                // container takes the document branch above.
                address = new ErsDocumentAddressImpl(typedGuid, null);
               
                if (!ignoreOptedInError && (useConfigContext != optedIn)) {
                    throw new AddressingException(AddressingException.Reason.OPTED_IN_MISMATCH, moduleGuid);
                }
                
            } else if (ersGuidHelper.isGuidAFolder(typedGuid)) {
                // The folder address is rebuilt from the request data instead of from the typed
                // guid.
                Guid folderGuid = makeContainerGuid(addressData);
                address = new ErsContainerAddressImpl(folderGuid);
            } else if (ersGuidHelper.isGuidALinkModule(typedGuid)) {
                // Link modules have no URL form and are refused.
                throw new AddressingException(AddressingException.Reason.LINKMODULE_URL_NOT_SUPPORTED, "");
            }
        }


        return address;
    }

    /**
     * Every make helper derives the repository URN from the request's dbid, which constructAddress
     * has already matched against databaseId.
     */
    private Guid makeViewGuid(AddressData addressData) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromDatabaseId(addressData.dbid);
        Guid objectGuid = ErsGuidHelper.makeViewGuid(repositoryUrn, addressData.container, addressData.view);
        return objectGuid;
    }

    private Guid makeObjectGuid(AddressData addressData) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromDatabaseId(addressData.dbid);
        // The object number is decimal text in the request and hexadecimal in the guid, e.g. "12"
        // becomes "c".
        Guid objectGuid = ErsGuidHelper.makeObjectGuid(repositoryUrn, addressData.container, Integer.toHexString(Integer.parseInt(addressData.object)), 0);
        return objectGuid;
    }

    private Guid makeContainerGuid(AddressData addressData) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromDatabaseId(addressData.dbid);
        Guid objectGuid = ErsGuidHelper.makeContainerGuid(repositoryUrn, addressData.container, 0);
        return objectGuid;
    }

    private Guid makeModuleGuid(AddressData addressData) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromDatabaseId(addressData.dbid);
        Guid objectGuid = ErsGuidHelper.makeModuleGuid(repositoryUrn, addressData.container, 0);
        return objectGuid;
    }

    private Guid makeBaselineGuid(AddressData addressData) {
        // The assertion states the precondition that callers set isBaselined and baselineIndex
        // first; it only runs when assertions are enabled.
        assert addressData.isBaselined : "Data does not seem to be baselined.";
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromDatabaseId(addressData.dbid);
        Guid objectGuid = ErsGuidHelper.makeBaselineGuid(repositoryUrn, addressData.container, addressData.baselineIndex);
        return objectGuid;
    }

    private Guid makeDatabaseGuid(AddressData addressData) {
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromDatabaseId(addressData.dbid);
        Guid databaseGuid = ErsGuidHelper.makeDatabaseGuid(repositoryUrn);
        return databaseGuid;
    }

    private Guid makeBaselinedObjectGuid(AddressData addressData) {
        assert addressData.isBaselined : "Data does not seem to be baselined.";
        Urn repositoryUrn = UrnUtils.getRepositoryUrnFromDatabaseId(addressData.dbid);
        // The baseline index is passed through as text, while the object number gets the same
        // decimal-to-hex conversion as in makeObjectGuid.
        Guid objectGuid = ErsGuidHelper.makeBaselinedObjectGuid(repositoryUrn, addressData.container, addressData.baselineIndex, Integer.toHexString(Integer.parseInt(addressData.object)));
        return objectGuid;
    }
    

    /**
      * Creates a Uri QueryString from a Guid. Default type is CONSOLIDATED_URI
      */
     public String makeUriQueryString(Guid objectGuid, UriType uriType,boolean isRepositoryIdPresent) {
         // Delegates with no view guid, so the legacy form omits the view pair.
         String queryString = makeUriQueryString(objectGuid, null, uriType, isRepositoryIdPresent);
         return queryString;
     } 
    
    public String makeVersionedUriQueryString(Guid objectGuid, UriType uriType) {
        // Delegates with no view guid.
        String queryString = makeVersionedUriQueryString(objectGuid, null, uriType);
        return queryString;

    }


    /**
     * Creates a Uri QueryString from a
     * Guid. Default type is CONSOLIDATED_URI
     */    
    public String makeUriQueryString(Guid objectGuid, Guid viewGuid,
			UriType uriType, boolean isRepositoryIdPresent) {

        String uri = null;

        // A null uriType is treated as CONSOLIDATED_URI; the view guid is used only by the legacy
        // form.
        if (uriType == UriType.LEGACY_ENCODED_URI) {
            uri = makeLegacyUri(objectGuid, viewGuid);
        } else if (uriType == null || uriType == UriType.CONSOLIDATED_URI) {
            // isRepositoryIdPresent decides whether the server is queried for the repository id.
            uri = makeConsolidatedConceptUri(objectGuid, isRepositoryIdPresent);
        }

        return uri;

    }
        
    public String makeVersionedUriQueryString(Guid objectGuid, Guid viewGuid, UriType uriType) {

        String uri = null;
        
        if (uriType == UriType.LEGACY_ENCODED_URI) {
            uri = makeLegacyUri(objectGuid, viewGuid);
        } else if (uriType == null || uriType == UriType.CONSOLIDATED_URI) {
            // The versioned form always includes the server repository id, fetching it on first
            // use.
            uri = makeConsolidatedUri(objectGuid);
        }

        return uri;

    }
    
    private String makeLegacyUri(Guid objectGuid, Guid viewGuid) {

        // NB: Checks should be done, and exception thrown when appropriate. 
        // viewGuids are only valid on views and modules
        StringBuffer stringBuffer = new StringBuffer();

        // The fixed values satisfy the version and prodID checks in getAddress(URI); a full result
        // looks like ?version=2&prodID=0&view=<viewId>&urn=<urn>.
        stringBuffer.append("?version=2&prodID=0");

        if(null!=viewGuid) {
            String viewId = ersGuidHelper.getViewId(viewGuid);
            stringBuffer.append("&view=");
            stringBuffer.append(viewId);
        }
        
        // The URN embeds the server repository id, which costs one server query per instance, on
        // first use.
        Urn urn = IdentityConverter.getInstance().toUrn(objectGuid, getServerDeclaredRepositoryId());
        String urnValue = urn.toUrnString();

        // legacy uris carry urn:torlavex instead of urn:rational
        String legacyUriStringRep =  urnValue.replaceAll("urn:rational:","urn:torlavex:");
        // replaceAll reads its first argument as a regular expression, but that pattern holds no
        // special characters, so every occurrence is replaced literally.
        stringBuffer.append("&urn=");
        stringBuffer.append(legacyUriStringRep);
        
        return stringBuffer.toString();
    }

    /**
     * Builds the concept urn, which has the concept id and not the live/baseline guid.
     * The server repository id is included only when isRepositoryIdPresent is set.
     */    
    private String makeConsolidatedConceptUri(Guid objectGuid,
			boolean isRepositoryIdPresent) {
		StringBuffer stringBuffer = new StringBuffer();

		Urn urn = null;

		// Without the flag, an empty repository id is passed and no server call is made.
		if (isRepositoryIdPresent) {

			urn = IdentityConverter.getInstance().toConceptUrn(objectGuid,
					getServerDeclaredRepositoryId());


		} else {

			urn = IdentityConverter.getInstance().toConceptUrn(
					objectGuid, "");

		}

		stringBuffer.append(urn.toUrnString());

		return stringBuffer.toString();
	}

    private String makeConsolidatedUri(Guid objectGuid) {

        StringBuffer stringBuffer = new StringBuffer();
        
        // Unlike the concept form, toUrn names the specific live or baseline guid, and the
        // repository id is always fetched.
        Urn urn = IdentityConverter.getInstance().toUrn(objectGuid, getServerDeclaredRepositoryId());

        stringBuffer.append(urn.toUrnString());

        return stringBuffer.toString();
    }

    private String makeConsolidatedUrl(Guid objectGuid, Guid viewGuid) {

        // NB: Checks should be done, and exception thrown when appropriate. 
        // viewGuids are only valid on views and modules
        StringBuffer stringBuffer = new StringBuffer();
        
        Urn urn = IdentityConverter.getInstance().toUrn(objectGuid, getServerDeclaredRepositoryId());
        
        stringBuffer.append(urn.toUrnString());
        
        // The suffix "/view:<id>" is added only when the object is a module or a view; for other
        // objects, a given view guid is ignored.
        if(null!=viewGuid) {
            GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(objectGuid);
            if (guidHelper.isGuidAModule(objectGuid) || guidHelper.isGuidAView(objectGuid)) {
                String viewId = ersGuidHelper.getViewId(viewGuid);
                stringBuffer.append("/view:");
                stringBuffer.append(viewId);
            }
        }

        return stringBuffer.toString();
    }

    private String getServerDeclaredRepositoryId() {
        // The script asks the server for its repository id once; the result, or an empty string
        // when null comes back, is kept for the life of the instance.
        if (null == serverDeclaredRepositoryId) {
            DxlCommand command = new DxlCommand();
            command.appendLine("string repositoryId = getRepositoryId()");
            command.appendReturnLine("repositoryId");
            serverDeclaredRepositoryId = ersComms.runDXL(command);

            if (null == serverDeclaredRepositoryId) {
                serverDeclaredRepositoryId = "";
            }
        }
        return serverDeclaredRepositoryId;
    }


    /**
     * Mutable holder filled by the parsing paths and read by constructAddress. Null fields mean
     * the part was absent, and constructAddress may set isBaselined and baselineIndex after a
     * server lookup.
     */
    private static final class AddressData {
        String version;
        String prodID;
        /**
         * Compared against the instance's databaseId.
         */
        String dbid;
        /**
         * For baselines this holds only the id part; the index is kept in baselineIndex.
         */
        String container;
        /**
         * Object number as decimal text; it is converted to hex when guids are built.
         */
        String object;
        boolean isBaselined;
        String baselineIndex;
        // default view
        String view;

        String repositoryId;
		/**
		 * Null or empty means no configuration context.
		 */
		String configurationContext;
        
        AddressData(TorlavexUrn urn) {
            addUrnData(urn.toUrnString());
            
        }

        /**
         * addUrnData never sets view, so the view comes only from this argument.
         */
        AddressData(TorlavexUrn urn, String view) {
            addUrnData(urn.toUrnString());
            this.view = view;

        }
        
        AddressData(TorlavexUrn urn, String view, String configurationContext) {
            this(urn, view);
            this.configurationContext = configurationContext;
                      
        }
        
        
        
        /**
         * Comma-separated pairs are preferred: "version=2,prodID=0,urn=..." splits into three
         * pairs, while "version=2&prodID=0" yields one piece and is split again on '&'. A query
         * with a single pair takes the '&' path with the same result.
         */
        AddressData(String query) {

            String[] nameValuePairs = query.split(",");

            if (nameValuePairs.length > 1) {
                buildFromNameValuePairs(nameValuePairs);
            } else {
                // at this point it wasn't separated by commas so try it with the
                // old &
                String[] urnNameValuePairs = query.split("&");
                buildFromNameValuePairs(urnNameValuePairs);
            }
        }

        /**
         * Pairs are matched by exact, case-sensitive name; unknown names are ignored, and a later
         * duplicate overwrites an earlier one.
         */
        private void buildFromNameValuePairs(String[] nameValuePairs) {

            String urn = null;

            for (String nameValuePair : nameValuePairs) {
                String[] values = nameValuePair.split("=");
                if ("version".equals(values[0])) {
                    version = values[1];
                } else if ("prodID".equals(values[0])) {
                    prodID = values[1];
                } else if ("dbid".equals(values[0])) {
                    dbid = values[1];
                } else if ("urn".equals(values[0])) {
                    urn = values[1];
                }
                // a container value of the form "id:index" denotes a baseline
                else if ("container".equals(values[0])) {
                    if (values[1].contains(":")) {
                        isBaselined = true;
                        // Example: "4a:3" gives container "4a", baselineIndex "3" and isBaselined
                        // true; for "4a:3:7" the text after the second colon is dropped.
                        String[] containerInfo = values[1].split(":");
                        container = containerInfo[0];
                        baselineIndex = containerInfo[1];
                    } else {
                        container = values[1];
                    }
                } else if ("object".equals(values[0])) {
                    object = values[1];
                } else if ("view".equals(values[0])) {
                    view = values[1];
                }

            }

            // The URN is applied after the loop, so its container, dbid and baseline state
            // override the separate pairs, whatever their order in the query.
            if (null != urn) {
                addUrnData(urn);
            }

        }
        
        private void addUrnData(String urnStr) {
            // Overwrites container, dbid, repositoryId and isBaselined; baselineIndex is only set
            // for baselined URNs, so an earlier value survives otherwise.
            ErsUrn urn = new ErsUrn(urnStr);

            container = urn.getContainerId();
            dbid = urn.getDatabaseId();
            repositoryId = urn.getRepositoryId();
            isBaselined = urn.isBaselined();
            if (isBaselined) {
                baselineIndex = urn.getContainerVersion();
            }

            // A negative absolute number means the URN names no object, and object keeps its
            // earlier value; otherwise the number is stored as decimal text, e.g. 42 becomes "42".
            int absNo = urn.getAbsNo();
            if (absNo >= 0) {
                object = "" + absNo;
            }
        }
    }

}
