/*
 * Base for type-system objects that keeps a display name, description, optional container id and a
 * pending hard-delete flag on top of the remote-object base. The change methods follow one
 * pattern: check that a local modification is allowed, change the field, then notify
 * MODIFIED_LOCALLY. The plain setters write fields with no check and no event. Whether a change is
 * allowed depends on the manager each subclass supplies and on that manager's read-only state.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.RemoteObjectImp;
import com.torlavex.festival.generalservices.identity.Guid;

public abstract class TypeObjectImp extends RemoteObjectImp implements TypeObject{

    private static final long serialVersionUID = -5367657004212503145L;

    private String displayName, description;
    /**
     * Null means the object is global; isGlobal tests exactly this.
     */
    private Guid containerGuid = null;
    
    private boolean pendingHardDelete = false;
    public TypeObjectImp(Guid guid) {
        super(guid);
    }
    
    /**
     * Throws only when the object is new and its manager is read-only, so an existing object
     * passes this check even on a read-only manager.
     */
    protected void assertTypeSystemImmutability() {
        if ( isNew() && getManager().isReadOnly() )
            throw new DataModelException( DataModelException.Reason.CANNOT_CHANGE_TYPE_SYSTEM );
    }

    /**
     * Clears the local fields, and because the container becomes null the object reports itself as
     * global afterwards.
     */
    public void resetLocalData() {
        
        displayName = "";
        description = "";
        containerGuid = null;
    }
    
    public void assertValidEvent( RemoteObject.Event event ) {
        
        super.assertValidEvent( event );
        
        // Only local modification is refused on a read-only manager; other events pass once the
        // base check accepts them.
        if ( event == RemoteObject.Event.MODIFIED_LOCALLY && getManager().isReadOnly() )
            throw new DataModelException( DataModelException.Reason.CANNOT_CHANGE_TYPE_SYSTEM );
    }
    
    public String getDescription() {
        return this.description;
    }

    public void setDescription( String description ) {
        
        this.description = description;
    }    

    public void changeDescription( String newDescription ) {

        assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );

        // Null is stored as an empty string, whereas changeDisplayName keeps a null as given.
        if ( newDescription == null )
            this.description = "";
        else
            this.description = newDescription;

        notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
    }
    
    protected abstract TypeObjectManager<? extends TypeObject> getManager();
    
    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName( String displayName ) {
        
        this.displayName = displayName;   
    }
    
    public void changeDisplayName( String newDisplayName ) {

        assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
    
        this.displayName = newDisplayName;

        notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
    }

    public boolean isGlobal() {
        
        return ( containerGuid == null );
    }

    public Guid getContainerGuid() {

        return this.containerGuid;
    }

    public void setContainerGuid( Guid containerId ) {

        this.containerGuid = containerId;
    }
   
    /**
     * Only sets the pending flag and fires MODIFIED_LOCALLY, and removes nothing here. On a
     * read-only manager the check throws before the flag is set.
     */
    public void hardDelete() {

        assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );

        setPendingHardDelete( true );

        notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );

    }

    public boolean isPendingHardDelete() {
        return pendingHardDelete;
    }

    public void setPendingHardDelete( boolean pendingHardDelete ) {
        this.pendingHardDelete = pendingHardDelete;
    }

}
