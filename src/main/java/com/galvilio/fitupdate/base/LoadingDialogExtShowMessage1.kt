package com.galvilio.fitupdate.base

// 空操作回调
internal object LoadingDialogExtShowMessage1 : () -> Unit {
    /**
     * Stateless singleton, so every use shares one instance and allocates nothing.
     */
    override fun invoke() {}
}
