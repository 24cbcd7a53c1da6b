/*
 * Exposes a signature as five read-only strings: signatory, signed-on value, label, details and
 * comments.
 */
package com.torlavex.festival.datamodel.api;

public interface Signature
{
	public String getSignatory();

	public String getSignedOn();

	public String getLabel();

	public String getDetails();

	public String getComments();
}
