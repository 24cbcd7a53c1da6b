/*
 * Declares an ordered list of view elements with counts of rows, tables, cells and requirements,
 * lookup by Guid or object number, a heading list, search state and paragraph numbering.
 * Insertions, removals and heading updates report their effect through ViewElementModifyResults.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

public interface ViewContent{
	/**
	 * Immutable description of a change: the affected Document.ViewFragment and the first and last
	 * affected element indexes. All three are final and set once in the constructor.
	 */
	class ViewElementModifyResults{
		public ViewElementModifyResults(Document.ViewFragment viewFragment, int firstAffectedElementIndex, int lastAffectedElementIndex){
			this.viewFragment = viewFragment;
			this.firstAffectedElementIndex = firstAffectedElementIndex;
			this.lastAffectedElementIndex = lastAffectedElementIndex;
		}

		public final Document.ViewFragment viewFragment;
		public final int firstAffectedElementIndex;
		public final int lastAffectedElementIndex;
	}
	
	public abstract int getRowCount();

	public abstract int getTableCount();

	public abstract int getCellCount();
	
	public abstract int getRequirementCount();

	public abstract List<ViewContentElement> getViewList();

	public abstract List<ViewContentElement> getViewContentElement(List<Guid> guids);
	
	public abstract ViewContentElement getViewContentElementByObjectNumber(String objectNumber);

	public abstract List<ViewContentElement> getHeadingList();

	/**
	 * Takes the same text, direction and wrap-around triple as updateSearch, so both calls work on
	 * the same settings.
	 */
	public abstract boolean searchHasChanged(String searchText, boolean forwards, boolean wrapAround);

	public abstract void updateSearch(String searchText, boolean forwards, boolean wrapAround);

	public abstract Guid getLastComparedObjectGuid();

	public abstract void setLastComparedObjectGuid(Guid lastComparedGuid);

	public abstract void setCurrentMatchedObjectGuid(Guid currentMatchedGuid);

	public abstract Guid getCurrentMatchedObjectGuid();

	public abstract ViewElementModifyResults insertElements(List<ViewContentElement> err);
	public abstract ViewElementModifyResults removeElements(List<ViewContentElement> viewContentElements);

	/**
	 * Declared without public, but interface methods are implicitly public and abstract, so these
	 * two are as callable as the rest. Both take a start and end absolute number, which matches
	 * getAbsNo on ViewContentElement.
	 */
	abstract void calculateAndSetFilteredParagraphNumbers(int startAbsNo, int endAbsNo);
	abstract void calculateAndSetStandardParagraphNumbers(int startAbsNo, int endAbsNo);

	public ViewContent.ViewElementModifyResults updateRelevantHeading(ViewContentElement changed);
	
	public Guid getFilterGuid();
	public void setFilterGuid(Guid filterGuid);
}
