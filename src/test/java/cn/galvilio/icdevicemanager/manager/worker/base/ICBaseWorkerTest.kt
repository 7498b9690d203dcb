/*
 * Checks how ICBaseWorker routes BLE uploads posted to ICNotificationCenter. RecordingWorker
 * overrides two callbacks to log what reaches it. Each test sets up two workers with different
 * identifiers and MACs, so delivery to one but not the other can be seen. A connection change
 * carries an identifier and must reach only the worker whose identifier matches, ignoring case. A
 * Bluetooth state change carries none, so it must reach every worker and update its bleState. The
 * assertions follow the post directly, so delivery has finished by the time post returns.
 */
package cn.galvilio.icdevicemanager.manager.worker.base

import cn.galvilio.icdevicemanager.model.device.ICDevice
import cn.galvilio.icdevicemanager.model.device.ICUserInfo
import cn.galvilio.icdevicemanager.model.other.ICConstant
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICBaseWorkerTest {

    /**
     * Neither override calls super, yet the last test shows bleState is still updated, so it is
     * set outside onBleStateChange.
     */
    private class RecordingWorker : ICBaseWorker() {
        val connectStates = mutableListOf<ICConstant.ICDeviceConnectState?>()
        val bleStates = mutableListOf<ICConstant.ICBleState?>()

        override fun onConnectState(state: ICConstant.ICDeviceConnectState?, error: Exception?) {
            connectStates.add(state)
        }

        override fun onBleStateChange(state: ICConstant.ICBleState?) {
            bleStates.add(state)
        }
    }

    private fun worker(identifier: String, mac: String) = RecordingWorker().apply {
        val scanInfo = ICBleUScanDeviceModel().apply {
            macAddr = mac
            communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect
        }
        // Identifiers are registered in lower case here, while the posts below use upper case or
        // no identifier at all.
        initWithIdentifier(identifier, ICDevice().apply { macAddr = mac }, scanInfo, ICUserInfo(), emptyList())
    }

    private lateinit var a: RecordingWorker
    private lateinit var b: RecordingWorker

    @Before
    fun setUp() {
        ICNotificationCenter.initCenter()
        a = worker("worker-a", "AA:BB:CC:DD:EE:01")
        b = worker("worker-b", "AA:BB:CC:DD:EE:02")
    }

    @After
    fun tearDown() {
        // Both workers are deallocated because setUp builds fresh ones for every test.
        a.dealloc()
        b.dealloc()
    }

    @Test
    fun connectChangedReachesOnlyTheWorkerWithThatIdentifier() {
        val model = ICBleUConnectModel().apply { state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected }
        // WORKER-A matches worker-a when case is ignored; worker-b differs in more than case, so
        // it receives nothing.
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, "WORKER-A", model, null))
        assertEquals(listOf(ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected), a.connectStates)
        assertEquals(emptyList<ICConstant.ICDeviceConnectState?>(), b.connectStates)
    }

    @Test
    fun stateChangedWithoutIdentifierReachesEveryWorker() {
        val model = ICBleUStateModel().apply { state = ICConstant.ICBleState.ICBleStatePoweredOff }
        // A null identifier is the case that goes to every worker.
        ICNotificationCenter.post(ICBleUploadEvent.create(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeStateChanged, null, model, null))
        assertEquals(listOf(ICConstant.ICBleState.ICBleStatePoweredOff), a.bleStates)
        assertEquals(listOf(ICConstant.ICBleState.ICBleStatePoweredOff), b.bleStates)
        // bleState holds the state delivered last.
        assertEquals(ICConstant.ICBleState.ICBleStatePoweredOff, a.bleState)
    }
}
