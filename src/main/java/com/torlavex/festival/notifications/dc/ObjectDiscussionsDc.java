package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange.ChangeType;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data change for object discussions. It carries no cache update and supports only comment
 * changes.
 */
public class ObjectDiscussionsDc extends StateComponentDc
{

    /**
     * Constructor
     * @param guid The GUID for the Resource whose state has become 'out of date'.
     * @param dataChangeAttributes Contains the other attributes of the change.
     */
    public ObjectDiscussionsDc(Guid guid, DataChangeAttributes dataChangeAttributes)
    {
        // Fields are set directly instead of through a super constructor that takes arguments; the
        // inherited fields must be filled here for the change to be usable.
        dcGuid = guid;
        ersSequence = dataChangeAttributes.getErsSequence();
        changeType = dataChangeAttributes.getChangeType();
        workingSet = dataChangeAttributes.getWorkingSet();
    }

    /**
     * Performs the update of the discussions cache. Not Applicable.
     */
    @Override
    public void performUpdate()
    {
    }

    /**
     * A new read-only set holding only COMMENTS is built on each call.
     */
    protected static Set<ChangeType> getSupportedChangeTypes()
    {
        Set<ChangeType> supportedChangeTypes = new TreeSet<ChangeType>();
        supportedChangeTypes.add(ChangeType.COMMENTS);
        Set<ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypes);

        return unmodifiedTypes;
    }
}
