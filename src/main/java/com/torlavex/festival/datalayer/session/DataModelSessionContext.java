/*
 * Holds what a suspended DataModelSession needs in order to resume: the server context, the root
 * database GUID and the session parameters. DataModelSession.suspend fills it, and the resume
 * constructor reads it back.
 */
package com.torlavex.festival.datalayer.session;

import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.generalservices.authentication.SessionContext;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.identity.Guid;

public class DataModelSessionContext
    implements SessionContext
{
    /**
     * Shared empty default. Readers always receive a clone of it, never the shared array itself.
     */
    private static final SessionFactory.SessionParameter[] NO_PARAMETERS
                       = new SessionFactory.SessionParameter[ 0 ];
    
    private ServerContext serverContext;
    private Guid homeDatabaseGuid;
    /**
     * Package-private and set only through setSessionParameters; it may become null if that method
     * is passed null.
     */
    SessionFactory.SessionParameter[] sessionParameters;
    
    public DataModelSessionContext()
    {
        sessionParameters = NO_PARAMETERS;
    }
    
   public Guid getHomeDatabaseGuid()
   {
       return homeDatabaseGuid;
   }
   
   public void setHomeDatabaseGuid( Guid homeDatabaseGuid )
   {
       this.homeDatabaseGuid = homeDatabaseGuid;
   }

   public ServerContext getServerContext()
   {
       return serverContext;
   }

   public void setServerContext( ServerContext serverContext )
   {
       this.serverContext = serverContext;
   }

   void setSessionParameters( SessionFactory.SessionParameter... parameters )
   {
       this.sessionParameters = parameters;
   }
   
   /**
    * Returns a copy, so changes a caller makes to the array do not reach the stored parameters. A
    * null array gives a fresh empty array.
    */
   public SessionFactory.SessionParameter[] getSessionParameters()
   {
       if( sessionParameters == null )
       {
           return NO_PARAMETERS.clone();
       }
       else
       {
           return sessionParameters.clone();
       }
   }
   
   /**
    * Needs homeDatabaseGuid, serverContext and sessionParameters to be non-null. With GUID G,
    * parameters p1 and p2, and context S, the output is "[database:G,parameters[p1 p2
    * ]serverContext:S]".
    */
   @Override
   public String toString()
   {
       StringBuffer buf = new StringBuffer();
       
       buf.append( "[database:" ).append( homeDatabaseGuid.toString() ).append( ',' );
       
       buf.append( "parameters[" );
       for( SessionFactory.SessionParameter param : sessionParameters )
       {
           buf.append( param.toString() ).append( ' ' );
       }
       buf.append( "]serverContext:" );
       buf.append( serverContext.toString() ).append( ']' );
       
       return buf.toString();
   }

    private static final long serialVersionUID = 7686091959942914926L;
}
