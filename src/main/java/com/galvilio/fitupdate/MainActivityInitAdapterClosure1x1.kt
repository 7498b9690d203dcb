package com.galvilio.fitupdate

/**
 * Does nothing when invoked; use it where a no-argument callback is required but no action is
 * wanted.
 */
internal object MainActivityInitAdapterClosure1x1: () -> Unit {
    override fun invoke(){
    }
}
