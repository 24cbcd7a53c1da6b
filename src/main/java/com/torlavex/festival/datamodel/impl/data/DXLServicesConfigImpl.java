package com.torlavex.festival.datamodel.impl.data;

/**
 * One DXL service of the repository's OSLC configuration (DXLServices element: name and
 * description). The server sends no title or help text; the title then falls back to the name and
 * the help to the description.
 */
public class DXLServicesConfigImpl
{
    private String name;
    private String title;
    private String description;

    public DXLServicesConfigImpl()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getTitle()
    {
        // Falls back to the name while no title is set; setting the title to null brings the
        // fallback back.
        return title != null ? title : name;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getHelp()
    {
        // Same value as getDescription, since the server sends no separate help text.
        return description;
    }
}
