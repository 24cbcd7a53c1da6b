/*
 * Adds guid-level access to a link's two ends: source and target guids with setters, the opposite
 * end from one end's guid or object, and the resolved end objects.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.generalservices.identity.Guid;

public interface LinkImp extends Link
{
    public Guid getSourceGuid();
    public Guid getTargetGuid();
    public void setSourceGuid(Guid sourceGuid);
    public void setTargetGuid(Guid targetGuid);
    public Guid getOppositeGuid(Guid guid);
    public HierarchyObject getSource();
    public HierarchyObject getTarget();
    public HierarchyObject getOpposite(HierarchyObject obj);

}
