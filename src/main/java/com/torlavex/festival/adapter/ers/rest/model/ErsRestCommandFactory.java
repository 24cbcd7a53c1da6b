package com.torlavex.festival.adapter.ers.rest.model;

import com.torlavex.festival.rest.RestCommandFactory;

/**
 * The command factory of ERS repositories.
 */
public class ErsRestCommandFactory implements RestCommandFactory {
}
