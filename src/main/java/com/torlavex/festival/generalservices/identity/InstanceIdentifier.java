package com.torlavex.festival.generalservices.identity;

/**
 * Identifies this installation (the instanceId of the configuration, a UUID string) to the
 * repositories, e.g. when locks are requested and active sessions are registered.
 */
public class InstanceIdentifier {

    private final String instanceId;

    /**
     * @param instanceId the instance id, validated as a UUID by the configuration that supplies it.
     */
    public InstanceIdentifier(String instanceId) {
        // The id is stored as given; this class does not check it.
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        // Returning the bare id lets this object be put straight into messages and request
        // parameters.
        return instanceId;
    }
}
