/*
 * Holds the fixed details of one baseline: its index, description, name, who created or deleted it
 * and when, its label type, whether it may be signed, and its signatures. Every field is final and
 * set once by a constructor; only the signature set can change afterwards, because getSignatures
 * hands out the stored set itself. The two longer constructors chain to the first, which makes the
 * empty set, and then add the given signatures.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a document's metadata describing a baseline.
 */
public class BaselineMetadataImpl implements BaselineMetadata {
	
	private final BaselineIndexType index;
	private final DrmlValue description;
	private final String name;
	private final String createdBy;
	/**
	 * Creation and deletion times are kept as strings exactly as passed in; nothing here parses
	 * them.
	 */
	private final String createdOn;
	private final boolean signable;
	private final boolean deleted;
	private final String deletedBy;
	private final String deletedOn;
	/**
	 * A HashSet, so a signature equal to one already present is not stored twice and iteration
	 * order is not fixed.
	 */
	private final Set<Signature> signatures;
	private final AttributeType labelType; 
	
	/**
	 * Creates the metadata with an empty set of signatures.
	 * 
	 * @param index
	 * @param description
	 * @param name The name of the label
	 * @param createdBy
	 * @param createdOn
	 * @param deleted
	 * @param deletedBy
	 * @param deletedOn
	 * @param labelType
	 * @param signable
	 */
	public BaselineMetadataImpl(BaselineIndexType index,DrmlValue description, String name, String createdBy, String createdOn, boolean deleted, String deletedBy, String deletedOn,AttributeType labelType,boolean signable){
		this.index = index;
		this.description = description;
		this.name = name;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.signable = signable;
		this.deleted = deleted;
		this.deletedBy = deletedBy;
		this.deletedOn = deletedOn;
		this.signatures = new HashSet<Signature>();
		this.labelType = labelType;
	}

	public BaselineMetadataImpl(BaselineIndexType index,DrmlValue description, String name, String createdBy, String createdOn, boolean deleted, String deletedBy, String deletedOn,Set<Signature> signatures,AttributeType labelType,boolean signable){
		this(index,description,name,createdBy,createdOn,deleted,deletedBy,deletedOn,labelType,signable);
		// addAll copies the given signatures into this object's own set rather than keeping the
		// caller's collection, so later changes to that collection do not show here; a null
		// collection throws NullPointerException.
		this.signatures.addAll(signatures);
	}

	public BaselineMetadataImpl(BaselineIndexType index,DrmlValue description, String name, String createdBy, String createdOn, boolean deleted, String deletedBy, String deletedOn,Signature signature,AttributeType labelType,boolean signable){
		this(index,description,name,createdBy,createdOn,deleted,deletedBy,deletedOn,labelType,signable);
		this.signatures.add(signature);
	}

	@Override
	public DrmlValue getDescription(){
		return description;
	}

	@Override
	public BaselineIndexType getIndex() {
		return index;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	@Override
	public String getCreatedOn() {
		return createdOn;
	}

	@Override
	public boolean isSignable() {
		return signable;
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String getDeletedOn() {
		return deletedOn;
	}

	@Override
	public String getDeletedBy() {
		return deletedBy;
	}

	@Override
	public Set<Signature> getSignatures() {
		return signatures;
	}

	@Override
	public AttributeType getLabelType() {
		return labelType;
	}
}
