/*
 * Read-only view of one baseline: its index, name, description, creator, creation and deletion
 * details, signatures and label type. Times come back as Strings, not Dates.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;

import java.util.Set;

public interface BaselineMetadata {

    /**
     * Fixed display names for four of the fields; the constant names keep their spelling as they
     * stand.
     */
    public static final String BASLEINE_NAME = "Name";
    public static final String BASLEINE_DESCRIPTION = "Description";
    public static final String CREATED_BY = "Created By";
    public static final String CREATED_ON = "Created On";

    public BaselineIndexType getIndex();

    public String getName();

    public DrmlValue getDescription();

    public String getCreatedBy();

    public String getCreatedOn();

    public boolean isSignable();

    public boolean isDeleted();

    public String getDeletedBy();

    public String getDeletedOn();

    public Set<Signature> getSignatures();

    public AttributeType getLabelType();
}
