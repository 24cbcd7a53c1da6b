package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

public class ErsLockBuilder implements ErsConstants {
    
    /**
     * The names must match the upper-cased LOCK_STATUS values, because valueOf is used to parse
     * them.
     */
    private enum LockStatus { GRANTED, DENIED, RELEASED }
    
    private final ErsHierarchyObjectBuilder ersHierarchyObjectBuilder = new ErsHierarchyObjectBuilder();

	/**
	 * Builds the failed lock details from a denied lock element.
	 * 
	 * @param iterator iterator of node that contains detail about the lock
	 * @return Failed lock object, if and only if we were denied
	 */
	private FailedLock processDeniedLock(XmlResultIterator iterator,
			final ObjectManager objectManager, final TypeSystemAccesser typeSystemManager) {
		
		iterator.assertElement(Element.LOCK);
		// For every status the locked GUID is first registered as known to the server, before any
		// lock notification.
		final Guid attemptedLockGuid = ErsXmlUtils.getMandatoryAttributeGuid(iterator);
        objectManager.notifyServerGuid(attemptedLockGuid);

		final String lockedBy = iterator.getAttribute(Attribute.LOCKED_BY);
		final String lockedAt = iterator.getAttribute(Attribute.LOCKED_AT);
		final String lockScope = iterator.getAttribute(Attribute.LOCK_SCOPE);

		// Scope, holder and time are taken as given; any of them may be null if the attribute is
		// missing.
		FailedLock failedLock = new FailedLock(lockScope, attemptedLockGuid, lockedBy, lockedAt);
		return failedLock;
	}
	
	private void processGrantedLock(XmlResultIterator iterator,
			final ObjectManager objectManager, final TypeSystemAccesser typeSystemManager) {
		
		iterator.assertElement(Element.LOCK);
		final Guid attemptedLockGuid = ErsXmlUtils.getMandatoryAttributeGuid(iterator);
        objectManager.notifyServerGuid(attemptedLockGuid);

		final String lockIdStr = iterator.getAttribute(Attribute.LOCK_ID);
		final LockId lockId = new LockId(lockIdStr);
		objectManager.notifyLockAcquired(attemptedLockGuid, LockInfo.LockType.NODE, lockId);
	}
	
	
	private void processReleasedLock(XmlResultIterator iterator,
			final ObjectManager objectManager, final TypeSystemAccesser typeSystemManager) {
		iterator.assertElement(Element.LOCK);
		final Guid attemptedLockGuid = ErsXmlUtils.getMandatoryAttributeGuid(iterator);
        objectManager.notifyServerGuid(attemptedLockGuid);

		objectManager.notifyLockReleased(attemptedLockGuid);
		
	}
	
    /**
     * Process a lock XML element.
     * 
     * @param lockIterator iterator referring to lock element
     * @param objectManager
     * @param typeSystemManager
     * @return the failed lock, or null if success
     */
	protected FailedLock processLockElement(final XmlResultIterator lockIterator,
			final ObjectManager objectManager, final TypeSystemAccesser typeSystemManager) {
		FailedLock failure = null;
		String lockStatusStr = lockIterator.getAttribute(Attribute.LOCK_STATUS);
		
		if (null == lockStatusStr) {
			// then had better throw an exception - mandatory attribute
			
			throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND, 
					new Object[] {Attribute.LOCK_STATUS.getXmlTag()});
		}
		
		LockStatus lockStatus;
		
		try {
			// Upper-casing makes the match case-insensitive, so "granted" is accepted as GRANTED.
			lockStatus = LockStatus.valueOf(lockStatusStr.toUpperCase());
		} catch(IllegalArgumentException iae) {
			// then an invalid lock status was present in message from ERS
			throw new ErsAdapterException(ErsAdapterException.Reason.INVALID_MESSAGE_RECEIVED, 
							"Invalid value for attribute: " + Attribute.LOCK_STATUS.getXmlTag());
		}
		
		switch(lockStatus) {
			case GRANTED:
				processGrantedLock(lockIterator, objectManager, typeSystemManager);
				break;
			case DENIED: 
				failure = processDeniedLock(lockIterator, objectManager, typeSystemManager);
				break;
			case RELEASED:
				processReleasedLock(lockIterator, objectManager, typeSystemManager);
				break;
			default:
				// Should be unreachable due to other tests above
				throw new InternalException(
						InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[0]);
		}
		return failure;
    }
    
	/**
	 * Update the lock status in the festival data model.
	 * 
	 * @param dataIterator
	 *            iterator referring to DATA element node
	 * @param objectManager
	 * @param typeSystemManager
	 * @return the list of resulting inherited guids
	 * @throws ObjectLockFailedException
	 *             object lock failed for some reason
	 */
	public GuidList updateLock(final XmlResultIterator dataIterator,
			final ObjectManager objectManager,
			final TypeSystemAccesser typeSystemManager) {
		
		FailedLock failure = null;
		// Stays the shared empty list when the response has no INHERITORS element.
		GuidList inheritors = GuidList.EMPTY_LIST;
		
		final XmlResultIterator iterator = dataIterator.getChildIterator();
		while(iterator.hasElement()) {

			final Element element = Element.getElement(iterator.getElementName());
			
			switch (element) {
				case LOCK:
					// The first denial is kept, so a later success does not overwrite it.
					final FailedLock lockFailure = processLockElement(iterator, objectManager, typeSystemManager);
					if (null == failure) {
						failure = lockFailure;
					}
					break;
				
				case INHERITORS:
					// There is no break here, so control falls into default and the INHERITORS
					// element is also checked as an object tag.
					inheritors = ErsXmlUtils.getGuidList(iterator);
				default:
					/*
					 * Case for potential version objects returned from ERS.
					 */
					if (element.isObjectTag()) {
						ersHierarchyObjectBuilder.updateObject(iterator, objectManager, typeSystemManager);
					}
					break;
			}
			
			iterator.getNext();
		}

		// Throws only after every element has been processed, so granted and released locks are
		// already recorded when a denial is reported.
		if (null != failure) {
			throw new ObjectLockFailedException(failure);
		}
		
		return inheritors;
	}

	

}
