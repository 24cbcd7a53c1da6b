/*
 * Value object for one working set change: resource type, change type id, resource URI, container
 * URI and an optional timestamp. It has no setters, and the constructor rejects null for every
 * field except the timestamp. equals and hashCode both use all five fields, so two instances with
 * equal fields also hash alike and collapse in hash-based sets. compareTo orders instances by
 * timestamp first, then by the remaining fields in turn.
 */
package com.torlavex.festival.datalayer.workingset.impl;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;

public class WorkingSetData implements Comparable<WorkingSetData> {

	private String changeTypeId;
	private String resourceUri;
	private String containerUri;
	/**
	 * The only field allowed to be null; toString prints a null timestamp as empty braces.
	 */
	private Long changeTimestamp;
	private OslcResource.ResourceType resourceType;
	
	public WorkingSetData( final OslcResource.ResourceType resourceType,
			               final String changeTypeId, final String resourceUri,
			               final String containerUri, final Long changeTimestamp ) {
		// Each null check throws InternalException with CODE_INVARIANT_VIOLATION before any field
		// is assigned.
		if( resourceType == null ) {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
										 new Object[] { "The resource type can not be null" } );
		}
		if( changeTypeId == null ) {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
										 new Object[] { "The change type can not be null" } );
		}
		if( resourceUri == null ) {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
										 new Object[] { "the working set change event uri is null" } );
		}
		if( containerUri == null ) {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
				 	 					 new Object[] { "the working set change event uri is null" } );
		}
		this.resourceType = resourceType;
		this.changeTypeId = changeTypeId;
		this.resourceUri = resourceUri;
		this.containerUri = containerUri;
		this.changeTimestamp = changeTimestamp;
	}
	
	public OslcResource.ResourceType getResourceType() {
		return( this.resourceType );
	}
	
	public String getChangeTypeId() {
		return( this.changeTypeId );
	}
	
	public String getResourceUri() {
		return( this.resourceUri );
	}
	
	public String getContainerUri() {
		return( this.containerUri );
	}
	
	public Long getChangeTimestamp() {
		return( this.changeTimestamp );
	}
	
	@Override
	public int hashCode() {
		// The hash is a plain sum of the field hashes, starting from 1. The Long timestamp is
		// narrowed to int by the compound assignment, so only its low 32 bits count; for example,
		// 4294967297 adds 1.
		int result = 1; 
		if( this.changeTypeId != null ) {
			result += changeTypeId.hashCode();
		}
		if( this.changeTimestamp != null ) {
			result += this.changeTimestamp;
		}
		if( this.resourceUri != null ) {
				result += this.resourceUri.hashCode();
		}
		if( this.resourceUri != null ) {
			result += this.resourceUri.hashCode();
		}
		if( this.containerUri != null ) {
			result += this.containerUri.hashCode();
		}
		if( this.resourceType != null ) {
			result += this.resourceType.hashCode();
		}
		return( result );
	}
	
	@Override
	public boolean equals( final Object object ) {
		// Object.equals is identity, so the same instance returns true without comparing fields.
		if( super.equals( object )) {
			return( true );
		}
		if( object instanceof WorkingSetData ) { 
			WorkingSetData data = (WorkingSetData)object;
			// Exactly one side having a null timestamp makes the two unequal.
			if( ( data.getChangeTimestamp() == null ) != ( this.getChangeTimestamp() == null )) {
				return( false );
			} 
			else if(( data.getChangeTimestamp() != null ) 
				     && ( this.getChangeTimestamp() != null ) && ( ! data.getChangeTimestamp().equals( this.getChangeTimestamp() ))) {
				return( false );
			} 
			else if(( data.getChangeTypeId() != null ) && ( this.getChangeTypeId() == null )) {
				return( false );
			}
			else if(( data.getChangeTypeId() != null ) && ( this.getChangeTypeId() != null )  
					&& ( ! data.getChangeTypeId().equals( this.getChangeTypeId() ))) {
				return( false );
			}
			else if(( data.getResourceUri() == null ) && ( this.getResourceUri() != null )) {
				return( false );
			}
			else if(( data.getResourceUri() != null ) && ( this.getResourceUri() != null )  
					&& ( ! data.getResourceUri().equals( this.getResourceUri() ))) {
				return( false );
			}
			else if(( data.getContainerUri() == null ) && ( this.getContainerUri() != null )) {
				return( false );
			}
			else if(( data.getContainerUri() != null ) && ( this.getContainerUri() != null ) 
					&& ( ! data.getContainerUri().equals( this.getContainerUri() ))) {
				return( false );
			}
			else if(( data.getResourceType() == null ) && ( this.getResourceType() != null )) {
				return( false );
			}
			else if(( data.getResourceType() != null ) && ( this.getResourceType() != null ) 
					&& ( ! data.getResourceType().name().equals( this.getResourceType().name() ))) {
				return( false );
			}
			return( true );
		} 
		return( false );
	}
	
	@Override
	public int compareTo( final WorkingSetData data ) {
		// A null timestamp sorts before any set timestamp, and two null timestamps score 0.
		int changeTimestampResult = ( this.changeTimestamp == null ) ? (( data.getChangeTimestamp() == null ) ? 0 : -1 ) : (( data.getChangeTimestamp() == null ) ? 1 : this.getChangeTimestamp().compareTo( data.getChangeTimestamp() ));
		// Called without null checks, relying on the constructor's guarantee that these four
		// fields are non-null.
		int changeTypeIdResult = this.getChangeTypeId().compareTo( data.getChangeTypeId() );
		int resourceUriResult = this.getResourceUri().compareTo( data.getResourceUri() );
		int containerUriResult = this.getContainerUri().compareTo( data.getContainerUri() );
		// Uses the enum name, so types sort alphabetically rather than in declaration order;
		// "Requirement" sorts before "RequirementCollection" because it is a prefix of it.
		int resourceTypeResult = this.getResourceType().name().compareTo( data.getResourceType().name() );
		// Orders by field, returning the first non-zero field comparison.
		return( ( changeTimestampResult != 0 ) ? changeTimestampResult : ( changeTypeIdResult != 0 ) ? changeTypeIdResult : ( resourceUriResult != 0 ) ? resourceUriResult : ( containerUriResult != 0 ) ? containerUriResult : resourceTypeResult );
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append( "Resource Type [" + this.resourceType.name() + "]" );
		buf.append( ", changeTypeId={" + this.changeTypeId + "}" );
		buf.append( ", uri={" + this.resourceUri + "}" );
		buf.append( ", containerUri={" + (( this.containerUri == null ) ? "" : this.containerUri ) + "}" );
		// A null timestamp appears as "changeTimestamp={}", not as "null".
		buf.append( ", changeTimestamp={" + ((this.changeTimestamp == null ) ? "" : this.changeTimestamp ) + "}" );
		return( buf.toString() );
	}
}
