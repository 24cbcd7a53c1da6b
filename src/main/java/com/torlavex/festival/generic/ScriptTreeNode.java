package com.torlavex.festival.generic;

/**
 * An item of the repository hierarchy as reported by a server script.
 */
public interface ScriptTreeNode {
}
