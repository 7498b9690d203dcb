package com.galvilio.fitupdate

// 空操作回调
internal object OtaActivityShowFinishDialog2 : () -> Unit {
    /**
     * Stateless singleton, so every use shares one instance and allocates nothing.
     */
    override fun invoke() {}
}
