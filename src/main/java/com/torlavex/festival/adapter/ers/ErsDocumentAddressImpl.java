package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * This class represents an address that is resolvable by an Engineering Repository Server.
 *
 */
public class ErsDocumentAddressImpl extends AbstractErsAddress implements  DocumentAddress {

    /**
     * Both guids are fixed at construction, and viewGuid may be null.
     */
    private final Guid documentGuid;
    private final Guid  viewGuid;

    /**
     * Construct the DocumentAddress.
     *
     * @param documentGuid The Module Guid for the current document
     * @param viewGuid Optional view guid for the View that is associated with the documentGuid
     */
    public ErsDocumentAddressImpl(Guid documentGuid, Guid viewGuid) {
        // This constructor always addresses a MODULE destination.
        super(Address.DestinationType.MODULE);
        this.documentGuid = documentGuid;
        this.viewGuid = viewGuid;
    }

    /**
     * Constructor that allows the desired destination type to be passed, e.g. from subclasses
     * that extend this one.
     *
     * @param destinationType
     *            The desired destination type that is used to construct the superclass.
     * @param documentGuid
     *            The Module Guid for the current document.
     * @param viewGuid
     *            Optional view guid for the View that is associated with the documentGuid.
     */
    public ErsDocumentAddressImpl(Address.DestinationType destinationType, Guid documentGuid, Guid viewGuid) {
        // Lets subclasses choose another destination type while keeping the same guid fields.
        super(destinationType);
        this.documentGuid = documentGuid;
        this.viewGuid = viewGuid;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public Guid getViewGuid() {
        return viewGuid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Guid getDocumentGuid() {
        return documentGuid;
    }
}
