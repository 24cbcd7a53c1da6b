/*
 * Holds one link configuration as plain mutable values: a name, provider key, catalog element
 * name, a may-create value kept as an unparsed string, and a growing list of service type URIs.
 * The fields are package-private and start null, apart from the list.
 */
package com.torlavex.festival.datamodel.impl.data;

import java.util.ArrayList;
import java.util.Collection;

public class CalmLinkConfigImpl
{
    String                  name;
    /**
     * An ArrayList, so URIs keep their add order and duplicates are kept; the getter returns this
     * list itself.
     */
    Collection<String>      serviceTypeUris         = new ArrayList<String>();
    String                      providerKey;
    String                      catalogElementName;
    String                      mayCreate;
    
    public void setName(String value)
    {
        name = value;
    }

    public void addServiceTypeUri(String value) 
    {
        serviceTypeUris.add(value);
    }
    
    public void setCatalogElementName(String value)
    {
        catalogElementName = value;
    }
    
    public void setMayCreate(String value)
    {
        mayCreate = value;
    }
    
    public String getName()
    {
        return name;
    }
    
    public Collection<String> getServiceTypeUris() {
        return serviceTypeUris;
    }
    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public String getProviderKey() {
        return providerKey;
    }
    
    public String getCatalogElementName() {
        return catalogElementName;
    }

    public String getMayCreate() {
        return mayCreate;
    }
    
}
