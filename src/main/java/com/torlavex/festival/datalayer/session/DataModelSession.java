/*
 * Wraps one repository server connection and the managers built over it, and passes most queries
 * straight to that connection. A session starts either from a repository URN, which yields the
 * server URL, user name and password, or from a context made by suspend, which carries a server
 * context and the root database GUID. Both paths then build the managers through setupManagers and
 * mark the session open. The root Database object is built on the first getRootDatabase call and
 * pinned in the object manager until close or suspend unpins it. Close and suspend both drop the
 * managers and leave the session closed, so close, suspend, keepAlive and getRootDatabase throw
 * afterwards.
 */
package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.datamodel.api.ConfigurationAccessor;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.base.DataModelUtilitiesImpl;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.impl.data.ConfigurationAccessorImp;
import com.torlavex.festival.datamodel.impl.data.DataObjectManager;
import com.torlavex.festival.datamodel.impl.data.DataObjectManagerImp;
import com.torlavex.festival.datamodel.impl.data.DatabaseImp;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemManager;
import com.torlavex.festival.generalservices.authentication.Session;
import com.torlavex.festival.generalservices.authentication.SessionContext;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.Collection;
import java.util.Map;

public class DataModelSession
    implements Session
{
    private ServerInterface      serverInterface;
    /**
     * Stays null until the first getRootDatabase call; close and suspend set it back to null after
     * unpinning it.
     */
    private Database             homeDatabase           = null;
    private DataModelUtilities   dataModelUtilities     = null;
    private TypeSystemManager    typeSystemManager;
    private DataObjectManager    dataObjectManager;
    private ConfigurationAccessor configurationManager;
    /**
     * GUID of the root database: asked of the server on a fresh start, copied from the context on
     * resume, and refreshed from the live Database object by suspend.
     */
    private Guid                 databaseGuid;
    /**
     * Both constructors use a local variable of the same name, so this field stays null until
     * getRepositoryId asks the server and caches the answer.
     */
    private String               repositoryId;
    /**
     * Set to true only as the last step of a constructor and to false by close or suspend; the
     * state checks in close, suspend, keepAlive and getRootDatabase read it.
     */
    private boolean              isOpen;
    
    public DataModelSession( Urn repositoryUrn
                           , SessionFactory.SessionParameter... parameters
                           )

    {
        // A caller can pass an explicit null array to the varargs parameter; replacing it with an
        // empty array means the managers always receive a non-null array.
        if( parameters == null )
        {
            parameters = new SessionFactory.SessionParameter[ 0 ];
        }
        
        // The URN yields both the server URL and, through UserSession, the credentials stored for
        // that URN.
        String serverUrl = UrnUtils.getUrlFromUrn( repositoryUrn );
        String username = UserSession.getUserNameForUrn( repositoryUrn );
        String password = UserSession.getPasswordForUrn( repositoryUrn );
        
        LogSystem.debug( getClass(), "DataModelSession created for:{0} ({1})",new Object[]{ username, serverUrl });
        
        // The repository id taken from the URL selects the ServerInterfaceFactory and names the
        // repository for the new connection.
        String repositoryId  = UrnUtils.getRepositoryFromUrl( serverUrl );

        // create the underlying connection
        serverInterface = ServerInterfaceFactory.getFactory( repositoryId )
                       .makeServerInterface( repositoryId, username, password );
        
        // get the root Database UUID
        databaseGuid = serverInterface.getDatabaseRootNodes();
        
        // Must run after serverInterface and databaseGuid are set, because the managers are built
        // from both.
        setupManagers( parameters );
        
        isOpen = true;
    }
    

    

    /**
     * Resumes from a context made by suspend. Here the factory is chosen by the server context
     * URL, while the fresh constructor chooses it by repository id.
     */
    public DataModelSession( DataModelSessionContext context )
    {
        LogSystem.info( getClass()
                      , "Resuming session: {0}"
                      , new Object[] { context }
                      );
        
        ServerContext serverContext = context.getServerContext();
        
        ServerInterfaceFactory factory;
        factory = ServerInterfaceFactory.getFactory( serverContext.getUrl() );
        
        String repositoryId = UrnUtils.getRepositoryFromUrl( serverContext.getUrl() );
        
        serverInterface = factory.makeServerInterface( serverContext
                                                     , repositoryId
                                                     );
        
        // the most important information in the context is the root
        // database id, simply copy it over to our new Session
        databaseGuid = context.getHomeDatabaseGuid();
        
        // The context returns a copy of its parameter array and never returns null, so no null
        // check is needed here.
        setupManagers( context.getSessionParameters() );
        
        isOpen = true;
    }
    
    /**
     * The type system manager is built first because the data object manager takes it as an
     * argument. Each call replaces all four managers.
     */
    private void setupManagers( SessionFactory.SessionParameter[] parameters )
    {
        typeSystemManager = new TypeSystemManager( serverInterface, databaseGuid, parameters );
        dataObjectManager = new DataObjectManagerImp( serverInterface, typeSystemManager, parameters );
        dataModelUtilities = new DataModelUtilitiesImpl( serverInterface );
        configurationManager = new ConfigurationAccessorImp( serverInterface );
    }
    
    /**
     * The caller must own the session lock. A second close, or a close after suspend, throws
     * INVALID_SESSION_STATE. The home database is unpinned while the data object manager still
     * exists, and only then is the reference dropped.
     */
    public void close()
    {
        UserSession.assertSessionLockOwned();
        
        if( !isOpen )
        {
            throw new InvalidMethodException( InvalidMethodException.Reason.INVALID_SESSION_STATE );
        }
        
        if( homeDatabase != null )
        {
            dataObjectManager.removePermanentObject( homeDatabase );
        }
        homeDatabase = null;
        dataObjectManager = null;
        typeSystemManager = null;
        configurationManager = null;
        // The connection is closed only after the managers that use it have been released.
        serverInterface.close();
        serverInterface = null;
        isOpen = false;
    }

    public DataModelUtilities getDataModelUtilities()
    {
        return dataModelUtilities;
    }
    
    public ConfigurationAccessor getConfigurationManager()
    {
        return configurationManager;
    }

    /**
     * Moves the live server state and the root database GUID into a context that the resume
     * constructor accepts, then leaves this session closed. The context's parameters stay at its
     * empty default because none are set here, so a resumed session builds its managers with no
     * parameters.
     */
    public SessionContext suspend()
    {
        UserSession.assertSessionLockOwned();
        if( !isOpen )
        {
            throw new InvalidMethodException( InvalidMethodException.Reason.INVALID_SESSION_STATE );
        }
        
        DataModelSessionContext context = new DataModelSessionContext();
        
        ServerContext serverContext = serverInterface.suspend();
        context.setServerContext( serverContext );
        
        // store root database guid to context
        if( homeDatabase != null )
        {
            dataObjectManager.removePermanentObject( homeDatabase );
            // The GUID held by the live Database object takes precedence over the one stored at
            // startup.
            databaseGuid = homeDatabase.getGuid();
        }
        context.setHomeDatabaseGuid( databaseGuid );
        
        homeDatabase = null;
        
        dataObjectManager = null;
        typeSystemManager = null;
        serverInterface = null;
        configurationManager = null;
        isOpen = false;
        
        return context;
    }
    
    /**
     * Unlike close, suspend and getRootDatabase, this does not assert ownership of the session
     * lock; it only checks that the session is open.
     */
    public void keepAlive()
    {
        if( !isOpen )
        {
            throw new InvalidMethodException( InvalidMethodException.Reason.INVALID_SESSION_STATE );
        }
        serverInterface.keepAlive();
    }
    
    /**
     * Builds the root Database once. Later calls return the same object until close or suspend
     * clears it.
     */
    public Database getRootDatabase()
    {
        UserSession.assertSessionLockOwned();
        if( !isOpen )
        {
            throw new InvalidMethodException( InvalidMethodException.Reason.INVALID_SESSION_STATE );
        }
        if( homeDatabase == null )
        {
            // we may have to create the Database object
            homeDatabase = new DatabaseImp( databaseGuid
                                         , dataObjectManager
                                         , typeSystemManager
                                         );
            // Order matters: the server sets up the home database and its OSLC configuration
            // before it fills in the base information. The object is pinned only after these three
            // steps succeed.
            serverInterface.setupHomeDatabase( homeDatabase );

            serverInterface.initialiseOSLCConfiguration();
            
            serverInterface.updateBaseInformation( homeDatabase );
            
            // Add the Database to the DataObjectCache - from now on
            // the database cannot be GC'd since the DataObjectCache
            // keeps a permanent reference to the Database.
            dataObjectManager.addPermanentObject( homeDatabase );
            
            // The type system is synchronized only when the server reports that this is needed at
            // initialisation.
            if( serverInterface.needsSyncOnInit() )
            {
                typeSystemManager.synchronize();
            }
        }
        
        return homeDatabase;
    }
    
    /**
     * This and the delegates below do not check isOpen, so they need an open session whose
     * serverInterface is still set.
     */
    public String getUserSettings()
    {
        return serverInterface.getUserSettings();
    }

    public void setUserSettings( String userSettings )
    {
        serverInterface.setUserSettings( userSettings );
    }
    
    /**
     * Requires the session lock and an earlier getRootDatabase call, because homeDatabase is null
     * until then.
     */
    public void invalidateAll( long sequence )
    {
        UserSession.assertSessionLockOwned();
        homeDatabase.invalidateAll( sequence );
    }

    public void updateOSLCConfiguration() {
        serverInterface.initialiseOSLCConfiguration();
    }
    
    public void filterResources(Collection<String> uris, String oslcSelect) {
        serverInterface.filterResources(uris, oslcSelect);
    }
    
    public String runOSCLDXLService(String serviceName, String argList)
    {
        return serverInterface.runOSCLDXLService(serviceName, argList);
    }
    
    public boolean checkAccess(String uri)
    {
        return serverInterface.checkAccess(uri);
    }
    
    public Collection<String> getAllRequirements(String uri)
    {
        return serverInterface.getAllRequirements(uri);
    }
    
    public Collection<String> getAclInheritingResources(String resourceUri)
    {
    	return serverInterface.getAclInheritingResources(resourceUri);    	
    }
    
    public Collection<String> getAttributeInheritingRequirements(String resourceUri, String attrdefId)
    {
        return serverInterface.getAttributeInheritingRequirements(resourceUri, attrdefId); 
    }
    
	public String getRepositoryId() {
		if (repositoryId == null) {
			repositoryId = serverInterface.getRepositoryId();
		}
		return repositoryId;
	}
	
	public UserRecord getUserResource(String uri)
	{
	    return serverInterface.getUserResource(uri);
	}
	
	public UserRecord getUserRecord(String userName)
    {
        return serverInterface.getUserRecord(userName);
    }
	
	public Map<String, Boolean> getLinkDiscoveryUserSettings()
	{
		return serverInterface.getLinkDiscoveryUserSettings();
	}
	
	public ViewDefinition getView(Guid moduleGuid, Guid viewId)
	{
	    return serverInterface.getView(moduleGuid, viewId);
	}
}
