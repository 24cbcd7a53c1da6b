/*
 * Caches DataModelSession objects in a concurrent map keyed by universal session id, repository id
 * and user name. The URN lookups build a key, return a cached session on a hit, and on a miss
 * construct a session and store it with putIfAbsent, so that concurrent creators end up returning
 * one cached instance. Other methods find sessions by universal session id alone, and they close
 * and evict them either for one universal session or, on shutdown, for all. Closing a session
 * requires the caller to own the session lock, because DataModelSession.close asserts it.
 */
package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.DWAShutdownAware;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataModelSessionFactoryImpl
    implements DataModelSessionFactory, DWAShutdownAware
{
    /**
     * Key is universal session id, repository id and user name; a missing key means no session
     * exists yet for that combination.
     */
    private final ConcurrentHashMap<DataModelSessionKey, DataModelSession> dataModelSessionMap = new ConcurrentHashMap<DataModelSessionKey, DataModelSession>();
    
    public DataModelSessionFactoryImpl()
    {
       
    }
    
    /**
     * Returns a DataModelSession
     */ 
    public DataModelSession getDataModelSession( Urn repositoryUrn
                                               , SessionFactory.SessionParameter... parameters
                                               )
    {
        // The universal session id comes from the current UserSession context, unlike the overload
        // that receives it as an argument.
        UserSessionContext userSessionContext = UserSession.getUserSessionContext();
        
        long start = System.currentTimeMillis();
        
        try
        {
            // The user name is looked up for the URN, so two users on the same universal session
            // and repository get separate sessions.
            DataModelSessionKey cacheKey =  new DataModelSessionKey(  userSessionContext.getUniversalSessionIdentifier()
                                                                   ,  repositoryUrn.getRepositoryId()
                                                                   ,  UserSession.getUserNameForUrn( repositoryUrn )
                                                                   );
        

            // check the cache before creating a new DataModelSession
            DataModelSession dataModelSession = getDataModelSessionFromCache( cacheKey );
            
    
            if( dataModelSession != null )
            {
                LogSystem.debug( getClass(), "cache hit {0}", new Object[] { cacheKey } );
                return dataModelSession;
            }
            
            LogSystem.debug( getClass(), "cache miss {0}", new Object[] { cacheKey } );
            
            // go ahead and create the DataModelSession
            dataModelSession = createDataModelSession(    repositoryUrn
                                                        , parameters
                                                       );
    
           // another thread may have cached a session meanwhile; return whichever is in the cache
           dataModelSessionMap.putIfAbsent( cacheKey, dataModelSession );
                 
           return dataModelSessionMap.get( cacheKey );
        }
        catch(Throwable t){ 
            t.printStackTrace();
            throw new InternalError();
        }
        finally{
            
            // Log the time to complete
            LogSystem.debug( getClass(), "completed data model lookup - duration {0} (ms) : ", new Object[]{ System.currentTimeMillis() - start } );            
        }
    }
    
   
    
    /**
     * Always constructs a new session and never reads or writes the cache.
     */
    public DataModelSession createDataModelSession( Urn repositoryUrn
                                                  , SessionFactory.SessionParameter... parameters )
    {
        DataModelSession dataModelSession = new DataModelSession(   repositoryUrn
                                                                  , parameters
                                                                  );
        return dataModelSession;
    }
    
    public DataModelSession getDataModelSessionFromCache( DataModelSessionKey cacheKey )
    {
        LogSystem.debug( getClass(), "looking for a DataModelSession to cache using {0}", new Object[] { cacheKey } );
        
        return dataModelSessionMap.get( cacheKey );
    }
    
    public Iterator<Map.Entry<DataModelSessionKey, DataModelSession>> getDataModelSessionIterator()
    {
        return dataModelSessionMap.entrySet().iterator();
    }

    
    /**
     * A plain put, so an existing entry for the key is replaced without being closed.
     */
    public void addDataModelSessionToCache( DataModelSessionKey cacheKey, DataModelSession dataModelSession )
    {
        LogSystem.debug( getClass(), "adding {0} to cache using {1}", new Object[] { dataModelSession, cacheKey } );
        
        dataModelSessionMap.put( cacheKey, dataModelSession );
    }
    
    public void removeDataModelSessionFromCache( DataModelSessionKey cacheKey )
    {
        LogSystem.debug( getClass(), "removing dataModelSesion from cache using {0}", new Object[] { cacheKey } );
        
        dataModelSessionMap.remove( cacheKey );
    }
    
    /**
     * Closes each cached session and then removes its key. ConcurrentHashMap iterators are weakly
     * consistent, so removing entries during the loop does not throw
     * ConcurrentModificationException.
     */
    public void shutdown()
    {
        if( null != this.dataModelSessionMap.keySet() )
        {
            Iterator<DataModelSessionKey> cacheKeys = dataModelSessionMap.keySet().iterator();

            while( cacheKeys.hasNext() )
            {
                DataModelSessionKey cacheKey = cacheKeys.next();

                DataModelSession dataModelSession = getDataModelSessionFromCache( cacheKey );

                LogSystem.debug( getClass(), "closing down DataModelSession: {0}", new Object[] { dataModelSession } );

                // close asserts the session lock and throws if the session is already closed, and
                // either failure stops the loop and leaves the remaining sessions open and cached.
                dataModelSession.close();

                removeDataModelSessionFromCache( cacheKey );
            }
        }
    }
    
    
    /**
     * Matches on the universal session id only, so sessions for every repository and user under
     * that id are closed and evicted. An unknown id matches nothing and changes nothing.
     */
    public void discardDataModelCachesForSession( String universalSessionId )
    {
        Iterator<DataModelSessionKey> cacheKeys = dataModelSessionMap.keySet().iterator();
        
        while( cacheKeys.hasNext() )
        {
            DataModelSessionKey cacheKey = cacheKeys.next();
            
            if( cacheKey.universalSession.equals( universalSessionId ) )
            {
                DataModelSession dataModelSession = getDataModelSessionFromCache( cacheKey );
                
                LogSystem.debug( getClass(), "closing down DataModelSession: {0}", new Object[] { dataModelSession } );
            
                dataModelSession.close();
        
                removeDataModelSessionFromCache( cacheKey );
            }
            
        }
    }
    

     /**
      * Scans every key. It returns null when nothing matches and throws
      * MULTIPLE_DATA_MODELS_UNSUPPORTED as soon as a second key matches. For example, keys
      * u1@s1@r1 and u1@s1@r2 with id s1 throw.
      */
     public DataModelSession getDataModelSession( String universalSessionId )
    {
        Iterator<DataModelSessionKey> cacheKeys = dataModelSessionMap.keySet().iterator();
        
        DataModelSession dataModelSession = null;
        
        while( cacheKeys.hasNext() )
        {
            DataModelSessionKey cacheKey = cacheKeys.next();
            
            if( cacheKey.universalSession.equals( universalSessionId ) )
            {
                if( dataModelSession != null )
                {
                    throw new DataModelException(DataModelException.Reason.MULTIPLE_DATA_MODELS_UNSUPPORTED);
                }
                
                dataModelSession = getDataModelSessionFromCache( cacheKey );
                
                LogSystem.debug( getClass(), "Getting the DataModelSession: {0}", new Object[] { dataModelSession } );
            }
            
        }
        return dataModelSession;
    }

    /**
     * Same flow as the URN-only overload, except that the caller supplies the universal session
     * id.
     */
    public DataModelSession getDataModelSession( String universalSessionId
                                               , Urn repositoryUrn
                                               , SessionFactory.SessionParameter... parameters )
    {
        long start = System.currentTimeMillis();
        
        try
        {
            DataModelSessionKey cacheKey =  new DataModelSessionKey( universalSessionId
                                                                   , repositoryUrn.getRepositoryId()
                                                                   , UserSession.getUserNameForUrn( repositoryUrn ) );
        
            // check the cache before creating a new DataModelSession
            DataModelSession dataModelSession = getDataModelSessionFromCache( cacheKey );
            
    
            if( dataModelSession != null )
            {
                LogSystem.debug( getClass(), "cache hit {0}", new Object[] { cacheKey } );
                return dataModelSession;
            }
            
            LogSystem.debug( getClass(), "cache miss {0}", new Object[] { cacheKey } );
            
            // go ahead and create the DataModelSession
            dataModelSession = createDataModelSession(    repositoryUrn
                                                        , parameters
                                                       );
    
           // another thread may have cached a session meanwhile; return whichever is in the cache
           dataModelSessionMap.putIfAbsent( cacheKey, dataModelSession );
                 
           return dataModelSessionMap.get( cacheKey );
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            throw new InternalError();
        }
        finally
        {
            // Log the time to complete
            LogSystem.debug( getClass(), "completed data model lookup - duration {0} (ms) : ", new Object[]{ System.currentTimeMillis() - start } );
        }
    }
    
    /**
     * Map key made from three strings, all of which must be non-null because equals and hashCode
     * dereference each one. toString renders it as user@session@repository, for example u1@s1@r1.
     */
    public static class DataModelSessionKey
    {
        private static final long serialVersionUID = 1L;

        private String universalSession;
        private String repositoryId;
        private String userName;

        public DataModelSessionKey( String universalSession
                                  , String repositoryId
                                  , String userName
                                  )
        {
            this.universalSession = universalSession;
            this.repositoryId = repositoryId;
            this.userName = userName;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( obj == null || !( obj instanceof DataModelSessionKey ) )
                return false;

            return (((DataModelSessionKey)obj).universalSession.equals( universalSession ) &&
                    ((DataModelSessionKey)obj).repositoryId.equals( repositoryId ) &&
                    ((DataModelSessionKey)obj).userName.equals( userName ));
        }

        @Override
        public int hashCode()
        {
            // XOR of the three hashes. Keys whose three strings are the same but sit in different
            // fields hash alike, and equals still tells them apart.
            int result = repositoryId.hashCode();
            result ^= universalSession.hashCode();
            result ^= userName.hashCode();
            return result;
        }

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append( userName );
            sb.append( "@" ).append( universalSession );
            sb.append( "@" ).append( repositoryId );
            return sb.toString();
        }
        
        public String getUniversalSession()
        {
            return universalSession;
        }
    }

   
}
