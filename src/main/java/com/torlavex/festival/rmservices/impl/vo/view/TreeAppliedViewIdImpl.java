/*
 * Records an applied tree view by its root Guid and turns it into a string and back through
 * getState and setState.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.rmservices.impl.ViewIdRestorer;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

public class TreeAppliedViewIdImpl implements AppliedViewId, ViewIdRestorer {

  private static final long serialVersionUID = 1L;
  private Guid root;

  public TreeAppliedViewIdImpl(Guid root) {
    super();
    this.root = root;
  }

  /**
   * The no-argument form leaves the root null until setRoot or setState fills it.
   */
  public TreeAppliedViewIdImpl() {
    super();
  }

  public Guid getRoot() {
    return root;
  }

  public void setRoot(Guid root) {
    this.root = root;
  }

  @Override
  public String getState() {
    // return {class}@{root id}
    StringBuffer state = new StringBuffer();
    // The state is the canonical class name, "@", then the root's toString; with no root set,
    // nothing follows the "@".
    state.append(getClass().getCanonicalName());
    state.append("@");
    if (null != getRoot()) {
      state.append(getRoot().toString());
    }
    return state.toString();
  }

  @Override
  public void setState(String serialisedState) {
    // delimiters
    String[] stateValues = serialisedState.split("@");

    // root
    String rootGuidString = stateValues[0];
    setRoot(GuidFactory.makeGuid(rootGuidString));

  }
}
