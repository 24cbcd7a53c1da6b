package com.torlavex.festival.rmservices.vo.view;

/**
 * Representation of a section in a Platform document [view].
 */
public interface ViewPart {

}
