package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;

/**
 * <p>Takes care of mapping between ServerInterface-specific types to the abstract
 * interfaces {@link RemoteObject} and {@link InternalAttributeDefinition}.
 */
public class InterfaceBroker {

	/**
	 * The delegate doing the actual work. A DefaultInterfaceBroker is used 
	 * until another delegate is set through setInterfaceBrokerActor(). 
	 */
	private static InterfaceBrokerDelegate delegateInstance = new DefaultInterfaceBroker();
	
	/**
	 * Reads the current delegate on every call, so a replacement takes effect for later calls
	 * immediately.
	 */
	private static InterfaceBrokerDelegate getInstance() {
		return delegateInstance;
	}
	
	/**
	 * Replaces the delegate that does the actual work.
	 */
	public static void setInterfaceBrokerActor(InterfaceBrokerDelegate delegate) {
		// Static and unsynchronized; replacing it affects every caller of this class.
		delegateInstance = delegate;
	}
	
	/**
	 * Gets the remote object for holding metadata for the hierarchy object in ServerInterface-independent form.
	 * @param h The hierarchy object
	 * @return The RemoteObject
	 */
	public static RemoteObject getRemoteObject(HierarchyObject h) {	    
		return getInstance().getRemoteObject(h);
	}
	
	/**
	 * Gets the attribute definition for the attribute definition object,
	 * in ServerInterface-independent form.
	 * 
	 * @param ad The attribute definition
	 * @return an internal attribute definition object for a given ServerInterface
	 */
	public static InternalAttributeDefinition getInternalAttributeDefinition(AttributeDefinition ad) {
		return getInstance().getInternalAttributeDefinition(ad);
	}
		
	/**
	 * Trivial, delegate-free implementation of InterfaceBroker class.
	 */
	static class DefaultInterfaceBroker 
	implements 
	InterfaceBrokerDelegate {
		@Override
		public InternalAttributeDefinition getInternalAttributeDefinition(AttributeDefinition ad) {
			// The default assumes the definition object already implements
			// InternalAttributeDefinition; otherwise this throws ClassCastException.
			return (InternalAttributeDefinition) ad;
		}

		@Override
		public RemoteObject getRemoteObject(HierarchyObject h) {
			// Checked only when assertions are enabled; otherwise a null passes through the cast
			// and is returned as null.
			assert h!=null:"Cannot get RemoteObject from a null HierarchyObject";
			// Assumes hierarchy objects already implement RemoteObject.
			return (RemoteObject) h;
		}		
	}
}
