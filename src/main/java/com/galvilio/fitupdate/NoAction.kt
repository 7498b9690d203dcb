/*
 * Shared do-nothing callback for places that need a function but no action.
 */
package com.galvilio.fitupdate

// 空操作回调
/**
 * Does nothing when invoked; use it where a no-argument callback is required but no action is
 * wanted.
 * Stateless singleton, so every use shares one instance and allocates nothing.
 */
internal object NoAction : () -> Unit {
    override fun invoke() {}
}
