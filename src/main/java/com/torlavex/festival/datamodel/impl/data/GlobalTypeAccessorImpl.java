/*
 * Builds a lookup from predicate URI to attribute type, filled lazily by init() from the global
 * attribute definitions of the TypeSystemAccesser. init checks the flag under the read lock first
 * and, only when not initialised, takes the write lock and rebuilds the whole map. The map is
 * replaced as a whole rather than edited, and its field is volatile, so
 * getAttributeTypeByPredicateUri reads it without locking. clear resets the flag and drops the
 * map, so the next init rebuilds it.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.GlobalTypeAccessor;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Maps predicate URIs of the global attribute definitions to their attribute types,
 * as provided by the type system manager.
 */
public class GlobalTypeAccessorImpl implements GlobalTypeAccessor 
{
  
	/**
	 * Read and written only while holding the read or write lock.
	 */
	private boolean                              isInitialised                  = false;
	
	private TypeSystemAccesser                   typeSystemManager;
	
	/**
	 * Volatile so that a map swapped in under the write lock is seen by lookups that take no lock.
	 */
	private volatile Map<String, AttributeType>  predicateUriToAttrTypeMapping = new HashMap<String, AttributeType>();

	private final ReentrantReadWriteLock     readWriteLock = new ReentrantReadWriteLock();
	private final Lock                       read  = readWriteLock.readLock();
	private final Lock                       write = readWriteLock.writeLock();

	
	public GlobalTypeAccessorImpl(TypeSystemAccesser typeSystemManager) 
	{
		super();
		this.typeSystemManager = typeSystemManager;
	}
	
	
	public void clear()
	{
		write.lock();
		try 
		{
			isInitialised=false;
			predicateUriToAttrTypeMapping = null;
		}		
		finally
		{
			write.unlock();
		}
	}
	
	
	public boolean init()
	{
		read.lock();
		try
		{
			if(isInitialised)
			{
				return true;
			}
		}
		finally
		{
			read.unlock();
		}
		
		
		// The read lock of a ReentrantReadWriteLock cannot be upgraded, so it is released first; a
		// second thread that passed the read check then waits here and rebuilds the map again.
		write.lock();
		try
		{
			isInitialised = updatePredicateUriToAttrTypeMapping();
			return isInitialised;				
		}
		finally
		{
			write.unlock();
		}
	}
	
	
	public AttributeType getAttributeTypeByPredicateUri(String predicateUri)
	{
		// Reads the current map reference without locking; an unmapped URI gives null.
		AttributeType attrType = predicateUriToAttrTypeMapping.get(predicateUri);
		
		if(attrType != null && LogSystem.isDebugEnabled(this.getClass()) )
    	{
    		LogSystem.debug(this.getClass(), "Found mapped attr type for predicate uri <{0}> in attribute type <{1}>>",
    				new Object[]{predicateUri, attrType.getDisplayName() });    		
	    }
		
		return attrType;
	}
	
	
	private boolean updatePredicateUriToAttrTypeMapping() 
	{		
		Map<String, AttributeType> mapping = new HashMap<String, AttributeType>();
		
		String predicateUri = null;
  		AttributeType attrType = null;
  		
  		Collection<AttributeDefinition> globalAttrDefs = typeSystemManager.getGlobalAttributeDefinitions();
  		for(AttributeDefinition attrDef :globalAttrDefs)
  		{
  			predicateUri = attrDef.getPredicateUri();
  			// A definition whose attribute type cannot be acquired (null) is skipped; when two
  			// definitions share a predicate URI, the later one overwrites the earlier entry.
  			attrType  = typeSystemManager.aquireAttributeType(attrDef.getAttributeType().getGuid());
  			
  			if(attrType!=null)
  			{
  				mapping.put(predicateUri,  attrType);
  			
		    	if(LogSystem.isTraceEnabled( this.getClass() ) )
		    	{
		    		LogSystem.trace(this.getClass(), "Mapping predicate uri <{0}> to attribute type <{1}> ",
		    				new Object[]{predicateUri, attrType.getDisplayName()});      		
			    }
  			}
		} 
		    		
		// The map is filled completely before this assignment, so readers never see a half-built
		// map.
		predicateUriToAttrTypeMapping = mapping;
		
		// Always reports success, so init marks the accessor initialised after every rebuild.
		return true;
	}
	
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		read.lock();
		try 
		{		
			// Guards against the null left by clear.
			buf.append("predicateUriToAttrTypeMapping ["+((predicateUriToAttrTypeMapping==null)? "":predicateUriToAttrTypeMapping.toString())+"]"); 
		}
		finally
		{
			read.unlock();
		}
		return buf.toString();
	}
	
}
