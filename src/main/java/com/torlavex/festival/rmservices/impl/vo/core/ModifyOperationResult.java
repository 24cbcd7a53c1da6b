/*
 * Wraps a finished tree operation and its success flag, and builds view fragment value objects for
 * the source and target sides on request. Each fragment getter takes the raw fragment from the
 * operation and passes it to makeViewFragment. That method trims the target side, finds the
 * matching view definition on the primary object's container, reads table, row, cell and
 * requirement counts for that view and packs them into a ViewFragmentImpl. Nothing is cached, so
 * each call rebuilds the value object from the operation's current state.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.operations.AbstractTreeOperation;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.impl.vo.view.ColumnImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewFragmentImpl;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a tree modification operation, giving access to the source and target
 *  view fragments as value objects.
 */
public class ModifyOperationResult 
{
   private final boolean success;
   
   /**
    * Every getter reads from this operation when it is called.
    */
   private final AbstractTreeOperation abstractTreeOperation;
  
   /**
    * Constructor
    * @param success - whether the operation succeeded
    * @param abstractTreeOperation - the operation performed
    */
   public ModifyOperationResult(boolean success, AbstractTreeOperation abstractTreeOperation) 
   {
      this.success = success;
      this.abstractTreeOperation = abstractTreeOperation;
   }
   
   /**
    * @return - true if successful
    */
   public boolean isSuccess()
   {
      return success;
   }
   
   /**
    * @return - guid of the primary object
    */
   public Guid getPrimaryObjectGuid()
   {
      return this.abstractTreeOperation.getPrimaryObject().getGuid();
   }
   
   protected AbstractTreeOperation getAbstractTreeOperation()
   {
      return abstractTreeOperation;
   }
   
   /**
    * @return - source fragment
    */
   public ViewFragment getSourceFragment()
   {
      Document.ViewFragment viewFragment = getAbstractTreeOperation().getSourceViewFragment();
      // true marks the source side, so the fragment's element list is used unchanged.
      ViewFragment viewFragmentVO = makeViewFragment(viewFragment, true);
      return viewFragmentVO;      
   }
   
   /**
    * @return - target fragment
    */
   public ViewFragment getTargetFragment()
   {
      Document.ViewFragment viewFragment = getAbstractTreeOperation().getTargetViewFragment();
      // false tells makeViewFragment to drop the leading element unless the fragment includes the
      // first object in the view.
      ViewFragment viewFragmentVO = makeViewFragment(viewFragment, false);
      return viewFragmentVO;
   }

   /**
    * @return - view fragment
    */
   private ViewFragment makeViewFragment(Document.ViewFragment viewFragment, boolean isSource )
   {
      // The primary object's container must be a Document; any other type makes this cast throw
      // ClassCastException.
      Document moduleNode = (Document)this.abstractTreeOperation.getPrimaryObject().getContainer();
      if (isSource == false)
      {
         // On the target side the leading element is skipped by default and kept only when
         // includesFirstObjectInView is true. For example, elements [a, b, c] become [b, c] when
         // the flag is false and stay [a, b, c] when it is true. subList returns a view backed by
         // the original list, not a copy. An empty list with the flag false makes subList(1, 0)
         // throw IndexOutOfBoundsException.
         int startPoint = 1;
         if (viewFragment.includesFirstObjectInView)
            startPoint = 0; // if it's part of fragment, start with it
         viewFragment = new Document.ViewFragment(viewFragment.includesFirstObjectInView, viewFragment.includesLastObjectInView,
               viewFragment.viewContentElements.subList(startPoint, viewFragment.viewContentElements.size()));
      }

      List<ViewDefinition> viewDefinitions = moduleNode.getViewGuids();
      DocumentViewDefinition documentViewDefinition = null;
      // The loop does not break, so if several views share the operation's view guid, the last one
      // wins. If none match, the fragment carries a null view definition.
      for (ViewDefinition viewDefinition : viewDefinitions)
      {
         if (viewDefinition.getGuid().equals(this.abstractTreeOperation.getViewGuid()))
            documentViewDefinition = constructViewDefinitionValueObject(viewDefinition);
      }
      // These counts come from the whole document under the operation's view, not only from the
      // fragment's elements.
      Guid viewGuid = getAbstractTreeOperation().getViewGuid();
      int tableRows = moduleNode.getRowCount(viewGuid);
      int tableCells = moduleNode.getCellCount(viewGuid);
      int tableCount = moduleNode.getTableCount(viewGuid);
      int requirementCount = moduleNode.getRequirementCount(viewGuid);
      ViewFragment result = new ViewFragmentImpl(tableCount, // tableCount
            tableRows, // rowCount,
            tableCells, // cellCount,
            requirementCount, //  requirementCount,
            moduleNode.getGuid(), // objectGuid
            null, // topLevelNodeGuids
            documentViewDefinition, // view
            viewFragment
      ); // viewFragment
      return result;
   }

   /**
    * Used by makeViewFragment
    * @param viewDef - the view definition to convert
    * @return - view def. VO
    */
   private DocumentViewDefinition constructViewDefinitionValueObject(ViewDefinition viewDef)
   {
      List<Column> dataColumns = viewDef.getColumns();

      // The arguments must follow the ViewDefinitionImpl constructor's parameter order exactly.
      // Most of them are booleans, so swapping two would still compile.
      ViewDefinitionImpl viewDefinitionVO = new ViewDefinitionImpl(viewDef.getViewName(), viewDef.getViewDescription(), viewDef.getGuid(),
            viewDef.getVisibility(), viewDef.showSorted(), viewDef.showFiltered(), viewDef.showGraphicsLinks(), viewDef.showSorted_Setting(),
            viewDef.showDocExplorerLinks(), viewDef.showFiltered_Setting(), viewDef.showDocExplorer_Setting(), viewDef.isDefault(),
            viewDef.isShowPictures(), viewDef.isShowChangeBars(), viewDef.showDeleted(), viewDef.getShowLevel(), viewDef.isShowOutlining(),
            viewDef.isShowGraphicsMode(), viewDef.getCompressedNodes(), viewDef.isPartial(), viewDef.getUri());

      // Sized to the column count. Each data model column becomes a ColumnImpl in the same order,
      // and the list is attached with setColumns after construction.
      List<DocumentViewDefinition.Column> columnVOList = new ArrayList<DocumentViewDefinition.Column>(dataColumns.size());
      for (Column col : dataColumns)
      {
         DocumentViewDefinition.Column columnVO = new ColumnImpl(col.getTitle(), col.getGuid(), col.getWidth(), col.getAlignment(),
               col.isIdentifier(), col.getAttrName(), col.isMainColumn(), col.isLink(), col.isObjectLevel(), col.isObjectNumber(), col.isEnhanced());

         columnVOList.add(columnVO);
      }

      viewDefinitionVO.setColumns(columnVOList);
      return viewDefinitionVO;
   }


}
