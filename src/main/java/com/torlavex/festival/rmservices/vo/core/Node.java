package com.torlavex.festival.rmservices.vo.core;

import java.io.Serializable;

/**
 * A node of the repository as shown to the client, e.g. in a tree.
 */
public interface Node extends Serializable
{
    /**
     * The kinds of node.
     */
    public enum Type { DATABASE, PROJECT, FOLDER, DOCUMENT, BASELINE_ENTRY, INFORMATION_OBJECT, UNKNOWN }
}
