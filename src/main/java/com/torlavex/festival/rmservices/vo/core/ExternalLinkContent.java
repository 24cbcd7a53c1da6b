package com.torlavex.festival.rmservices.vo.core;

/**
 * Interface levels:<br>
 * ViewPartV1 -> Requirement -> ExternalLinkContent
 */
public interface ExternalLinkContent extends LinkContent {

    /**
     * Fixed link type for every external link. An interface field is implicitly static and final,
     * so implementations share this value and cannot override it.
     */
    public static final Type TYPE = Type.EXTERNAL;

    /**
     * Name/title of the link
     */
    public String getName();

    /**
     * Description of the link
     */
    public String getDescription();

    /**
     * URL or file system path of the link
     */
    public String getPath();

    /**
     * @return true if link is for a URL, false otherwise
     */
    public boolean isURL();

    /**
     * OSLC link type of the link
     */
    public String getCalmLinkType();

    /**
     * @return the external id (used by the docExplorer to identify the resource behind the link)
     */
    public String getExternalId();

    /**
     * @return the displayable path that matches the docExplorer's containing view navigation for the link (not the path in the filesystem)
     */
    public String getContainingView();

}
