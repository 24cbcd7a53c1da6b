/*
 * A login failure raised when no username was given; it carries the verifier's status as the
 * reason, and the one-argument form supplies a fixed message.
 */
package com.torlavex.festival.generalservices.authentication;

public class UsernameRequiredException extends LoginFailedException
{
    private static final long serialVersionUID = -4988855119310320118L;

    public UsernameRequiredException(CredentialVerifier.Result.Status reason)
    {
        super("A username is required", reason);
    }

    public UsernameRequiredException(String message, CredentialVerifier.Result.Status reason)
    {
        super(message, reason);
    }
}
