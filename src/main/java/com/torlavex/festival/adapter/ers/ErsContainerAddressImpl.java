/*
 * An ERS container address that holds the container's Guid and passes a destination type up to
 * AbstractErsAddress.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.identity.Guid;

public class ErsContainerAddressImpl extends AbstractErsAddress implements ContainerAddress {

    private final Guid containerGuid;

    /**
     * Sets the destination type to CONTAINER.
     */
    public ErsContainerAddressImpl(Guid containerGuid) {
        super(Address.DestinationType.CONTAINER);
        this.containerGuid = containerGuid;
    }

    /**
     * Lets a caller choose another destination type while still holding a container Guid.
     */
    public ErsContainerAddressImpl(Address.DestinationType destinationType, Guid containerGuid) {
        super(destinationType);
        this.containerGuid = containerGuid;
    }

    public Guid getContainerGuid() {
        return containerGuid;
    }
}
