package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;

/**
 * Represents a row (or part thereof) in the current view.
 */
public class ViewContentElementImpl implements ViewContentElement {

   private boolean cell;
   private boolean rowEnd;
   private boolean tableEnd;
   private boolean tableStart;
   private boolean heading;
   private String displayAttr;
   private Guid attrGuid;
   private ViewContentElement.Match matches;
   private String headerText;
   private String paraNum;
   private UserPermissions permissions;
   private ViewContentElement relevantHeading;
   private int absNo;
   private Guid moduleGuid;
   private String uri;
   /**
    * Null means no offset; toString prints it only when it is set.
    */
   private Integer levelOffset = null;
   /**
    * Null until setInitialLevel is called; getInitialLevel unboxes it and throws
    * NullPointerException while it is null.
    */
   private Integer initialLevel = null;
   private Marker removalMarker = null;

   /**
    * Constructor.
    */
   public ViewContentElementImpl() {
      cell = false;
      rowEnd = false;
      tableEnd = false;
      displayAttr = "";
      attrGuid = null;
      matches = ViewContentElement.Match.noMatch;
   }

   /**
    * Get the Guid associated with this element
    */
   @Override
   public Guid getGuid() {
      // The Guid is derived on each call from the module Guid and absolute number, so it changes
      // if either setter is called later.
      Guid derivedGuid = GuidFactory.makeObjectGuid(moduleGuid, absNo);
      return derivedGuid;
   }

   /**
    * The row represents a cell.
    */
   @Override
   public boolean isCell() {
      return cell;
   }

   /**
    * The row represents a heading.
    */
   @Override
   public boolean isHeading() {
      return heading;
   }

   /**
    * The row represents the end of a row.
    */
   @Override
   public boolean isRowEnd() {
      return rowEnd;
   }

   /**
    * The row represents the end of a table.
    */
   @Override
   public boolean isTableEnd() {
      return tableEnd;
   }

   /**
    * The display string for the table attribute. Available only when
    * <code>{isCell()}</code> is <code>true</code>.
    *
    * @return The display string.
    */
   @Override
   public String getTableAttrDisplay() {
      return displayAttr;
   }

   /**
    * The GUID of the table attribute or <code>null</code>. Available only when
    * <code>{isCell()}</code> is <code>true</code>.
    *
    * @return The GUID.
    */
   @Override
   public Guid getTableAttrGuid() {
      return attrGuid;
   }

   /**
    * Retrieve the match state of this element.
    */
   @Override
   public ViewContentElement.Match getIsMatch() {
      return matches;
   }

   public void setIsCell(boolean isCell) {
      cell = isCell;
   }

   public void setIsRowEnd(boolean isRowEnd) {
      rowEnd = isRowEnd;
   }

   public void setIsTableEnd(boolean isTableEnd) {
      tableEnd = isTableEnd;
   }

   public void setTableAttrDisplay(String displayString_) {
      displayAttr = displayString_;
   }

   public void setTableAttrGuid(Guid attrGuid_) {
      attrGuid = attrGuid_;
   }

   @Override
   public void setIsMatch(ViewContentElement.Match matches_) {
      matches = matches_;
   }

   /**
    * Gets the heading text for this element. Accessible only if
    * <code>{@link #isHeading}</code> returns <code>true</code>
    *
    * @return The heading text.
    */
   @Override
   public String getHeaderText() {
      return headerText;
   }

   /**
    * Setting heading text also marks the element as a heading; unsetHeaderText clears both
    * together.
    */
   public void setHeaderText(String headerText) {
      this.headerText = headerText;
      this.heading = true;
   }

   public void unsetHeaderText() {
      this.headerText = null;
      this.heading = false;
   }

   /**
    * Gets paragraph number for the view element.
    *
    * @return The paragraph number.
    */
   @Override
   public String getParaNum() {
      return paraNum;
   }

   @Override
   public void setParaNum(String paraNum) {
      this.paraNum = paraNum;
   }

   /**
    * Gets the permission of the current user to the active object.
    *
    * @return The user permission.
    */
   @Override
   public UserPermissions getPermissions() {
      return permissions;
   }

   public void setPermissions(UserPermissions permissions) {
      this.permissions = permissions;
   }

   /**
    * Gets the level of the current object.
    *
    * @return the level of this object
    */
   @Override
   public int getLevel() {
      // The level comes from the paragraph number only, not from levelOffset or initialLevel.
      int calulatedLevel = getObjectLevel(paraNum);
      return calulatedLevel;
   }

   /**
    * Sets the relevant heading of the current object.
    *
    * @param relevantHeading the relevant heading
    */
   @Override
   public void setRelevantHeading(ViewContentElement relevantHeading) {
      this.relevantHeading = relevantHeading;
   }

   @Override
   public ViewContentElement getRelevantHeading() {
      return relevantHeading;
   }

   public void setAbsNo(int absNo) {
      this.absNo = absNo;
   }

   @Override
   public int getAbsNo() {
      return absNo;
   }

   public void setModuleGuid(Guid moduleGuid) {
      this.moduleGuid = moduleGuid;
   }

   /**
    * Computes the level from a paragraph number: one plus the number of dots.
    */
   public static int getObjectLevel(String paragraphNumber) {
      // A missing paragraph number is treated as top level.
      if (paragraphNumber == null) {
         return 1;
      }
      // Each dot adds one level, so "3.2.1" gives 3 and "" gives 1.
      int depth = 1;
      for (int i = 0; i < paragraphNumber.length(); ++i) {
         if (paragraphNumber.charAt(i) == '.') {
            ++depth;
         }
      }
      return depth;
   }

   /**
    * @see com.torlavex.festival.datamodel.api.ViewContentElement#isEquivalentTo(com.torlavex.festival.datamodel.api.ViewContentElement)
    */
   @Override
   public boolean isEquivalentTo(ViewContentElement viewContentElement) {
      // Equivalence compares only absolute numbers, ignoring module Guid, so elements from
      // different modules with the same number count as equivalent; a null argument throws.
      return viewContentElement.getAbsNo() == getAbsNo();
   }
   
   @Override
   public void setLevelOffset(Integer levelOffset) {
      this.levelOffset = levelOffset;
   }

   @Override
   public Integer getLevelOffset() {
      return levelOffset;
   }

   public void setInitialLevel(Integer initialLevel) {
      this.initialLevel = initialLevel;
   }

   public int getInitialLevel() {
      return initialLevel;
   }

   public Marker getMarker() {
      return removalMarker;
   }

   public void setMarker(final Marker removalMarker) {
      this.removalMarker = removalMarker;
   }

   @Override
   public boolean isTableStart() {
      return tableStart;
   }

   @Override
   public void setIsTableStart(boolean tableStart) {
      this.tableStart = tableStart;
   }

   /**
    * A marker which pertains either to a removed paragraph number or to an
    * object changing between heading and object text.
    */
   protected static class Marker {
      private final String removedParagraphNumber;
      private final Transition transition;

      /**
       * Transition type for cases where an object changes position between
       * heading and object text.
       */
      public static enum Transition {
         TEXT_TO_HEADING,
         HEADING_TO_TEXT
      };

      /**
       * Constructor.
       */
      public Marker(final String removedParagraphNumber) {
         this.removedParagraphNumber = removedParagraphNumber;
         this.transition = null;
      }

      /**
       * Constructor.
       */
      public Marker(final Transition transition) {
         this.transition = transition;
         this.removedParagraphNumber = null;
      }

      /**
       * @return the removedParagraphNumber
       */
      public String getRemovedParagraphNumber() {
         return removedParagraphNumber;
      }

      /**
       * @return the transition
       */
      public Transition getTransition() {
         return transition;
      }
   }

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();

      buf.append("AbsNo=[" + absNo + "], ");

      buf.append("ParaNum=[" + (paraNum == null ? "" : paraNum) + "]");

      if(levelOffset != null) {
         buf.append(", LevelOffset=[" + levelOffset + "]");
      }

      return buf.toString();
   }
   
   public void setUri(String value) {
      this.uri = value;
   }

   @Override
   public String getUri() {
      return uri;
   }

}
