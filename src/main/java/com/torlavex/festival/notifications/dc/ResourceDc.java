/*
 * Holds the state shared by resource data-change notifications: the ERS sequence, timestamp,
 * change type, working set and resource URI, all copied from DataChangeAttributes when the object
 * is built. It gives subclasses three helpers. isSupported filters a notification by allowed
 * change types, client kind, working set and clashing create/delete markers.
 * getPrimaryChangeTypeId reduces a compound change-type id to one create, modify or delete id.
 * ensureAuthenticated logs in the functional user before work that needs it and turns any failure
 * into InternalException.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.authentication.LoginFailedException;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

/**
 * Base class for Resource DCN events defining characteristics common to all resource DCNs.
 */
public abstract class ResourceDc extends BaseDataChange implements ResourceUpdate {
    private String uri;
    private FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils;

    /**
     * With this constructor the authentication helper stays null, so a later ensureAuthenticated
     * call fails with an exception. The second catch there turns it into InternalException.
     */
    public ResourceDc(DataChangeAttributes dataChangeAttributes) {
        this(dataChangeAttributes, null);
    }

    /**
     * Fills the protected fields inherited from BaseDataChange so the base getters and toString
     * report this notification's values.
     */
    public ResourceDc(DataChangeAttributes dataChangeAttributes, FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils) {
        this.ersSequence = dataChangeAttributes.getErsSequence();
        this.ersTimestamp = dataChangeAttributes.getErsTimestamp();
        this.changeType = dataChangeAttributes.getChangeType();
        this.workingSet = dataChangeAttributes.getWorkingSet();
        this.uri = dataChangeAttributes.getUri();
        this.functionalUserAuthenticationUtils = functionalUserAuthenticationUtils;
    }

    public String getUri() {
        return uri;
    }

    /**
     * True only when the change type matches ChangeType.UNNAMED. isSupported rejects such
     * notifications even when the caller's allowed set contains UNNAMED.
     */
    public boolean isUnsupportedClientDcn() {
        boolean isUnsupported = false;
        if (BaseDataChange.ChangeType.UNNAMED.is(getChangeType())) {
            isUnsupported = true;
        }
        return isUnsupported;
    }

    /**
     * The two configuration-shape checks compare the field changeType by exact equality. The later
     * checks search the argument by substring. DELETE is tested before CREATE, so an id containing
     * both resolves to DELETE, and anything matching neither falls back to MODIFY.
     */
    protected String getPrimaryChangeTypeId(String changeTypeId) {
        String primaryChangeTypeId = null;
        if (changeType.equals(ChangeType.CONFIGURATION_COLL_SHAPE_MODIFY.getId()) || changeType.equals(ChangeType.CONFIGURATION_REQ_SHAPE_MODIFY.getId())) {
            primaryChangeTypeId = ChangeType.MODIFY.getId();
        } else if (changeType.equals(ChangeType.CONFIGURATION_COLL_SHAPE_CREATE.getId()) || changeType.equals(ChangeType.CONFIGURATION_REQ_SHAPE_CREATE.getId())
                || changeType.equals(ChangeType.CONFIGURATION_PROJECT_SHAPE_CREATE.getId())) {
            primaryChangeTypeId = ChangeType.CREATE.getId();
        } else if (changeTypeId.contains(ChangeType.DELETE.getId())) {
            primaryChangeTypeId = ChangeType.DELETE.getId();
        } else if (changeTypeId.contains(ChangeType.CREATE.getId())) {
            primaryChangeTypeId = ChangeType.CREATE.getId();
        } else {
            primaryChangeTypeId = ChangeType.MODIFY.getId();
        }
        return primaryChangeTypeId;
    }

    /**
     * Checks run in order and the first failure returns false. The change type must be in
     * changeTypes, must not be UNNAMED, and the notification must carry the working set. With the
     * TRS ids "C" and "D", a change type such as "CD" passes the earlier checks but is still
     * rejected by the last one.
     */
    protected boolean isSupported(String workingSetId, Set<ChangeType> changeTypes) {
        if (!isSupportedChangeType(changeTypes, getChangeType())) {
            return false;
        } else if (isUnsupportedClientDcn()) {
            return false;
        } else if (workingSetId != null && workingSetId.equals(Mapping.WorkingSet.TRS.getId()) && (getPrimaryChangeTypeId(getChangeType()) == null)) {
            return false;
        } else if (!hasWorkingSet(workingSetId)) {
            return false;
        } else if (getChangeType().contains(TrsDataChange.TrsChangeType.CREATE.getId()) && getChangeType().contains(TrsDataChange.TrsChangeType.DELETE.getId())) {
            // A DCN reporting both a creation and a deletion is ignored.
            return false;
        }

        return true;
    }

    /**
     * The consumer key is read from configuration on every call. A LoginFailedException is logged
     * at debug and any other exception at error. Both are rethrown as InternalException, so
     * callers either continue authenticated or abort.
     */
    protected void ensureAuthenticated() {
        try {
            final String functionalUserConsumerKey = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_CONSUMER_KEY);
            this.functionalUserAuthenticationUtils.ensureAuthenticated(functionalUserConsumerKey, PackageManager.UserPackage.TRS_DOORS_CLIENT);
        } catch (LoginFailedException ex) {
            // A null working set prints as an empty string inside the angle brackets of the
            // message.
            LogSystem.debug(getClass(), "Unable to process the <" + (getWorkingSet() == null ? "" : getWorkingSet()) + "> DCN request because the functional user is not authenticated because <{0}>",
                    new Object[] { ex.getReason() });
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to process the <" + (getWorkingSet() == null ? "" : getWorkingSet())
                    + "> DCN request because the functional user is not authenticated because <" + ex.getReason() + ">" });
        } catch (Exception ex) {
            LogSystem.error(getClass(), "Unable to process the <" + (getWorkingSet() == null ? "" : getWorkingSet()) + "> DCN request because the functional user is not authenticated because <{0}>",
                    new Object[] { ex.getMessage() });
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to process the <" + (getWorkingSet() == null ? "" : getWorkingSet())
                    + "> DCN request because the functional user is not authenticated because <" + ex.getMessage() + ">" });
        }
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append(", uri=[");
        buf.append(uri == null ? "" : uri);
        buf.append("]");

        return buf.toString();
    }
}
