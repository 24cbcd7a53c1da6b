/*
 * Orders container tree nodes. Non-modules come before modules, two baseline entries are ordered
 * by baseline index, and all other pairs are ordered by a locale-aware comparison of their primary
 * attribute values. Null or non-container nodes throw InternalException instead of returning a
 * value.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.TreeNode;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class TreeNodeComparator implements Comparator<TreeNode>
{
   private Collator collator;

   /**
    * SECONDARY strength ignores case but still separates accents, so "abc" equals "ABC" but
    * differs from "àbc".
    */
   public TreeNodeComparator()
   {
      this.collator = Collator.getInstance();
      this.collator.setStrength(Collator.SECONDARY);
   }

   public TreeNodeComparator(final Locale sortLocale)
   {
      this.collator = Collator.getInstance(sortLocale);
      this.collator.setStrength(Collator.SECONDARY);
   }

   public TreeNodeComparator(final Locale sortLocale, final int strength)
   {
      this.collator = Collator.getInstance(sortLocale);
      this.collator.setStrength(strength);
   }

   public int compare(final TreeNode treeNode1, final TreeNode treeNode2) throws InternalException
   {
      if ((null == treeNode1) || (null == treeNode2))
         throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Cannot compare null TreeNodes"});

      if (!treeNode1.isContainer() || !treeNode2.isContainer())
         throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Only Container Objects should be compared."});

      final int result;

      // Nodes are compared within a group only when both are modules or both are not.
      if (treeNode1.isModule().equals(treeNode2.isModule())) {
         // Baseline entries are sorted by index
         if ((treeNode1.getType() == Node.Type.BASELINE_ENTRY) && (treeNode2.getType() == Node.Type.BASELINE_ENTRY)) {
            // Both baseline entries are cast to DocumentTreeNode, so they must be of that type.
            final int baselinIndex1 = ((DocumentTreeNode) treeNode1).getBaselineIndex().intValue();
            final int baselinIndex2 = ((DocumentTreeNode) treeNode2).getBaselineIndex().intValue();
            // An explicit three-way comparison gives -1, 0 or 1 without the overflow that
            // subtracting the indexes could cause. For example, indexes 2 and 5 give -1.
            result = (baselinIndex1 == baselinIndex2) ? 0 : ((baselinIndex1 < baselinIndex2) ? -1 : 1);
         }
         else {
            // A baseline entry paired with a document also lands here, because both count as
            // modules, and is ordered by name.
            result = this.collator.compare(treeNode1.getPrimaryAttributeValue(), treeNode2.getPrimaryAttributeValue());
         }
      }
      else {
         // Boolean.compareTo puts false before true, so a non-module compared with a module gives
         // a negative result.
         result = treeNode1.isModule().compareTo(treeNode2.isModule());  // Modules always sorted after folders.
      }
      return result;
   }
}
