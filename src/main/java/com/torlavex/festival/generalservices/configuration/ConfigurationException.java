/*
 * Defines the unchecked exception for configuration failures. Each instance carries a Reason whose
 * message is a template with <%1s>-style placeholders, plus an optional cause and an array of
 * context values handed to UncheckedException. Every constructor funnels into the four-argument
 * one, and getReason recovers the typed Reason.
 */
package com.torlavex.festival.generalservices.configuration;

import com.torlavex.festival.generalservices.exception.UncheckedException;

public class ConfigurationException extends UncheckedException {

    /**
     * Reqd by the Serializable interface
     */
    static final long serialVersionUID = 1L;

    public static enum Reason implements ReasonInt {

        /**
         * The only reason chosen inside this class, by the Throwable-only constructor, which
         * supplies the cause's toString as the single context value.
         */
        UNEXPECTED_EXCEPTION("Unexpected exception"),
        INVALID_INSTANCE_IDENTIFIER( "Could not convert instance identifier <%1s> into a UUID"),
        CONFIGURATION_FORMAT_ERROR("Configuration file content at <%1s> is unparsable"),
        CONFIGURATION_TYPE_ERROR("Could not cast <%1s> to <%2s> for <%3s>"),
        MULTIPLE_CONFIGURATIONS_CONFIGURED("Multiple instances of Configuration found in Spring"),
        NO_CONFIGURATIONS_CONFIGURED("No instances of Configuration found in Spring"),
        ERROR_ACCESSING_CONFIGURATION("Could not access configuration file at <%1s>"),
        ENDPOINT_NOT_FOUND_VALIDATATION_ERROR("Could not find referenced endpoint: <%1s>"),
        /**
         * Expects five context values in the order the placeholders appear; the last two are the
         * inclusive lower and upper bounds the value failed to fall between, for example 1 and 10
         * for a value of 12.
         */
        NUMBER_CONFIGURATION_PROPERTY_VALIDATION_ERROR(
                "Could not validate property <%1s> (%2s) with value <%3s>: ( <%4s> <= value <= <%5s> )."),
        CONFIGURATION_PROPERTY_VALIDATION_ERROR(
                "Could not validate property <%1s> (%2s) with value <%3s>"),
        BROKER_CONFIGURATION_VALIDATION_ERROR(
                "Could not validate BrokerName's <%1s> URL with value <%2s>"),
        /**
         * The configuration file location is concatenated into the template when the enum is
         * initialised, which leaves one placeholder, the broker name.
         */
        BROKER_CONFIGURATION_NOT_PRESENT(
                "No broker named <%1s> specified in " + ConfigurationDefinition.FESTIVAL_CONFIGURATION_FILE_LOCATION),
        INVALID_BROKER_CONFIGURATION("Invalid configuration for broker: <%1s>"),
        INVALID_REPOSITORY_CONFIGURATION("Invalid configuration for repository: <%1s>"),
        INVALID_CONFIGURATION_CHANGE("The configuration cannot be changed: <%1s>"),
        UNKNOWN_PROPERTY_KEY("Unknown property key <%1s>"),
        FESTIVAL_HOME_DOES_NOT_EXIST(
                "A System property named 'festival.home' or an environmental property name 'FESTIVAL_HOME' must exist and point to a readable directory on an accessible filesystem"),
        /**
         * Takes three context values in order: the resolved directory, the FESTIVAL_HOME
         * environment value and the festival.home system property value.
         */
        FESTIVAL_HOME_DIRECTORY_CANNOT_BE_ACCESSED(
                "The directory indicated by 'festival.home' <%1s> is not accessible. $ENV{'FESTIVAL_HOME'} is <%2s> \n System.getProperty('festival.home') is <%3s>"),
        FESTIVAL_HOME_DIRECTORY_CANNOT_BE_READ(
                "The directory indicated by 'festival.home' <%1s> is not readable. $ENV{'FESTIVAL_HOME'} is <%2s> \n System.getProperty('festival.home') is <%3s>"),
        FESTIVAL_CONFIG_DIRECTORY_CANNOT_BE_ACCESSED(
                "The festival configuration directory <%1s> is not accessible. "
                ),
        FESTIVAL_CONFIG_DIRECTORY_CANNOT_BE_READ(
                "The festival configuration directory <%1s> is not readable. "
                ),
        FESTIVAL_CONFIG_FILE_CANNOT_BE_ACCESSED(
                "The festival configuration file <%1s> is not accessible. "
                ),
        FESTIVAL_CONFIG_FILE_CANNOT_BE_READ(
                "The festival configuration file <%1s> is not readable. "
                ),
        FESTIVAL_CONFIG_FILE_CANNOT_BE_WRITTEN(
                "The festival configuration file <%1s> is not writable. "
                ),
        LOG4J_CONFIG_FILE_CANNOT_BE_ACCESSED( 
                "The festival log4j configuration file <%1s> is not accessible. "
                ),
        LOG4J_CONFIG_FILE_CANNOT_BE_READ( 
                "The festival log4j configuration file <%1s> is not readable. "
                ),
        DEFINITION_INTEGRITY_ERROR( "ConfigurationDefinition contains a property that contains no value" ),
        AUTHENTICATION_REQUIRED("Credentials required to access (resource) <%1s> in  <%2s>, as(user) <%3s>"),
        ILLEGAL_ACCESS_EXCEPTION( "A Spring Application is not available,  ApplicationContext is <%1s>" ),
        NO_CONSUMER_FOR_DESTINATION( "No consumer exists for destination <%1s> when performing request/response through a DestinationMultiplexor" )
        ;

        private final String message;

        private Reason(String message) {
            this.message = message;
        }

        /**
         * Returns the raw template with its placeholders unfilled.
         */
        @Override
        public String getMessage() {
            return message;
        }

    }

    /**
     * Records no cause and no context values.
     */
    public ConfigurationException(Reason reason) {
        super(reason);
    }

    public ConfigurationException(Throwable unexpectedThrowable) {
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, new Object[] { unexpectedThrowable
                .toString() });
    }

    /**
     * The cast to Throwable makes this call land on the four-argument constructor with no cause,
     * forwarding the context array unchanged as its varargs.
     */
    public ConfigurationException(Reason reason, Object... context) {
        this(reason, (Throwable) null, context);
    }

    public ConfigurationException(Reason reason, Throwable throwable, Object... context) {
        super(reason, throwable, context);
    }

    /**
     * Every constructor hands a Reason to the superclass, which is what lets this downcast of the
     * inherited reason field hold.
     */
    public Reason getReason() {
        return (Reason) reason;
    }

}
