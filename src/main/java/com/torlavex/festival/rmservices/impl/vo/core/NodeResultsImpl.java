/*
 * Mutable holder for one batch of node results: the nodes, the applied view, whether more nodes
 * follow, and an estimated total. It is filled through setters after the no-argument constructor,
 * and until a value is set its getter returns null, false or zero.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

import java.util.List;

/**
 * Provides a settable implementation of the {@link NodeResults} value object.
 */
public class NodeResultsImpl<T extends Node> implements NodeResults<T>
{
   private AppliedViewId appliedViewId;
   private boolean moreNodes;
   private List<T> nodes;
   private int estimatedSize;

   public NodeResultsImpl()
   {
   }
   
   public void setAppliedViewId(AppliedViewId appliedViewId)
   {
      this.appliedViewId = appliedViewId;
   }

   public void setHasMoreNodes(boolean moreNodes)
   {
      this.moreNodes = moreNodes;
   }

   public void setNodes(List<T> nodes)
   {
      // The list is stored by reference, so later changes the caller makes to it show through
      // getNodes.
      this.nodes = nodes;
   }

   public void setEstimatedTotalSize(int estimatedSize)
   {
      this.estimatedSize = estimatedSize;
   }

   public AppliedViewId getAppliedViewId()
   {
      return appliedViewId;
   }

   public List<T> getNodes()
   {
      return nodes;
   }

   public boolean hasMoreNodes()
   {
      return moreNodes;
   }

   public int getEstimatedTotalSize()
   {
      return estimatedSize;
   }
}
