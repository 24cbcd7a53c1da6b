package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A data structure to implement the data model interface.
 * 
 */
public class ViewContentImpl implements ViewContent {

	private static class SearchParameters {
		private String searchTerm;
		private boolean isRegExp;
		private boolean matchCase;

		public SearchParameters(String searchTerm_, boolean isRegExp_, boolean matchCase_) {
			this.searchTerm = searchTerm_;
			this.isRegExp = isRegExp_;
			this.matchCase = matchCase_;
		}

		public String getSearchTerm() {
			return searchTerm;
		}

		public boolean isRegExp() {
			return isRegExp;
		}

		public boolean getMatchCase() {
			return matchCase;
		}

		public boolean equals(String searchTerm_, boolean isRegExp_, boolean matchCase_) {
			return searchTerm.equals(searchTerm_) && isRegExp == isRegExp_ && matchCase == matchCase_;
		}
	}

	private int cellCount;
	private int rowCount;
	private int tableCount;
	private int requirementCount;

	private ArrayList<ViewContentElement> viewList = new ArrayList<ViewContentElement>(500); // An array of ViewContentElements.
	private ArrayList<ViewContentElement> headingList = new ArrayList<ViewContentElement>(50); // An array of Heading ViewContentElements.

	private Map<Guid, ViewContentElementImpl> map = new HashMap<Guid, ViewContentElementImpl>(500);
	private ViewContentImpl.SearchParameters searchDefinition = null;
	private Guid lastComparedObjectGuid;
	private Guid currentMatchedObjectGuid;
	private Guid filterGuid;

	/**
	 * @see ViewContent#getCellCount()
	 */
	public int getCellCount() {
		return cellCount;
	}

	/**
	 * @see ViewContent#getRequirementCount()
	 */
	public int getRequirementCount() {
		return requirementCount;
	}

	/**
	 * @see ViewContent#getRowCount()
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * @see ViewContent#getTableCount()
	 */
	public int getTableCount() {
		return tableCount;
	}

	/**
	 * Set the number of cells in the table.
	 * @param count Number of cells in the table.
	 */
	public void setCellCount(int count) {
		this.cellCount = count;
	}

	/**
	 * Set the number of requirements in the table.
	 * @param count Number of requirements in the table.
	 */
	public void setRequirementCount(int count) {
		this.requirementCount = count;
	}

	/**
	 * Set the number of rows in the table.
	 * @param count Number of rows in the table.
	 */
	public void setRowCount(int count) {
		this.rowCount = count;
	}

	/**
	 * Set the number of tables in the document.
	 * @param count Number of tables in the document.
	 */
	public void setTableCount(int count) {
		this.tableCount = count;
	}

	/**
	 * Adds the next view content element to the view content and updates values in the object.
	 * 
	 * @param element The view content element.
	 * @param currentHeading The heading relevant to the element.
	 */
	public void add(ViewContentElementImpl element, ViewContentElementImpl currentHeading) {
		viewList.add(element);
		map.put(element.getGuid(), element);
		element.setRelevantHeading(currentHeading);
	}

	/**
	 * @see ViewContent#getViewContentElement(List)
	 */
	public List<ViewContentElement> getViewContentElement(List<Guid> guids) {

		List<ViewContentElement> viewContentElements = new ArrayList<ViewContentElement>();

		for (Guid guid : guids) {
			// An unknown Guid adds null to the result, so the output always lines up with the
			// input.
			ViewContentElement viewContentElement = this.map.get(guid);
			viewContentElements.add(viewContentElement);
		}

		return viewContentElements;
	}
	
	/**
	 * @see ViewContent#getViewContentElementByObjectNumber(String)
	 */
	public ViewContentElement getViewContentElementByObjectNumber(String objectNumber) {
		for (ViewContentElement viewContentElement : viewList) {
			// Numbers are matched after trimming both sides; an element with a null number throws.
			if (viewContentElement.getParaNum().trim().equals(objectNumber.trim())) {
				return viewContentElement;
			}
		}
		return null;
	}

	/**
	 * Set the heading text, paragraph number and permission information for a heading.
	 * @param obj The database object.
	 * @param text The text of the heading.
	 * @param paraNum The paragraph number for the heading.
	 * @param permissions The permissions for the heading.
	 */
	public void setHeadingInfo(Guid obj, String text, String paraNum, UserPermissions permissions) {
		// The Guid must have been added already, or the map lookup returns null and this throws
		// NullPointerException.
		ViewContentElementImpl vcei = map.get(obj);
		vcei.setHeaderText(text);
		vcei.setParaNum(paraNum);
		vcei.setPermissions(permissions);
		setHeadingInfo(vcei); // Adds the heading to the heading list.
	}

	/**
	 * Adds the element to the heading list, if it is not null.
	 * @param viewContentElement The heading element.
	 */
	private void setHeadingInfo(ViewContentElement viewContentElement) {
		if (viewContentElement != null) {
			headingList.add(viewContentElement);
		}
	}

	/**
	 * @see ViewContent#getViewList()
	 */
	public List<ViewContentElement> getViewList() {
		return viewList;
	}

	/**
	 * @see ViewContent#getHeadingList()
	 */
	public List<ViewContentElement> getHeadingList() {
		return headingList;
	}

	/**
	 * @see ViewContent#searchHasChanged(String,boolean,boolean)
	 */
	public boolean searchHasChanged(String searchTerm_, boolean isRegExp_, boolean matchCase_) {

		// With no search recorded yet, any search counts as changed; a null stored term throws in
		// equals.
		return (null == searchDefinition || !searchDefinition.equals(searchTerm_,isRegExp_,matchCase_));
	}

	/**
	 * @see ViewContent#updateSearch(String,boolean,boolean)
	 */
	public void updateSearch(String searchTerm_, boolean isRegExp_, boolean matchCase_) {

		searchDefinition = new ViewContentImpl.SearchParameters(searchTerm_, isRegExp_, matchCase_);
		lastComparedObjectGuid = null;

		// A new search resets every element's match state to unknown and clears the last compared
		// object.
		for (ViewContentElement element : viewList) {
			element.setIsMatch(ViewContentElement.Match.unknown);
		}

	}

	/**
	 * @see ViewContent#insertElements(List)
	 */
	public ViewContent.ViewElementModifyResults insertElements(List<ViewContentElement> suppliedViewElements) {

		// The first supplied element is the anchor already in the view; the rest are new elements
		// given in reverse view order. An empty list throws IndexOutOfBoundsException.
		ViewContentElement viewContentElement = suppliedViewElements.get(0);
		int firstAffected = 0;

		// Build up a list of elements to include in the fragment.
		List<ViewContentElement> fragmentElements = new ArrayList<ViewContentElement>();

		int suppliedViewElementIndex;
		suppliedViewElementIndex = suppliedViewElements.size() - 1;

		boolean includeFirstElement = false;

		if (null != viewContentElement) {
			int viewListIndex = getElementIndex(viewContentElement);

			// An empty view or a single supplied element inserts at the front, and the first
			// element is inserted too.
			if (viewList.size() == 0) {
				viewListIndex = 0;
				firstAffected = 0;
				includeFirstElement = true;
			} else if (suppliedViewElements.size() == 1) {
				// Special case if we're adding only 1 element.
				viewListIndex = 0;
				firstAffected = 0;
				includeFirstElement = true;
			} else if (viewListIndex < 0) {
				// Special case when the relevant element is not in the view. This happens if it is filtered out.
				ViewContentElement lastViewContentElement = suppliedViewElements.get(suppliedViewElementIndex);
				if (lastViewContentElement.isEquivalentTo(viewList.get(0))) {
					// The previous item added to the view list is at the beginning.
					viewListIndex = 0;
					firstAffected = 0;
				} else {
					// Position to just after the previous item.
					viewListIndex = getElementIndex(lastViewContentElement);

					if (viewListIndex > -1) {
						firstAffected = viewListIndex;
						viewListIndex = viewListIndex + 1;
					}
				}
				suppliedViewElementIndex = suppliedViewElementIndex - 1;
				includeFirstElement = true;
			} else {
				// Update the level offset.
				viewList.get(viewListIndex).setLevelOffset(viewContentElement.getLevelOffset());

				viewContentElement = suppliedViewElements.get(0);
				fragmentElements.add(viewContentElement);
				firstAffected = viewListIndex;
				viewListIndex = viewListIndex + 1;
			}

			// A negative index means no position was found, so nothing has been inserted yet when
			// this throws.
			if ( viewListIndex < 0 ) {
				// Couldn't position for inserting elements!
				throw new DataModelException(DataModelException.Reason.CANNOT_FIND_VIEW_PRIMARY_VIEW_ELEMENT);
			}

			// When the anchor is in the view (includeFirstElement false), index 0 is the anchor
			// itself and is not inserted again.
			int lastItem = includeFirstElement ? 0 : 1;

			// Insert in reverse order as elements is already in reverse order.
			while (suppliedViewElementIndex >= lastItem) {
				// Each insert goes at the same index, so inserting the reversed list from its end
				// restores view order.
				ViewContentElement elementToAdd = suppliedViewElements.get(suppliedViewElementIndex--);
				viewList.add(viewListIndex, elementToAdd);

				requirementCount++;
				// TODO: Set heading information.
				map.put(elementToAdd.getGuid(), (ViewContentElementImpl) elementToAdd);

				// With the anchor at fragment index 0, new elements go at index 1 so the anchor
				// stays first and the inserted elements keep their order after it.
				if (fragmentElements.size() > 0 && ! includeFirstElement) {
					fragmentElements.add(1, elementToAdd); // Insert always after first element.
				} else {
					fragmentElements.add(0, elementToAdd); // Insert at beginning of array
				}
			}

			// The element two before the insertion point is put in front of the fragment as
			// context for the receiver.
			if (viewListIndex > 1) {
				fragmentElements.add(0, viewList.get(viewListIndex - 2));
			}

			int lastIndex = viewListIndex + suppliedViewElements.size();

			// The element just after the inserted block is added as trailing context when there is
			// one.
			if (viewList.size() > viewListIndex + suppliedViewElements.size()) {
				int fragmentEndIndex = lastIndex - 1;
				fragmentElements.add(viewList.get(fragmentEndIndex));
			}
		}

		// The fragment flags say whether it reaches the start or end of the whole view; on an
		// empty view get(0) would throw.
		boolean containsFirst = fragmentElements.get(0).isEquivalentTo(getViewList().get(0));
		boolean containsLast = fragmentElements.get(fragmentElements.size() - 1)
				.isEquivalentTo(getViewList().get(getViewList().size() - 1));

		Document.ViewFragment viewFragment = new Document.ViewFragment(containsFirst, containsLast, fragmentElements);

		ViewContent.ViewElementModifyResults viewElementModifyResults = new ViewContent.ViewElementModifyResults(viewFragment, firstAffected, firstAffected
				+ fragmentElements.size());

		return viewElementModifyResults;
	}

	/**
	 * Return the index of an element within the view list.
	 * @param viewContentElement The element for which we want the index in the list.
	 * @return If found, the index in the view. Otherwise, -1.
	 */
	private int getElementIndex(ViewContentElement viewContentElement) {

		int index = 0;

		for (ViewContentElement element : viewList) {
			if (element.isEquivalentTo(viewContentElement)) {
				return index;
			}

			index++;
		}

		return -1;
	}

	/**
	 * @see ViewContent#removeElements(List)
	 */
	public ViewContent.ViewElementModifyResults removeElements(List<ViewContentElement> viewElements) {

		Iterator<ViewContentElement> viewContentsElements = viewList.iterator();
		boolean sequenceFound = false;
		int elementCount = 0;

		// Build up a list of elements to include in the fragment.
		List<ViewContentElement> fragmentElements = new ArrayList<ViewContentElement>();
		ViewContentElement previousElement = null;
		int removedElementCount = 0;
		String firstRemovedElementParaNum = null;

		// The elements to remove must appear in the view as one contiguous run in the same order;
		// any mismatch after the run starts is an inconsistent view.
		while (viewContentsElements.hasNext() && removedElementCount < viewElements.size()) {
			ViewContentElement viewContentElement = viewContentsElements.next();

			if (viewContentElement.isEquivalentTo(viewElements.get(removedElementCount))) {
				// Found a sequence. Remove elements matching.
				if (!sequenceFound) {
					sequenceFound = true;
					firstRemovedElementParaNum = viewContentElement.getParaNum();
				}

				try {
					viewContentsElements.remove();
					requirementCount--;
					map.remove(viewContentElement.getGuid());

					if (null != previousElement && fragmentElements.size() == 0) {
						fragmentElements.add(previousElement); // First element in fragment.
					}

				} finally {
					removedElementCount++;
				}
			} else if (sequenceFound) {
				throw new DataModelException(DataModelException.Reason.VIEW_INCONSISTENT);
			} else {
				elementCount++;
				previousElement = viewContentElement;
			}
		}

		// Elements not all found means the view is left partly changed; the elements removed so
		// far stay removed.
		if (removedElementCount != viewElements.size()) {
			// Couldn't delete all required objects!
			throw new DataModelException(DataModelException.Reason.CANNOT_FIND_VIEW_PRIMARY_VIEW_ELEMENT);
		}

		// The last element in the fragment is the marker for renumbering, which merely points to the first deleted item.
		// TODO: Set paragraph number here?
		if (viewContentsElements.hasNext()) {
			ViewContentElementImpl nextElement = (ViewContentElementImpl) viewContentsElements.next();
			fragmentElements.add(nextElement);

			nextElement.setMarker(new ViewContentElementImpl.Marker(firstRemovedElementParaNum));
		}

		// An empty fragment means no element came before or after the removed run, so both flags
		// are false.
		boolean containsFirst = fragmentElements.size() == 0 ? false : fragmentElements.get(0).isEquivalentTo(getViewList().get(0));
		boolean containsLast = fragmentElements.size() == 0 ? false : fragmentElements.get(fragmentElements.size() - 1).isEquivalentTo(
				getViewList().get(getViewList().size() - 1));

		Document.ViewFragment viewFragment = new Document.ViewFragment(containsFirst, containsLast, fragmentElements);

		// elementCount is the index of the first removed element, since it counts only the
		// elements before the run.
		return new ViewContent.ViewElementModifyResults(viewFragment, elementCount, elementCount + 1);
	}

	/**
	 * Calculate levels offsets and set the initial level and relevant heading for individual view content elements.
	 * Must be calculated before paragraph numbers are set.
	 * @param startIndex The first index of the rows to be updated, 0 if whole table.
	 * @param endIndex The last index of the rows to be updated, length-1 of array if whole table.
	 */
	public void calculateOffsets(int startIndex, int endIndex) {
		// The heading list is rebuilt from scratch during the walk below, so headings appear in
		// view order.
		headingList.clear(); // TODO: This is not the right way to do this.

		int previousLevel = 1;
		ViewContentElement currentHeading = null;
		boolean foundFirst = false;

		// endIndex unused here.
		for (int count = 0; count < getViewList().size(); count++) {
			ViewContentElement viewContentElement = viewList.get(count);
			// Offset is the level difference from the previous element; e.g. level 3 after level 2
			// gives +1, and level 1 after level 3 gives -2.
			int offset = viewContentElement.getLevel() - previousLevel;

			if (null != viewContentElement.getLevelOffset()) {
				// The first element at or after startIndex that already has an offset is pinned to
				// its current level as its initial level; later elements with an offset keep that
				// offset in place of the computed level difference.
				if (!foundFirst && count >= startIndex) {
					((ViewContentElementImpl) viewContentElement).setInitialLevel(viewContentElement.getLevel());
					foundFirst = true;
				} else {
					// The levelOffset for the element indicates a level change. Respect this and calculate the path accordingly.
					offset = viewContentElement.getLevelOffset();
				}
			} else {
				((ViewContentElementImpl) viewContentElement).setInitialLevel(viewContentElement.getLevel());
			}

			viewContentElement.setLevelOffset(offset);
			((ViewContentElementImpl) viewContentElement).setRelevantHeading((ViewContentElementImpl) currentHeading);
			previousLevel = viewContentElement.getLevel();

			// Only headers can set the currentHeading.
			if (null != viewContentElement.getHeaderText()) {
				setHeadingInfo(viewContentElement);
				currentHeading = viewContentElement;
			}
		}
	}

	/**
	 * @see ViewContent#calculateAndSetStandardParagraphNumbers(int,int)
	 */
	public void calculateAndSetStandardParagraphNumbers(int startIndex, int endIndex) {

		// Calculate offsets.
		calculateOffsets(startIndex, endIndex);

		// We need to calculate the level of the first paragraph to be updated in the list first so that we have a base number
		// to work from, except when the element is the first in the whole view list (no previous to work relative to).
		ParagraphNumberStack paraNum = null;
		int targetLevel = 0;
		int numPrevious = 1;

		if (startIndex < 1) {
			numPrevious = 0; // We are at the start of the changes so we can calculate forwards with no reference point.
		}

		boolean inDelta = false;

		// When startIndex > 0 the loop starts one element early so the element before the range
		// supplies the base number; that element gets no new number.
		for (int count = startIndex - numPrevious; count < getViewList().size(); count++) {
			ViewContentElement viewContentElement = getViewList().get(count);

			if (count == startIndex - numPrevious && startIndex > 0) {
				String paraNumStr = viewContentElement.getParaNum();
				paraNum = new ParagraphNumberStack(paraNumStr);
				targetLevel = paraNum.size();
			} else if ((null == paraNum || startIndex == count) && startIndex == 0) {
				paraNum = new ParagraphNumberStack();
				targetLevel = 1; // Start at the 1 level.
			}

			int theOffset = viewContentElement.getLevelOffset();
			int level = 0;
			// The paragraph number calculation is now compared against the current level, not the initial level.
			if (null == viewContentElement.getParaNum()) {
				level = targetLevel + theOffset;
				inDelta = true;
			} else {
				// The first numbered element after a run of new ones uses its stored initial
				// level, not its offset, because the offsets inside the run no longer match the
				// numbering around it.
				if (inDelta) {
					// Need to use initial level to ensure block is aligned properly
					level = ((ViewContentElementImpl) viewContentElement).getInitialLevel();
					inDelta = false;
				} else {
					// First object in the delta (although may have delta before).
					int off = 0;

					// At startIndex the element's own offset is used only when there is an earlier
					// element to be relative to; at index 0 the offset is ignored.
					if (count == startIndex) {
						if (startIndex > 0) {
							// Level offset should be relative to the index before and only be applied for the object in the array itself.
							off = viewContentElement.getLevelOffset();
						}
					} else {
						off = theOffset;
					}

					int currentLevel = paraNum.size();
					targetLevel = currentLevel + off;
					level = currentLevel + off;
				}
			}

			if ( count >= startIndex ) {
				// Only elements from the start index onwards get a new paragraph number.
				String paragraphNumber = calculateStandardRelativeParagraphNumber(paraNum, level, viewContentElement.isHeading());
				viewContentElement.setParaNum(paragraphNumber);
			}

			// Offsets and initial levels are temporary; they are cleared here so the next
			// calculateOffsets starts clean.
			viewContentElement.setLevelOffset(null);
			((ViewContentElementImpl) viewContentElement).setInitialLevel(null);
		}

		// Reset the values up to where we started the update.
		for (int count = 0; count < startIndex; count++) {
			ViewContentElement viewContentElement = viewList.get(count);
			viewContentElement.setLevelOffset(null);
			((ViewContentElementImpl) viewContentElement).setInitialLevel(null);
		}
	}

	/**
	 * Calculate the standard (hierarchical) paragraph number for one single item only.
	 * @param previousObjectParaNum The paragraph number of the previous item; it is updated in place.
	 * @param currentObjectLevel The current level of the item.
	 * @param isHeading True if the item is a heading object, false otherwise.
	 * @return The paragraph number of the item.
	 */
	private String calculateStandardRelativeParagraphNumber(ParagraphNumberStack previousObjectParaNum, int currentObjectLevel,
			boolean isHeading) {

		int previousObjectLevel = previousObjectParaNum.size();

		// The previous stack is changed in place, so the caller's stack moves forward one item per
		// call; calculateAndSetStandardParagraphNumbers relies on this to number the view in
		// sequence.
		ParagraphNumberStack currentObjectParaNum = previousObjectParaNum;

		int levelChange = currentObjectLevel - previousObjectLevel;

		// A jump of more than one level down has no parent number to extend, so it is rejected
		// rather than numbered.
		if (levelChange > 1) {
			// Change in level is greater than 1. Must not be consistent relative to the original parent object or to the last sibling heading.
			throw new DataModelException(DataModelException.Reason.VIEW_INCONSISTENT);
		} else if (levelChange == 1) {
			// New item is a level on from last item, so add extra field to paragraph number
			ParagraphNumberField additionalField = new ParagraphNumberField();
			additionalField.increment(isHeading);
			currentObjectParaNum.push(additionalField);
		} else {
			// Pop off the excess levels.
			for (; levelChange < 0; levelChange++) {
				currentObjectParaNum.pop();
			}

			// Increment the necessary levels.
			ParagraphNumberField top = currentObjectParaNum.peek();
			// After a push or pops, the top field is incremented; a heading bumps the major and
			// resets the minor, e.g. "2-3" becomes "3", while text gives "2-4".
			top.increment(isHeading);
		}

		return currentObjectParaNum.toString();
	}

	/**
	 * @see ViewContent#updateRelevantHeading(ViewContentElement)
	 */
	public ViewContent.ViewElementModifyResults updateRelevantHeading(ViewContentElement viewContentElement) {

		int elementIndex = 0;

		// A non-heading takes the relevant heading of the element before it and is removed from
		// the heading list if it was there before.
		if (null == viewContentElement.getHeaderText()) {
			// The element is not a heading, so we need to use the relevant heading of the previous element.

			// Not very efficient.
			elementIndex = getElementIndex(viewContentElement);

			if (elementIndex > 0) {
				viewContentElement.setRelevantHeading(viewList.get(elementIndex - 1).getRelevantHeading());
			} else {
				viewContentElement.setRelevantHeading(null);
			}

			for (int i = headingList.size() - 1; i >= 0; i--) {
				ViewContentElement viewElement = headingList.get(i);

				if (viewElement.isEquivalentTo(viewContentElement)) {
					headingList.remove(i);
					break;
				}
			}
		} else {
			// The element is a heading, so we need to use itself as the relevant heading for itself.
			viewContentElement.setRelevantHeading(viewContentElement);

			elementIndex = getElementIndex(viewContentElement);

			// For the first element its own index is used, so its heading is itself and it only
			// replaces an existing entry.
			int previousElementIndex = (elementIndex == 0) ? 0 : elementIndex - 1; // Not very efficient.

			ViewContentElement previousHeading = viewList.get(previousElementIndex).getRelevantHeading();

			// The list is scanned from the end; the heading either replaces its own entry or is
			// inserted just after the previous heading, and if neither is found the list is left
			// unchanged.
			for (int i = headingList.size() - 1; i >= 0; i--) {
				ViewContentElement viewElement = headingList.get(i);

				if (viewElement.isEquivalentTo(viewContentElement)) {
					// Replace the existing entry for the heading.
					headingList.remove(i);
					headingList.add(i, viewContentElement);
					break;
				} else if (null != previousHeading && viewElement.isEquivalentTo(previousHeading)) {
					headingList.add(i + 1, viewContentElement);
					break;
				}
			}
		}

		boolean firstInView = false;
		boolean lastInView = false;

		if (elementIndex == 0) {
			firstInView = true;
		}

		if (elementIndex == viewList.size() - 1) {
			lastInView = true;
		}

		List<ViewContentElement> elements = new ArrayList<ViewContentElement>();
		elements.add(viewContentElement);
		Document.ViewFragment viewFragment = new Document.ViewFragment(firstInView, lastInView, elements);
		// The affected range is empty when the element is last in the view.
		return new ViewContent.ViewElementModifyResults(viewFragment, elementIndex, elementIndex + (lastInView ? 0 : 1));
	}

	/**
	 * @see ViewContent#getLastComparedObjectGuid()
	 */
	@Override
	public Guid getLastComparedObjectGuid() {
		return lastComparedObjectGuid;
	}

	/**
	 * @see ViewContent#setLastComparedObjectGuid(Guid)
	 */
	public void setLastComparedObjectGuid(Guid lastComparedObjectGuid_) {
		lastComparedObjectGuid = lastComparedObjectGuid_;
	}

	/**
	 * @see ViewContent#setCurrentMatchedObjectGuid(Guid)
	 */
	public void setCurrentMatchedObjectGuid(Guid currentMatchedObjectGuid) {
		this.currentMatchedObjectGuid = currentMatchedObjectGuid;
	}

	/**
	 * @see ViewContent#getCurrentMatchedObjectGuid()
	 */
	public Guid getCurrentMatchedObjectGuid() {
		return currentMatchedObjectGuid;
	}

	@Override
	public void calculateAndSetFilteredParagraphNumbers(int startIndex, int endIndex) {

		// Init level & heading info
		calculateOffsets(startIndex, endIndex);

		int maxIndex = viewList.size() - 1;
		if (startIndex > maxIndex) {
			return;
		}
		// endIndex is clamped to the last element; a startIndex past the end does nothing, but
		// offsets were already recalculated.
		endIndex = Math.min(endIndex, maxIndex);

		for (int index = startIndex; index <= endIndex; index++) {
			ViewContentElementImpl curElement = (ViewContentElementImpl) viewList.get(index);
			ViewContentElementImpl.Marker marker = curElement.getMarker();
			// A marker with a removed number means a removal; one without means a heading/text
			// change; an unnumbered element without a marker is new.
			if (marker != null) {
				String removedParagraphNumber = marker.getRemovedParagraphNumber();
				if (removedParagraphNumber != null) {
					renumberAfterRemoval(index, viewList);
				} else {
					renumberAfterTransition(curElement, marker.getTransition(), index);
				}
			} else if (curElement.getParaNum() == null) {
				assignNewAndRenumberAffected(index, curElement);
			}
		}
	}

	/**
	 * Renumber an element, its children and its following siblings after it changed between heading and text.
	 * @param element The element that changed
	 * @param transition The kind of change
	 * @param index The index of the element in the view list
	 */
	private void renumberAfterTransition(ViewContentElementImpl element, ViewContentElementImpl.Marker.Transition transition, int index) {

		// Children are collected with the full old number, then siblings with the parent prefix;
		// removeAll keeps an element from being renumbered twice.
		ParagraphNumberStack numberBefore = new ParagraphNumberStack(element.getParaNum());

		int fieldIndex = numberBefore.size() - 1;

		List<ViewContentElement> children = getChildren(numberBefore, index);

		numberBefore.pop();
		List<ViewContentElement> siblings = getChildren(numberBefore, index);
		siblings.removeAll(children); // in rare cases there may be overlap, so remove it.

		ViewContentElement referenceElementForParagraphNum = index > 0 ? viewList.get(index - 1) : null;
		element.setMarker(null);
		assignParagraphNumber(element, referenceElementForParagraphNum);
		referenceElementForParagraphNum = element;

		for (ViewContentElement child : children) {
			assignParagraphNumber(child, referenceElementForParagraphNum);
			referenceElementForParagraphNum = child;
		}

		for (ViewContentElement sibling : siblings) {
			// Following siblings move by one at the element's own level: up for text to heading,
			// down otherwise.
			if (transition == ViewContentElementImpl.Marker.Transition.TEXT_TO_HEADING) {
				renumber(sibling, fieldIndex, true, true);
			} else {
				renumber(sibling, fieldIndex, true, false);
			}
		}
	}

	/**
	 * Assign new paragraph numbers to the body (new siblings and their children) and renumber preceding siblings.
	 * @param index The index of the view element
	 * @param element The view element that has been added to the filter
	 */
	private void assignNewAndRenumberAffected(int index, ViewContentElement element) {

		// TODO: Method can skip renumbering if element is moved (check element iteration).

		ViewContentElement referenceElementForParagraphNum = index > 0 ? viewList.get(index - 1) : null;

		// Add the new element as a sibling of the element at itemIndex.
		assignParagraphNumber(element, referenceElementForParagraphNum);

		// Using the REAL preceding object can help handle level shifts.
		if (referenceElementForParagraphNum == null) {
			referenceElementForParagraphNum = element;
		}

		List<ViewContentElement> siblingsAndChildren = calculateAffectedNodes(index);

		// incrementIndex is the field for the element's level, e.g. level 2 bumps the second field
		// of "3.4-1".
		int incrementIndex = element.getLevel() - 1;
		int size = siblingsAndChildren.size();
		for (int i = 0; i < size; i++) {
			ViewContentElement renumberCandidate = siblingsAndChildren.get(i);
			if (renumberCandidate.getParaNum() == null) {
				// new element, renumber relative to previous.
				ViewContentElement toBaseNumberOn = i == 0 ? element : siblingsAndChildren.get(i - 1);
				// An unnumbered element is numbered from its predecessor in this list, so its
				// offset is adjusted by the level gap between the real reference and that
				// predecessor.
				renumberCandidate.setLevelOffset(renumberCandidate.getLevelOffset() + referenceElementForParagraphNum.getLevel() - toBaseNumberOn.getLevel());
				assignParagraphNumber(renumberCandidate, toBaseNumberOn);
			} else {
				// Items that must be increased because we added 'element' before them.
				renumber(renumberCandidate, incrementIndex, element.isHeading(), true);
			}
		}
	}

	private void renumber(ViewContentElement element, int index, boolean isHeading, boolean increment) {
		ParagraphNumberStack renumberCandidateParaNum = new ParagraphNumberStack(element.getParaNum());
		ParagraphNumberField field = renumberCandidateParaNum.get(index);
		if (increment) {
			field.partialIncrement(isHeading);
		} else {
			field.partialDecrement(isHeading);
		}
		// The number is parsed again, changed at one field, and written back; an index beyond the
		// number's depth throws IndexOutOfBoundsException.
		element.setParaNum(renumberCandidateParaNum.toString());
	}

	/**
	 * Renumber the preceding siblings and their children when an item is removed from the filtered view.
	 * @param removalIndex The index of the removed item in the view list
	 * @param viewList The view list
	 */
	private void renumberAfterRemoval(int removalIndex, List<ViewContentElement> viewList) {

		ViewContentElementImpl removePointElement = (ViewContentElementImpl) viewList.get(removalIndex);
		String removedParagraphNumber = removePointElement.getMarker().getRemovedParagraphNumber();

		// Build a prefix. E.g. if the deleted item had para number 3.4.2.1 then the prefix will be 3.4.2.
		// If the deleted item had para num 3.4.2.1-1 then the prefix will be 3.4.2.1
		ParagraphNumberStack prefixParaNum = new ParagraphNumberStack(removedParagraphNumber);
		int removeLevelIndex = prefixParaNum.size() - 1;

		ParagraphNumberField topField = prefixParaNum.peek();
		boolean headingRemoved = topField.isHeading();
		if (headingRemoved) {
			prefixParaNum.pop();
		} else {
			topField.makeMinorWildcard();
		}

		// Stop listening to the marker.
		removePointElement.setMarker(null);

		List<ViewContentElement> siblingsAndChildren = getChildren(prefixParaNum, removalIndex);
		// The element at the removal point is renumbered first in case it is a parent of an item that follows.
		ParagraphNumberStack removePointElementParagraphNum = new ParagraphNumberStack(removePointElement.getParaNum());
		// The marked element is renumbered first, and only when it falls under the same prefix.
		if (removePointElementParagraphNum.startsWith(prefixParaNum)) {
			siblingsAndChildren.add(0, removePointElement);
		}

		for (ViewContentElement renumberCandidate : siblingsAndChildren) {
			// Unnumbered elements come along in the list but are skipped here; they are numbered
			// elsewhere.
			if (renumberCandidate.getParaNum() != null) {
				renumber(renumberCandidate, removeLevelIndex, headingRemoved, false);
			}
		}
	}

	/**
	 * Return all the children for an item. The item itself should be in the viewList but needs to be given as a parameter.
	 * @param startPointParagraphNumber The paragraph number of the item
	 * @param elementIndex The index of the element in the view list
	 * @return The children
	 */
	private List<ViewContentElement> getChildren(ParagraphNumberStack startPointParagraphNumber, int elementIndex) {
		List<ViewContentElement> lst = viewList;
		int lastElementIndex = lst.size();
		List<ViewContentElement> siblingsAndChildren = new ArrayList<ViewContentElement>();
		for (int index = elementIndex + 1; index < lastElementIndex; index++) {
			ViewContentElement renumberCandidate = lst.get(index);
			// Unnumbered elements are collected without stopping the scan; the first numbered
			// element outside the prefix ends it.
			if (renumberCandidate.getParaNum() == null) {
				// Unnumbered items can be invisible siblings of newly created items. They need to be handled together.
				siblingsAndChildren.add(renumberCandidate);
			} else {
				ParagraphNumberStack renumberCandidateParaNum = new ParagraphNumberStack(renumberCandidate.getParaNum());
				// Children are all items whose paragraph number starts with the given paragraph number.
				if (!renumberCandidateParaNum.startsWith(startPointParagraphNumber)) {
					break;
				}
				siblingsAndChildren.add(renumberCandidate);
			}
		}
		return siblingsAndChildren;
	}

	/**
	 * Return the following siblings and children of the element at the given index.
	 * @param elementIndex The index of the element in the view list
	 * @return The affected elements
	 */
	private List<ViewContentElement> calculateAffectedNodes(int elementIndex) {
		ViewContentElement startPoint = this.viewList.get(elementIndex);
		ParagraphNumberStack startPointParagraphNumber = new ParagraphNumberStack(startPoint.getParaNum());

		ParagraphNumberField topField = startPointParagraphNumber.peek();
		boolean isHeading = topField.isHeading();
		// A heading start drops its top field so that a heading with no children still finds its
		// following siblings; text uses a wildcard for the same reason.
		if (isHeading) {
			startPointParagraphNumber.pop(); // Remove it to handle childless parent
		} else {
			topField.makeMinorWildcard();
		}

		return getChildren(startPointParagraphNumber, elementIndex);
	}

	/**
	 * Assign a new paragraph number to one view element.
	 * @param element The element to which to assign a paragraph number.
	 * @param referenceElementForParagraphNum The previous view element, null if the first. The new element will be inserted at the level after this in post order.
	 * @return The paragraph number assigned (used internaly)
	 */
	private ParagraphNumberStack assignParagraphNumber(ViewContentElement element, ViewContentElement referenceElementForParagraphNum) {

		ParagraphNumberStack paragraphNum;
		if (referenceElementForParagraphNum == null) {
			if (element.isHeading()) {
				// Item is a heading. One field, 1
				paragraphNum = new ParagraphNumberStack("1");
			} else {
				// Item is not a heading. One field, with dash. 0-1
				paragraphNum = new ParagraphNumberStack("0-1");
			}
		} else {
			// Paragraph number for the referenceElement, in post order traversal.
			paragraphNum = new ParagraphNumberStack(referenceElementForParagraphNum.getParaNum());

			// The element's level offset must be set here; a null offset throws
			// NullPointerException when unboxed.
			if (element.getLevelOffset().intValue() > 0) {
				// The element should be a child of the reference element.

				// Initialize used fields with 1
				for (int i = 0; i < element.getLevelOffset().intValue(); i++) {
					ParagraphNumberField newField = new ParagraphNumberField();
					newField.increment(element.isHeading()); // Should set to 1 or 0-1 depending if heading or not
					paragraphNum.add(newField);
				}
			} else {
				// The element should be a sibling to the reference element, reverse level-offset number of times
				// up from the reference element.
				int newSize = paragraphNum.size() + element.getLevelOffset().intValue();
				// subList is a view of the reference's stack, but that stack was parsed just for
				// this call, so the increment changes nothing else.
				List<ParagraphNumberField> newParaNum = paragraphNum.subList(0, newSize); // fromIndex, toIndex (exclusive)
				ParagraphNumberField toIncrement = newParaNum.get(newParaNum.size() - 1);
				toIncrement.increment(element.isHeading());
				paragraphNum = new ParagraphNumberStack(newParaNum);
			}
		}

		element.setParaNum(paragraphNum.toString());
		return paragraphNum;
	}


	public void setFilterGuid(Guid filterGuid) {
		this.filterGuid = filterGuid;
	}

	public Guid getFilterGuid() {
		return filterGuid;
	}

	static private class ParagraphNumberField {
		private final static int WILDCARD_MINOR_NUMBER = -1;

		private int major;
		private int minor;

		/**
		 * Initialize both major and minor numbers to zero (0)
		 */
		public ParagraphNumberField() {
			this.major = 0;
			this.minor = 0;
		}

		public ParagraphNumberField(String paraNum) {
			// Only the first dash splits the field, so "2-3" gives major 2 and minor 3; a field
			// with no digits makes parseInt throw NumberFormatException.
			int dashPosition = paraNum.indexOf('-');
			if (dashPosition < 0) {
				major = Integer.parseInt(paraNum);
				minor = 0;
			} else {
				String majorPart = paraNum.substring(0, dashPosition);
				major = Integer.parseInt(majorPart);

				String minorPart = paraNum.substring(dashPosition + 1);
				minor = Integer.parseInt(minorPart);
			}
		}

		/**
		 * Increment the major number and reset the minor number
		 */
		private void incrementMajor() {
			major++;
			minor = 0;
		}

		/**
		 * Increment the minor number (keep the major number)
		 */
		private void incrementMinor() {
			minor++;
		}

		/**
		 * Increment the major or minor number depending on the value of isHeading
		 */
		public void increment(boolean isHeading) {
			if (isHeading) {
				incrementMajor();
			} else {
				incrementMinor();
			}
		}

		public void partialDecrement(boolean isHeading) {
			if (isHeading) {
				// Decrements stop at 0, so numbers never go negative.
				major = Math.max(0, major - 1);
			} else {
				minor = Math.max(0, minor - 1);
			}
		}

		public void partialIncrement(boolean isHeading) {
			if (isHeading) {
				major++;
			} else {
				minor++;
			}
		}

		/**
		 * @return true if the paragraph number is a heading, otherwise false
		 */
		public boolean isHeading() {
			// A field counts as a heading only when its minor part is 0, so "3" is a heading and
			// "3-2" is text; a wildcard minor of -1 also reads as not a heading.
			return minor == 0;
		}

		/**
		 * In a sense, PNF("0") == PNF("0-*") == PNF("0-x")) where x is some unknown number larger than zero
		 */
		public void makeMinorWildcard() {
			// Only a text field (minor > 0) becomes a wildcard; a heading field keeps minor 0, so
			// "3" stays "3" while "3-2" becomes "3-*".
			if (minor > 0) {
				minor = WILDCARD_MINOR_NUMBER;
			}
		}

		public boolean equals(Object other) {
			if (other == null || !(other instanceof ParagraphNumberField)) {
				return false;
			}
			return equals((ParagraphNumberField) other);
		}

		public boolean equals(ParagraphNumberField other) {
			// Note: Object.equals(Object) needs to be overridden when overloading equals(T).
			if (minor == WILDCARD_MINOR_NUMBER || other.minor == WILDCARD_MINOR_NUMBER) {
				return equalsHeading(other);
			} else {
				return other.minor == minor && other.major == major;
			}
		}

		public int hashCode() {
			// Major is shifted 16 bits so that "1-2" and "2-1" hash differently; wildcard fields
			// do not hash like the fields they equal, so they must not be used as hash keys.
			return minor ^ (major << 16);
		}

		public boolean equalsHeading(ParagraphNumberField other) {
			return other.major == major;
		}

		public StringBuilder appendTo(StringBuilder buffer) {
			buffer.append(Integer.toString(major));
			// Minor 0 prints no dash, so a heading prints as "4" and text as "4-2"; the wildcard
			// prints as "4-*".
			if (minor > 0) {
				buffer.append('-').append(Integer.toString(minor));
			} else if (minor == WILDCARD_MINOR_NUMBER) {
				buffer.append('-').append('*');
			}
			return buffer;
		}
	}

	static private class ParagraphNumberStack extends ArrayList<ParagraphNumberField> {
		private static final long serialVersionUID = 1L;

		/**
		 * The no-argument stack starts with one all-zero field, so the first increment yields "1"
		 * for a heading or "0-1" for text.
		 */
		public ParagraphNumberStack() {
			super.add(new ParagraphNumberField());
		}

		public ParagraphNumberStack(String paragraphNumber) {
			// The string is split on literal dots, so "3.4.2-1" gives three fields, the last with
			// major 2 and minor 1; index 0 is the outermost level.
			String[] fieldStrings = paragraphNumber.split("\\.");
			for (String fieldString : fieldStrings) {
				ParagraphNumberField field = new ParagraphNumberField(fieldString);
				super.add(field);
			}
		}

		public ParagraphNumberStack(List<ParagraphNumberField> list) {
			this.addAll(list);
		}

		public void push(ParagraphNumberField field) {
			super.add(field);
		}

		/**
		 * The top of the stack is the last (deepest) field; pop and peek throw
		 * IndexOutOfBoundsException on an empty stack.
		 */
		public ParagraphNumberField pop() {
			int index = super.size() - 1;
			ParagraphNumberField popped = super.get(index);
			super.remove(index);
			return popped;
		}

		public ParagraphNumberField peek() {
			int index = super.size() - 1;
			return super.get(index);
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			Iterator<ParagraphNumberField> bottomUpIterator = super.iterator();
			boolean first = true;
			while (bottomUpIterator.hasNext()) {
				ParagraphNumberField field = bottomUpIterator.next();
				if (first) {
					first = false;
				} else {
					buffer.append('.');
				}
				field.appendTo(buffer);
			}
			return buffer.toString();
		}

		/**
		 * Check if we start with some other stack - FROM THE BOTTOM not the top.
		 */
		public boolean startsWith(ParagraphNumberStack prefix) {
			// An empty prefix matches every number, so getChildren then collects everything after
			// the start index.
			int prefixSize = prefix.size();
			if (0 == prefixSize) {
				return true;
			}
			if (prefixSize > super.size()) {
				return false;
			}
			// Fields are compared from the deepest prefix level upward, which usually fails fast
			// because deep fields differ most; a wildcard field in the prefix matches any minor at
			// that level.
			for (int index = prefixSize - 1; index >= 0; index--) {
				ParagraphNumberField prefixField = prefix.get(index);
				ParagraphNumberField myField = super.get(index);
				if (!myField.equals(prefixField)) {
					return false;
				}
			}
			return true;
		}

	}

}
