package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Model specific implementation with the view elements of a fragment of a view.
 * This implementation is immutable by convention.
 * 
 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment
 * 
 */
@ImmutableByConvention
public class ViewFragmentImpl extends ViewInformationImpl implements
		ViewFragment
{
	/**
	 * Filled only in the constructor. The null entries from the model are skipped, so this list
	 * never holds null elements.
	 */
	private final List<ViewElement> viewFragment = new ArrayList<ViewElement>();
	private Guid firstGuidInView = null;
	private Guid lastGuidInView = null;
	
	/**
	 * Creates an immutable view fragment by converting the data model specific
	 * object 'Document.ViewFragment' to this vo object.
	 * 
	 * @param tables number of tables (not table cells)
	 * @param tableRows number of table rows
	 * @param tableCells number of table cells
	 * @param requirementObjects number of requirement objects
	 * @param documentGuid the guid of the document
	 * @param documentUrn the URN for the document
	 * @param docViewDefinition document view definition for the data
	 * @param modelViewFragment model specific view fragment to wrap into this vo object
	 */
	public ViewFragmentImpl(int tables, int tableRows, 
			int tableCells, int requirementObjects, Guid documentGuid, Urn documentUrn,
			DocumentViewDefinition docViewDefinition, Document.ViewFragment modelViewFragment)
	{
		super(tables, tableRows, tableCells, requirementObjects, 
				documentGuid, documentUrn, docViewDefinition);
	
		// For an empty model fragment, both first and last stay null and the fragment holds no
		// elements.
		if ( modelViewFragment.viewContentElements.size() > 0)
		{
			if ( null != modelViewFragment.viewContentElements.get(0))
			{
				// Set only when the fragment really starts the view. Otherwise it stays null, and
				// isFirstInView then matches only a null reference.
				firstGuidInView = modelViewFragment.includesFirstObjectInView ? modelViewFragment.viewContentElements.get(0).getGuid() : null;
			}
			if ( null != modelViewFragment.viewContentElements.get( modelViewFragment.viewContentElements.size()-1))
			{
				// Set from the last model entry only if the fragment includes the last object of
				// the view; otherwise it stays null.
				lastGuidInView = modelViewFragment.includesLastObjectInView ? modelViewFragment.viewContentElements.get( modelViewFragment.viewContentElements.size()-1).getGuid() : null;
			}
			
			for(ViewContentElement viewContentElement: modelViewFragment.viewContentElements){
				if (null != viewContentElement)
				{
					ViewElement viewElement = new ViewElementImpl( viewContentElement.getGuid(), viewContentElement.getAbsNo(), viewContentElement.getParaNum(), viewContentElement.getLevel());
					viewFragment.add(viewElement);
				}
			}
		}
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#isFirstInView(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public boolean isFirstInView( Guid referenceGuid)
	{
		// With no first guid recorded, a null reference counts as first. This lets callers ask
		// with null when the fragment does not hold the start of the view.
		if (null == firstGuidInView)
			return ( null == referenceGuid);
		else
			return firstGuidInView.equals(referenceGuid);
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#isLastInView(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public boolean isLastInView( Guid referenceGuid)
	{
		if (null == lastGuidInView)
			return ( null == referenceGuid);
		else
			return lastGuidInView.equals(referenceGuid);
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#getAfter(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public ViewElement getAfter( Guid referenceGuid)
	{
		Iterator<ViewElement> iterator = this.viewFragment.iterator();
		while( iterator.hasNext())
		{
			ViewElement element = iterator.next();
			if (null != element)
			{
				// This assumes every element has a non-null object guid. A null referenceGuid
				// never matches, so the result is null.
				if ( element.getObjectGuid().equals(referenceGuid)) 
				{
					// Returns the element right after the match, or null when the match is the
					// last element of the fragment.
					return iterator.hasNext() ? iterator.next() : null;
				}
			}
		}

		return null;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#getBefore(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public ViewElement getBefore( Guid referenceGuid)
	{
		ViewElement lastElement = null;
		Iterator<ViewElement> iterator = this.viewFragment.iterator();
		while( iterator.hasNext())
		{
			ViewElement element = iterator.next();
			if ( null != element)
			{
				// The list holds no null elements, so the null-reference branch below is never
				// reached from this class's own data.
				if ( (null != referenceGuid) && (referenceGuid.equals(element.getObjectGuid()))) 
				{
					return lastElement;
				}	
			}
			else if ( null == referenceGuid)
				return lastElement;

			lastElement = element;
		}
		
		// When nothing matches, this returns the last element of the fragment, not null; for an
		// empty fragment it returns null.
		return lastElement;
	}
		
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#getFirst()
	 */
	public ViewElement getFirst()
	{
		if ( this.viewFragment.size() < 1) return null;
		return this.viewFragment.get(0);
	}
		
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#getLast()
	 */
	public ViewElement getLast()
	{
		if ( this.viewFragment.size() < 1) return null;
		return this.viewFragment.get(this.viewFragment.size()-1);
	}
		
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#getCount()
	 */
	public int getCount()
	{
		return viewFragment.size();
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewFragment#iterator()
	 */
	public Iterator<ViewElement> iterator()
	{
		// The iterator is over the internal list, so calling remove() on it changes this fragment.
		return this.viewFragment.iterator();
	}
}
