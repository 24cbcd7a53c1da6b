package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.adapter.ers.ErsDocumentAddressImpl;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeComparator;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.widget.WebConstants;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping( { "/json/doors/repository/*"
				  ,"/json/doors/repository/*"} )
public class RepositoryController extends BaseController {

	private final RmAddressing rmAddressing;
	
	public RepositoryController( MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession, RmAddressing rmAddressing ) {
		super(messageSource, rmCore, rmView, rmSession);

		this.rmAddressing = rmAddressing;
	}

	// Every method except POST is answered with an UNSUPPORTED_REQUEST_METHOD error page that
	// names POST as the supported method.
	@RequestMapping( value="/**", method = { RequestMethod.GET, RequestMethod.PUT, RequestMethod.DELETE,
									RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE} )
	public ModelAndView invalidRequestHandler(String requestMethod) {
		
		String unsupportedRequestMethod = requestMethod;
		String supportedRequestMethods = WebConstants.HttpRequestMethod.POST.name();

		ModelAndView modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(new HttpException(HttpException.Reason.UNSUPPORTED_REQUEST_METHOD, unsupportedRequestMethod, supportedRequestMethods),
																   WebConstants.MimeType.TEXT_HTML.getIdentifier(),
																   null);
		return modelAndView;
	}

	@RequestMapping( method = RequestMethod.POST )
	public ModelAndView getDatabaseRoot(){
		UserSessionContext userSessionContext = UserSession.getUserSessionContext();
		// This should only have 1 credential for it to be valid
		Urn repositoryUrn = null;
		// The assertions only run when assertions are enabled. Otherwise only the first credential
		// is used, and with no credentials repositoryUrn stays null and is passed to getRootGuid.
		assert userSessionContext.getCredentials().size() == 1;
		Iterator<Credentials> myIt = userSessionContext.getCredentials().iterator();
		if( myIt.hasNext() ){
			Credentials userCreds = myIt.next();
			repositoryUrn = userCreds.getRepositoryUrn();
		}
		assert null != repositoryUrn;
		
		Guid databaseRoot = getRmCore().getRootGuid(repositoryUrn);
		NodeResults<TreeNode> docTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(), databaseRoot);
		List<TreeNode> treeNodes = docTree.getNodes();
		
		//Sort according to the locale
		TreeNodeComparator treeNodeComp = new TreeNodeComparator(userSessionContext.getLocale());
		// Sorts the returned list in place, using the user's locale for ordering.
		Collections.sort(treeNodes, treeNodeComp);
		
		ModelAndView modelAndView = new ModelAndView(WebConstants.NodesTreeViewDefinition.VIEW_NAME);
		modelAndView.addObject("TREE_NODES", treeNodes);
		
		return modelAndView;
	}
	
	
	/**
	 * This method is used to get the child nodes for folder nodes: 
	 * at the bottom it calls a method on the RM to retrieve all child nodes   
	 * @param rootGuid
	 * @return
	 */
	@RequestMapping( value = "/getProjects", method = RequestMethod.POST )
	public ModelAndView getProjects( Guid rootGuid ){
        
		try {

			List<TreeNode> treeNodes = getRmCore().getProjects( rootGuid );
			
			//Sort according to the locale
			TreeNodeComparator treeNodeComp = new TreeNodeComparator(UserSession.getUserSessionContext().getLocale());
			Collections.sort(treeNodes, treeNodeComp);

			ModelAndView modelAndView = new ModelAndView(WebConstants.NodesTreeViewDefinition.VIEW_NAME);
			modelAndView.addObject("TREE_NODES", treeNodes);
			
			return modelAndView;
			
		} catch (UncheckedException ue) {
			
			// The key is compared by name, so only OBJECT_NOT_FOUND is handled here. Every other
			// UncheckedException propagates unchanged.
			if( ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND") ) {
				// The object being looked for was not found. We probably came here looking for a project or folder but rootGuid was unsuitable, 
				// the object could have been deleted or be of illegal type (UCM for example).
					if( rootGuid != null ) {
						GuidHelper guidHelper = GuidFactory.getGuidTypeHelper( rootGuid );
						// A GUID that is typed as a container but cannot be found is reported as
						// an error. Anything else that is not found, including a null rootGuid,
						// yields an empty view.
						if( guidHelper.isGuidAContainer(rootGuid) ) {
							// This means means the rootGuid is a valid container but cannot be found, which signifies an illegal state, so return an 
							// error to indicate there should have been some results
							ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
							modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.CONTAINER_NOT_FOUND);

							return modelAndView;
						}
					}
					
					// An empty view tells the client there are no child nodes. It is not an error.
					return new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);
					
				} else {
					throw ue;
				}
		}
		
	}

	
	/**
	 * Method used to get an unique name that helps in providing a static reference to a 
	 * Module, Folder/Project or an Object
	 * @param guid globally unique identifier of any RM object
	 * @return encoded/formatted URN
	 */
	@RequestMapping( value = "/getUrnFromGuid",
			 		 method = RequestMethod.POST )
	public ModelAndView getUrnFromGuid( WebArgumentHandler.UndecoratedGuid guid ){

		// The URN is returned undecorated, and a bad GUID fails inside getUrn, before any model is
		// built.
		Urn urn = getRmCore().getUrn(guid.guid); // this is done to get exception/error message for incorrect guid
		
		ModelAndView modelAndView = new ModelAndView(WebConstants.AddressViewDefinition.VIEW_NAME);
		modelAndView.addObject("URN", urn);
		
		return modelAndView ;
	}

	@RequestMapping( 	value = "/getVersionedGuidForOpenModuleAsPerGC", 
			 			method = RequestMethod.POST )
	public ModelAndView getVersionedGuidForOpenModuleAsPerGC( WebArgumentHandler.UndecoratedGuid guid,
														      WebArgumentHandler.UndecoratedGuid viewId,
														      String configurationContext){
		
		Guid moduleGuid;
		Urn moduleURN;
		GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid.guid);
		// A baseline GUID is mapped to its module GUID, so the URN and document address always
		// refer to the module itself.
		if( guidHelper.isGuidABaseline( guid.guid )){
			moduleGuid = IdentityConverter.getInstance().toModuleGuid( guid.guid ); // Get the module for this baseline
			moduleURN = getRmCore().getUrn( moduleGuid );
		} else {
			moduleGuid = guid.guid;
			moduleURN = getRmCore().getUrn( moduleGuid );
		}	
		 
		try{
			Guid viewGuid = viewId.guid;
			// Without a configuration context, the address is built directly from the module and
			// view GUIDs, with no call to the addressing service.
			if( configurationContext == null || configurationContext.isEmpty() ) {
				ErsDocumentAddressImpl impl = new ErsDocumentAddressImpl( moduleGuid, viewGuid );
				ModelAndView modelAndView = new ModelAndView( WebConstants.DocumentAddressViewDefinition.VIEW_NAME );
				modelAndView.addObject("DOCUMENT_ADDRESS", impl);
				
				return modelAndView;
			}
			
			// This cast assumes getUrn returns a TorlavexUrn. Otherwise a ClassCastException is
			// thrown, which the catch below turns into an error view.
			Address address = rmAddressing.getAddress((TorlavexUrn) moduleURN, viewGuid.toString(), configurationContext );
			
			// Soft-deleted and unsupported destinations are filtered the same way here as in the
			// URL and URN lookups.
			return interpretURI( address ) ;
			
			
			
		}catch(Exception e){
			//Return an error view with the exception as a part of the model
			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME); 
			modelAndView.addObject("REASON", e);	
			 
			return modelAndView;
		}                                                                      
	}

	/**
	 * Method used to get the GUID from an unique name that helps in providing 
	 * a static reference to a Module, Folder/Project or an Object.<br> 
	 * 
	 * @param urn encoded/formatted URN
	 * @return guid globally unique identifier of any RM object
	 */
	@RequestMapping( value = "/getGuidFromUrn",
			 		 method = RequestMethod.POST )
	public ModelAndView getGuidFromUrn( TorlavexUrn urn ){
		
		Address address = rmAddressing.getAddress( urn );
		ModelAndView modelAndView = new ModelAndView(WebConstants.AddressViewDefinition.VIEW_NAME);
		
		// Only OBJECT, MODULE and CONTAINER destinations produce a GUID. Any other type ends in an
		// InternalException, which propagates to the caller instead of being turned into an error
		// view.
		if( address.getDestinationType().equals(Address.DestinationType.OBJECT )) {
			modelAndView.addObject("GUID", ((ObjectAddress)address).getObjectGuid() );
		} else if( address.getDestinationType().equals(Address.DestinationType.MODULE)) {
			modelAndView.addObject("GUID",  ((DocumentAddress)address).getDocumentGuid());
		} else if ( address.getDestinationType().equals(Address.DestinationType.CONTAINER) ){
			modelAndView.addObject("GUID", ((ContainerAddress)address).getContainerGuid() );
		} else {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION, "URN Cannot be understood: " + urn );
		}

		return modelAndView ;
	}

	/**
	 * This method is used to get the user settings from the server    
	 * @return ModelAndView holding the user settings
	 */
	@RequestMapping(value = "/getUserSettings", method = RequestMethod.POST)
	public ModelAndView getUserSettings(){
		try{

			ModelAndView modelAndView = new ModelAndView( WebConstants.GetUserSettingsViewDefinition.VIEW_NAME );
			
			String userSettings = this.getRmSession().getUserSettings();
			modelAndView.addObject( "USER_SETTINGS", userSettings );
			
			return modelAndView;
			
		}catch(Exception e){
			//Return an error view with the exception as a part of the model
			ModelAndView modelAndView = new ModelAndView( WebConstants.ErrorViewDefinition.VIEW_NAME );
			modelAndView.addObject("REASON", e);
			return modelAndView;
		}


	}

	/**
	 * A proxy service for the setUserSettings method of the RmSession.    
	 * @param userSettings settings to be saved
	 * @return ModelAndView
	 */
	@RequestMapping(value = "/setUserSettings", method = RequestMethod.POST)
	public ModelAndView setUserSettings( String userSettings ) {
		try{

			ModelAndView modelAndView = new ModelAndView( WebConstants.EmptyViewDefinition.VIEW_NAME );

			// A null userSettings throws here. The catch turns this into an error view, and
			// nothing is saved.
			this.getRmSession().setUserSettings( userSettings.toString() ); 
			
			return modelAndView;
			
		}catch(Exception e){
			
			//Return an error view with the exception as a part of the model
			ModelAndView modelAndView = new ModelAndView( WebConstants.ErrorViewDefinition.VIEW_NAME );
			modelAndView.addObject( "REASON", e);	
			 
			return modelAndView;
		}
	}
	
	/**
	 * The goal is to open a document provided the Urn is valid
	 * @param urn - Urn of module/object  
	 * @return ModelAndView holding the address
	 * @see {@link InternalException}
	 * @see {@link AddressingException}
	 *
	 * <b>Note:</b> The Addressing component expects the whole Urn and hence to ensure that we pass the correct parameter as urn
	 * from the calling component
	 */
	@RequestMapping( value = "/openDocFromUrn", method = RequestMethod.POST )
	public ModelAndView openDocFromUrn( TorlavexUrn urn ) {
		
		Address address = rmAddressing.getAddress( urn ); 
		// Only object and document addresses can be opened. Containers and databases are rejected
		// before the model is built.
		if( ! ( address instanceof ObjectAddress ) && ! (address instanceof DocumentAddress) ){
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION, "URN Cannot be understood: " + urn );
		}

		ModelAndView modelAndView = new ModelAndView( WebConstants.AddressViewDefinition.VIEW_NAME );
		modelAndView.addObject("ADDRESS", address);				
	
		return modelAndView;
	}
	
	/* Interpret the URL to get the necessary entity package
	 * Specs : 
	 *		For an invalid URL, it must send a error response object
	 *		A valid module object or a module URL is resolved to its address    
	 * @param url URL of a module or object
	 */
	@RequestMapping(value = "/interpretURL", method = RequestMethod.POST)
	public ModelAndView interpretURL( String url ){

		try {
			URI doorsURI = new URI( url );
			// The true flag lets the lookup resolve URLs the user cannot access. interpretURI then
			// applies the soft-delete checks. A malformed URL fails in the URI constructor and is
			// returned as an error view.
			Address result = rmAddressing.getAddress( doorsURI, true /* allow inaccessible URL */ );
			return interpretURI( result );	
		}catch(Exception e){
			//Return an error view with the exception as a part of the model
			ModelAndView modelAndView = new ModelAndView( WebConstants.ErrorViewDefinition.VIEW_NAME );
			modelAndView.addObject("REASON", e);
			
			return modelAndView;
		}
		
	}

	/**
	 * Interpret URN to get the necessary entity type package
	 * @param urn URN of a module or object 
	 * @param view view to open, empty for none
	 * @param configurationContext target configuration context
	 * @return ModelAndView describing the address
	 */
    @RequestMapping( value = "/interpretURN", method = RequestMethod.POST )
    public ModelAndView interpretURN( TorlavexUrn urn, String view, String configurationContext ) {
    	Address result = null;
    	
    	try{
    		// Only the empty string resolves without a view. A null view takes the else branch and
    		// is passed through as null.
    		if ( "".equals( view )) {
    			try {
    				result = rmAddressing.getAddress( urn, null, configurationContext);
    			} catch( AddressingException addressingException ) {
    				// Attempt a recovery
    				if( AddressingException.Reason.OPTED_IN_MISMATCH == addressingException.getReason() ) {
    					// TODO: Should we be checking that this call succeeds??
    					result = rmAddressing.getAddress( urn, null, configurationContext, true /* allowOptedInMismatch */ );
    				}
    	    		// Rethrowing even after a successful retry is what makes the outer catch build
    	    		// the recovery view: it sees OPTED_IN_MISMATCH with a non-null result. If the
    	    		// retry also fails, result stays null and the plain error view is returned.
    	    		throw addressingException;
    			}
    		} else {
	    		try {
	    			// Both branches follow the same retry pattern and must change together. Only
	    			// the view argument differs.
	    			result = rmAddressing.getAddress( urn, view, configurationContext);
	    		} catch( AddressingException addressingException ) {
	    			// Attempt a recovery
	    			if( AddressingException.Reason.OPTED_IN_MISMATCH == addressingException.getReason() ) {
	    				// TODO: Should we be checking that this call succeeds??
	    				result = rmAddressing.getAddress( urn, view, configurationContext, true /* allowOptedInMismatch */ );
	    			}
		    		throw addressingException;
	    		}
    		}
    		
    		return interpretURI( result );
    		
	    	} catch( Exception e ) {
	    		// ** APPLICATION SPECIFIC ** - for a specific exception condition, extract more information to support the recovery mechanism
	    		if( null != result && e instanceof AddressingException &&
	    			((AddressingException)e).getReason() == AddressingException.Reason.OPTED_IN_MISMATCH ) {
	
	    			// pull out the pieces to allow the user to correct the issue - this should probably be a special model and associated view, 
	    			// but for now we can simply return what we -do- have as an attribute map
	    			Guid documentGuid = null;
	    			Guid objectGuid = null;
	    			Guid viewGuid = null;
	    			if( result.getDestinationType() == Address.DestinationType.OBJECT ) {
	    				ObjectAddress objectAddress = ((ObjectAddress)result);
	    				documentGuid = objectAddress.getDocumentGuid();
	    				objectGuid = objectAddress.getObjectGuid();
	    				viewGuid = objectAddress.getViewGuid();
	    			} else if( result.getDestinationType() == Address.DestinationType.MODULE ) {
	    				DocumentAddress documentAddress = (DocumentAddress)result;
	    				documentGuid = documentAddress.getDocumentGuid();
	    				objectGuid = null;
	    				viewGuid = documentAddress.getViewGuid();
	    			}
	    			
    				// This view is only reached for OPTED_IN_MISMATCH with a resolved address. It
    				// hands back the document, object and view GUIDs so the client can offer a way
    				// to correct the configuration. For a MODULE address the object GUID is null.
    				// For any other destination type all three GUIDs are null.
    				ModelAndView modelAndView = new ModelAndView(WebConstants.RecoveryFromOptedInMismatchViewDefinition.VIEW_NAME);
    				modelAndView.addObject("REASON", e);
    				modelAndView.addObject("DOCUMENT_GUID", documentGuid );
    				modelAndView.addObject("OBJECT_GUID", objectGuid );
    				modelAndView.addObject("VIEW_GUID", viewGuid );
    				
	    			return modelAndView;
	    		}

	    		//Return an error view with the exception as a part of the model
	    		ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
	    		modelAndView.addObject("REASON", e);

	    		return modelAndView;
	    	}
    }

	@RequestMapping(value = "/interpretAbsoluteNumber", method = RequestMethod.POST)
	public ModelAndView interpretAbsoluteNumber( String absNo,
								  				 WebArgumentHandler.UndecoratedGuid documentGuid,
								  				 WebArgumentHandler.UndecoratedGuid viewGuid) {
		try{
			// figure out is this actually an absolute number or are we really looking up a heading number
			boolean isHeadingNumber = absNo.endsWith(".") || absNo.endsWith("-");
			if( isHeadingNumber ) {
				// trim the trailing tokens
				absNo = absNo.replaceFirst("\\.+$", "");
				absNo = absNo.replaceFirst("\\-+$", "");
				
				// A null viewGuid is passed on as null rather than dereferenced. The same applies
				// to the address lookup below.
				AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid.guid, viewGuid == null ? null : viewGuid.guid);
				ViewElement ve = getRmView().getViewElementByObjectNumber(appliedViewId, absNo);
				if( null == ve ) {
					ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
					modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND);
									
					return modelAndView;
				}
				// The heading is replaced by the object's absolute number, so the address lookup
				// below always receives an absolute number.
				absNo = Long.toString(ve.getAbsoluteNumber());
			} else {
				// remove prefix
				AttributeValueList avl = getRmCore().getAllAttributeValues(documentGuid.guid);
				// Absolute numbers may be entered with the module's "Prefix" attribute in front,
				// for example "REQ12" with prefix "REQ" gives "12". With no Prefix attribute the
				// input is used unchanged.
				AttributeValue av = avl.getAttributeValue("Prefix");
				if (av != null) {
					DrmlValue value = av.getValue();
					String prefx = DrmlTransformations.transformValueToPlainTextString(value);
					absNo = removePrefix(absNo, prefx);
				}
			}
			
			Address result = rmAddressing.getAddress( documentGuid.guid, viewGuid == null ? null : viewGuid.guid, absNo );
			
			return interpretURI( result );	
			
		}catch(Exception e){
			
			//Return an error view with the exception as a part of the model
			ModelAndView modelAndView = new ModelAndView( WebConstants.ErrorViewDefinition.VIEW_NAME );
			modelAndView.addObject("REASON", e);
			
			return modelAndView;
		}
		
	}
	
	private String removePrefix(String absNo, String prefix) {

		// An empty prefix matches every input and removes nothing. A prefix that does not lead the
		// input is ignored, so "12" stays "12".
		if (absNo.startsWith(prefix)){
			absNo = absNo.substring(prefix.length());
		}
		return absNo;
	}
	
	private ModelAndView interpretURI(Address result) {
		
		if ( null != result ) {

			if ( result.getDestinationType() == Address.DestinationType.OBJECT ) {
				ObjectAddress objAddress =  (ObjectAddress)result;
				
				// First check if the object is soft deleted or not
				boolean useDefaultView = true;
				// Visibility is computed before the document check, but a soft-deleted document
				// takes precedence. In that case the object-level result is never reported.
				boolean objectShownInView = getRmView().isObjectShownInView( objAddress.getObjectGuid(), objAddress.getViewGuid(), useDefaultView );
				// need to check if document is soft deleted later
				boolean documentSoftDeleted = getRmCore().isSoftDeleted(objAddress.getDocumentGuid());
				if( documentSoftDeleted ) {
					ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
					modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.DOCUMENT_SOFT_DELETED);
									
					return modelAndView;
				} else if( false == objectShownInView ) {
					ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
					modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.OBJECT_SOFT_DELETED);
					
					return modelAndView;
					
				}

					
				ModelAndView modelAndView = new ModelAndView(WebConstants.ObjectAddressViewDefinition.VIEW_NAME);
				modelAndView.addObject("OBJECT_ADDRESS", objAddress);	
				
				return modelAndView;
				
			} else if ( result.getDestinationType() == Address.DestinationType.MODULE ) {
				DocumentAddress docAddress =  (DocumentAddress)result;
				
				// need to check if document is soft deleted later
				boolean documentSoftDeleted = getRmCore().isSoftDeleted(docAddress.getDocumentGuid());
				if( documentSoftDeleted ) {
					ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
					modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.DOCUMENT_SOFT_DELETED);
									
					return modelAndView;
				}
				
				ModelAndView modelAndView = new ModelAndView(WebConstants.DocumentAddressViewDefinition.VIEW_NAME);
				modelAndView.addObject("DOCUMENT_ADDRESS", docAddress);
					
				return modelAndView;
				
			} else if ( result.getDestinationType() == Address.DestinationType.CONTAINER ) {
				// Folder and database addresses resolve correctly but are rejected here. Callers
				// that catch Exception turn this into an error view.
				throw new AddressingException( AddressingException.Reason.FOLDER_URL_NOT_SUPPORTED, "" );
			} else if ( result.getDestinationType() == Address.DestinationType.DATABASE ) {
				throw new AddressingException( AddressingException.Reason.DATABASE_URL_NOT_SUPPORTED, "" );
			} 
			
		}
		
		// Reached for a null address and for any destination type not handled above. The client
		// receives an empty view rather than an error.
		return new ModelAndView( WebConstants.EmptyViewDefinition.VIEW_NAME );
		
	}

	/**
	 * This method gets all the available Global Configuration servers configured in DOORS.
	 * @return a view holding the servers map, or an empty view if there are none
	 */
	@RequestMapping(value = "/getAllGCServers", method = RequestMethod.POST)
	public ModelAndView getAllGCServers() {
		try {
			Map<String,String> gcServers = getRmSession().getGlobalConfigurationServers();
			
			// no point sending empty content to the Client side
			if( !gcServers.isEmpty() ) {
			
				ModelAndView modelAndView = new ModelAndView( WebConstants.GlobalConfigurationServersViewDefinition.VIEW_NAME ); 
				modelAndView.addObject( "GLOBAL_CONFIGURATION_SERVERS", gcServers );
				
				return modelAndView;
			}
		} catch( Exception e ) {
			//Return an error view with the exception as a part of the model
			ModelAndView modelAndView = new ModelAndView( WebConstants.ErrorViewDefinition.VIEW_NAME );
			modelAndView.addObject("REASON", e);
			
			return modelAndView;
		}
		
		return new ModelAndView( WebConstants.EmptyViewDefinition.VIEW_NAME );
	}
	
}
