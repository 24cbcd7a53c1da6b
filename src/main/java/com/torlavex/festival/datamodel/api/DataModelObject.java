package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Identifiable;

/**
 * Any object of the data model; it is identified by its guid (getGuid()).
 */
public interface DataModelObject extends Identifiable
{
}
