package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ViewPart;

import java.net.URI;
import java.util.List;

/**
 * Model specific implementation of <code>ViewPart</code>, immutable by convention.
 * 
 * @see com.torlavex.festival.rmservices.vo.view.ViewPart
 * 
 */
@ImmutableByConvention
public class ViewPartImpl extends ViewElementImpl implements ViewPart
{
	public static final long serialVersionUID = 1L;
	/**
	 * The list fields and the flags without final are set through setters after construction, so
	 * the class is immutable only by convention.
	 */
	private List<CellContent> cellContents;
	private List<InternalLinkContent> links;
	private List<ExternalLinkContent> externalLinks;
	/**
	 * Stored as a long, separately from the absolute number that the superclass keeps as an int.
	 */
	private final long index;
	private final Urn urn;
	private final boolean hasInLinks;
	private final boolean hasOutLinks;
	private boolean hasDiscussions;
	private boolean deleted;
	/**
	 * Holds -1 until setObjectDataTimestamp is called, which marks that no timestamp has been set
	 * yet.
	 */
	private long objectDataTimestamp = -1;
	private final boolean echoInLinksOnly;
	private final boolean echoOutLinksOnly;
	private URI uri;
	private final boolean isModifiedSinceBaseline;
	private final String lastModifiedBy;
	private final String lastModifiedOn;
	private final ObjectOperationPermissions opPermissions;
	
	/**
	 * Creates a view part.
	 * 
	 * @param guid the guid of the object
	 * @param urn the URN of the object
	 * @param paragraphNumber the paragraph number
	 * @param level the level in the tree
	 * @param index index in the objects list
	 * @param absoluteNumber absolute number
	 * @param hasInLinks indicates if the object has in-links or not
	 * @param hasOutLinks indicates if the object has out links or not
	 * @param echoInLinksOnly indicates if the object has echo in-links only
	 * @param echoOutLinksOnly indicates if the object has echo out-links only
	 * @param isModifiedSinceBaseline indicates if the object has been modified since the baseline
	 * @param lastModifiedBy the last person that modified the object
	 * @param lastModifiedOn the last time the object was modified
	 * @param opPermissions the permissions this context has on the object
	 */
	public ViewPartImpl(Guid guid, Urn urn, String paragraphNumber, 
			int level, long index, int absoluteNumber, boolean hasInLinks, 
			boolean hasOutLinks, boolean echoInLinksOnly, boolean echoOutLinksOnly,
			boolean isModifiedSinceBaseline, String lastModifiedBy,
			String lastModifiedOn, ObjectOperationPermissions opPermissions)
	{
		// The guid, absolute number, paragraph number and level go to ViewElementImpl; the
		// remaining values stay in this class.
		super(guid, absoluteNumber, paragraphNumber, level);
		this.index = index;			
		this.urn = urn;
		this.hasInLinks = hasInLinks;
		this.hasOutLinks = hasOutLinks;
		this.echoInLinksOnly = echoInLinksOnly;
		this.echoOutLinksOnly = echoOutLinksOnly;
		this.isModifiedSinceBaseline = isModifiedSinceBaseline;
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedOn = lastModifiedOn;
		this.opPermissions = opPermissions;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#hasInLinks()
	 */
	public boolean hasInLinks()
	{
		return hasInLinks;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#hasOutLinks()
	 */
	public boolean hasOutLinks()
	{
		return hasOutLinks;
	}
	
	/**
	 * Sets the internal links
	 * @param links
	 * @see com.torlavex.festival.rmservices.vo.core.InternalLinkContent
	 */
	public void setLinks(List<InternalLinkContent> links)
	{
		// Stores the caller's list by reference. getLinks returns null until this has been called.
		this.links = links;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getLinks()
	 */
	public List<InternalLinkContent> getLinks()
	{
		return this.links;
	}
	
	/**
	 * Sets the external links
	 * @param links
	 * @see com.torlavex.festival.rmservices.vo.core.ExternalLinkContent
	 */
	public void setExternalLinks(List<ExternalLinkContent> links)
	{
		this.externalLinks = links;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getExternalLinks()
	 */
	public List<ExternalLinkContent> getExternalLinks()
	{
		return this.externalLinks;
	}
	
	/**
	 * Sets the contents for this view part if it is a part of a table.
	 * @param cellContent cell contents
	 * @see com.torlavex.festival.rmservices.vo.view.CellContent
	 */
	public void setCellContents(List<CellContent> cellContent)	
	{
		// Set only for parts of a table, so getCellContents stays null for other parts.
		this.cellContents = cellContent;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getCellContents()
	 */
	public List<CellContent> getCellContents()	
	{
		return this.cellContents;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getIndex()
	 */
	public long getIndex()
	{
		return index;
	}
	
	/**
	 * Sets the flag telling if this view part has discussions or not.
	 * @param hasDiscussions related discussions
	 */
	public void setHasDiscussions(boolean hasDiscussions)
	{
		this.hasDiscussions = hasDiscussions;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#hasDiscussions()
	 */
	public boolean hasDiscussions()
	{
		return this.hasDiscussions;
	}
	
	/**
	 * @param objectDataTimestamp_ the objectDataTimestamp to set
	 */
	public void setObjectDataTimestamp( long objectDataTimestamp_)
	{
		// Replaces the -1 default; the value is not checked.
		this.objectDataTimestamp = objectDataTimestamp_;
	}
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getObjectDataTimestamp()
	 */
	public long getObjectDataTimestamp()
	{
		return objectDataTimestamp;
	}
	
	/**
	 * @param deleted true if this part was recently deleted, otherwise false.
	 */
	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#isDeleted()
	 */
	public boolean isDeleted()
	{
		return deleted;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#isModifiedSinceBaseline()
	 */
	public boolean isModifiedSinceBaseline()
	{
		return isModifiedSinceBaseline;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#hasEchoInLinksOnly()
	 */
	public boolean hasEchoInLinksOnly()
	{
		return echoInLinksOnly;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#hasEchoOutLinksOnly()
	 */
	public boolean hasEchoOutLinksOnly()
	{
		return echoOutLinksOnly;
	}
	
	/**
	 * @see com.torlavex.festival.generalservices.identity.IdentifiableObject#getObjectUrn()
	 */
	public Urn getObjectUrn()
	{
		return urn;
	}

	/**
	 * Sets the object URI for this object
	 * @param uri object URI
	 */
	public void setUri(URI uri) 
	{
		// The URI is not final here, unlike the URN, and stays null until this is called.
		this.uri = uri;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getUri()
	 */
	public URI getUri() 
	{
		return uri;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getLastModifiedBy()
	 */
	public String getLastModifiedBy() 
	{
		return lastModifiedBy;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getLastModifiedOn()
	 */
	public String getLastModifiedOn() 
	{
		return lastModifiedOn;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewPart#getOperationPermissions()
	 */
	public ObjectOperationPermissions getOperationPermissions()
	{
		return (opPermissions);
	}
}
