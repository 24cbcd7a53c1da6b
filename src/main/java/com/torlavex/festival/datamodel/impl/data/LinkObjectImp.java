/*
 * Hierarchy object of type LINK storing source and target guids, an echo flag and a link module
 * URI and name. Ends are resolved on demand: getSource, getTarget and getOpposite call
 * refreshIfNecessary and then fetch the end from the manager by guid. delete queues a
 * DeleteLinkOperation on the manager; hardDelete, softDelete and isBaselined throw
 * InternalException with reason CODE_INVARIANT_VIOLATION.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.impl.operations.DeleteLinkOperation;
import com.torlavex.festival.datamodel.impl.operations.DeleteOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The <code>LinkObjectImp</code> class is an implementation of the {@link Link} interface.
 * Takes a guid as argument and sets it as the guid of the super class.
 */
public class LinkObjectImp extends HierarchyObjectImp implements Link, LinkImp
{
	private Guid sourceGuid;
    private Guid targetGuid;
    private boolean isEcho = false;
    /**
     * Module URI and name default to empty strings, not null, until their setters run.
     */
    private String linkModuleUri = "";
    private String linkModuleName = "";

    public LinkObjectImp(Guid guid)
    {
        super(guid);
        setType(HierarchyObject.HierarchyObjectType.LINK);
    }

    public boolean isBaselined()
    {
        throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, 
        		new Object[] {"Container Objects do not maintain Baseline State"});
    }
    
    public Guid getSourceGuid()
    {
        return sourceGuid;
    }

    public Guid getTargetGuid()
    {
        return targetGuid;
    }

    public void setSourceGuid(Guid sourceGuid)
    {
        this.sourceGuid = sourceGuid;
    }

    public void setTargetGuid(Guid targetGuid)
    {
        this.targetGuid = targetGuid;
    }

    public void setEcho(boolean isEcho) 
    {
        this.isEcho = isEcho;
    }
    
    public void setLinkModuleUri(String linkModuleUri) 
    {
        this.linkModuleUri = linkModuleUri;
    }
    
    public void setLinkModuleName(String linkModuleName) 
    {
        this.linkModuleName = linkModuleName;
    }
    
    public boolean isEcho() 
    {
        return isEcho;
    }

    /**
     * Compares with isEqualId, so guid must be non-null; the source is checked first, so a link
     * whose two ends share one id returns the target, and a guid matching neither end gives null.
     */
    public Guid getOppositeGuid(Guid guid)
    {
        if (guid.isEqualId(sourceGuid))
        {
            return targetGuid;
        }

        if (guid.isEqualId(targetGuid))
        {
            return sourceGuid;
        }
        return null;
    }

    public HierarchyObject getSource()
    {
        // The refresh runs before the guid is read, so the fetch uses the guid as it stands after
        // the refresh.
        refreshIfNecessary();
        return getManager().get(getSourceGuid(), false);
    }

    public HierarchyObject getTarget()
    {
        refreshIfNecessary();
        return getManager().get(getTargetGuid(), false);
    }

    public HierarchyObject getOpposite(HierarchyObject obj)
    {
        refreshIfNecessary();
        // obj must be non-null; an object that is neither end gives null without a manager call.
        Guid oppositeGuid = getOppositeGuid(obj.getGuid());

        if (oppositeGuid == null)
        {
            return null;
        }
        return getManager().get(oppositeGuid, false);
    }
    
    public String getLinkModuleUri() 
    {
    	return this.linkModuleUri;
    }

    public String getLinkModuleName() 
    {
    	return this.linkModuleName;
    }

    /**
     * Queues a delete operation for this link.
     */
    @Override
    public void delete()
    {
    	Operation operation = new DeleteLinkOperation(this);
        getManager().queueModification(operation);
    }
    
    @Override
    public void hardDelete()
    {
      // Links support only the queued delete(); this and softDelete always throw.
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"hardDelete is an invalid operation for a link"});
    }   

    @Override
    public DeleteOperation softDelete( Guid viewGuid )
    {
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"softDelete is an invalid operation for a link"});
    }
    
}
