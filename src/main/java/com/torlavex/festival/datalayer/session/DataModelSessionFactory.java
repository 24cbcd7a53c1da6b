/*
 * Contract for getting, finding and discarding cached data-model sessions keyed by universal
 * session id, repository id and user name. It also exposes an iterator over the cache.
 */
package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.Iterator;
import java.util.Map;

public interface DataModelSessionFactory
{

    public abstract DataModelSession getDataModelSession( Urn repositoryUrn,
        SessionFactory.SessionParameter... parameters );


    /**
     * The implementation returns the only cached session for this id, or null when there is none.
     */
    public abstract DataModelSession getDataModelSession( String universalSessionId );


    public abstract DataModelSession getDataModelSession( String universalSessionId,
        Urn repositoryUrn, SessionFactory.SessionParameter... parameters );


    /**
     * Closes and forgets every session filed under this universal session id.
     */
    public abstract void discardDataModelCachesForSession( String universalSessionId );


    public abstract Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> getDataModelSessionIterator();

}
