package com.torlavex.festival.adapter.ers;

/**
 * The body of a CompoundCommand request (see ErsComms.compoundCommand), added inside its DRX
 * element.
 */
class ErsCompoundCommandStream extends ErsStream {
}
