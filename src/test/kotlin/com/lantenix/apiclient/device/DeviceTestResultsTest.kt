/*
 * Checks DeviceClient against a live GraphQL backend reached through GraphileApiClient, by saving
 * device tests built from shared module fixtures and comparing what is read back using data class
 * equality. Each test gets its own random store id and a uuid derived from it, so rows from one
 * test do not show up in another. The bulk test must lift row level security before its raw JSON
 * imports and restore it before reading anything back. The last test pins down which calls report
 * failure by returning null and which throw LanteNixClientException.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.LanteNixClientException
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.device.DeviceAccountLocksInfo
import com.lantenix.client.model.device.DeviceBasicInfo
import com.lantenix.client.model.device.DeviceBatteryStatusInfo
import com.lantenix.client.model.device.DeviceCapabilitiesInfo
import com.lantenix.client.model.device.DeviceExternalDiagnosticsInfo
import com.lantenix.client.model.device.DeviceInternalDiagnosticsInfo
import com.lantenix.client.model.device.DeviceManualDiagnosticsInfo
import com.lantenix.client.model.device.DeviceOptionsInfo
import com.lantenix.client.model.device.DevicePartsVerificationInfo
import com.lantenix.client.model.device.DeviceStatusInfo
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.DeviceTestRating
import com.lantenix.client.model.device.DeviceTypes.SMARTPHONE
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.random.Random

/** Saving and reading device tests with their modules, the bulk import and the device logs. */
class DeviceTestResultsTest {
    /**
     * Every client in this class shares this one GraphileApiClient, which is built from
     * StandIn.urls and a fixed client token.
     */
    private val graphile = GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token"))
    private val client = DeviceClient(graphile)
    /**
     * nextInt's upper bound is exclusive, so the value falls in 1 to Int.MAX_VALUE - 1. JUnit
     * Jupiter builds a new instance for each test, so every test draws its own store and uuid.
     */
    private val store = Random.nextInt(1, Int.MAX_VALUE)
    private val uuid = "test-$store"

    /**
     * These fixture values are arbitrary. They only need to survive a save and read unchanged,
     * because the assertions compare whole objects.
     */
    private val basic = DeviceBasicInfo(udid = "u", brand = "Acme", modelName = "P1", carrierLockStatus2 = "locked", imei = "111", imei2 = "222", osVersion = "14")
    private val status = DeviceStatusInfo(activationState = "on", simTray2 = "t2", dataWipe = true, deviceMode = "normal")
    private val battery = DeviceBatteryStatusInfo(temperature = "30", chargeTimes = "12", lastUpdated = "today", batteryHealth = "90")
    private val locks = DeviceAccountLocksInfo(MDM = "off", iCloud = "on", FMIP = "on", google = "off")
    private val internal = DeviceInternalDiagnosticsInfo(totalTests = 3, totalSucceededTests = 2, frontIRCameraIC = "ok", gpsIC = "ok")
    private val external = DeviceExternalDiagnosticsInfo(totalTests = 5, totalSucceededTests = 4, volumeUp = "ok", captureButton = "bad", gps = "ok")
    private val manual = DeviceManualDiagnosticsInfo(totalTests = 2, totalSucceededTests = 2, lcd = "ok", frontCamera = "ok", backCamera = "bad")
    private val capabilities = DeviceCapabilitiesInfo(hasNFC = true, has3DTouch = false, hasLEDFlash = true, isDualSIM = true, deviceType = "phone",
        hasFaceID = true, hasFrontIRCamera = true, buttons = listOf("power", "volume"), sim2IsEmbedded = true)

    /**
     * Id 0 is passed for a new record, and the id the backend assigns is returned by
     * createOrUpdateDeviceTest.
     */
    private val android = DeviceTest.Android(0, store, uuid, deviceType = SMARTPHONE, totalIssuesFound = 1, totalEmptyKeys = 2,
        deviceBasicInfo = basic, deviceStatusInfo = status, deviceBatteryStatusInfo = battery, deviceAccountLocksInfo = locks,
        deviceInternalDiagnosticsInfo = internal, deviceExternalDiagnosticsInfo = external, deviceManualDiagnosticsInfo = manual,
        deviceCapabilitiesInfo = capabilities)

    @Test
    fun `saves a test of each kind with its modules, reads it back, sets IMEI and serial and rates it`() = runBlocking {
        // The !! asserts success, since a failed save returns null rather than throwing (see the
        // last test).
        val androidId = client.createOrUpdateDeviceTest(android)!!
        val savedAndroid = client.getDeviceTest(androidId)!!
        // Only id and date are copied from the saved record, so the comparison covers every other
        // field of every module.
        assertEquals(android.copy(id = androidId, date = savedAndroid.date), savedAndroid)
        // The iOS kind carries two modules the Android kind lacks: parts verification and options.
        val ios = DeviceTest.IOS(0, store, uuid, deviceType = SMARTPHONE, deviceBasicInfo = basic, deviceStatusInfo = status,
            deviceBatteryStatusInfo = battery, deviceAccountLocksInfo = locks, deviceInternalDiagnosticsInfo = internal,
            deviceExternalDiagnosticsInfo = external, deviceManualDiagnosticsInfo = manual, deviceCapabilitiesInfo = capabilities,
            devicePartsVerificationInfo = DevicePartsVerificationInfo(battery = "genuine", screenSerialNumber = "S1"),
            deviceOptionsInfo = DeviceOptionsInfo(isActivated = true, isAssistiveTouchEnabled = false, isLanguageSpanish = true, isLanguageEnglish = false))
        val iosId = client.createOrUpdateDeviceTest(ios)!!
        val savedIos = client.getDeviceTest(iosId)!!
        assertEquals(ios.copy(id = iosId, date = savedIos.date), savedIos)
        val form = DeviceTest.Manual(0, store, uuid, deviceType = SMARTPHONE, deviceId = "SN1", deviceBrand = "Acme", deviceIssues = "screen",
            deviceBatteryRange = "80-90", comments = "scratched", devicePhoneCarrier = "none")
        val manualId = client.createOrUpdateDeviceTest(form)!!
        val savedManual = client.getDeviceTest(manualId)!!
        assertEquals(form.copy(id = manualId, date = savedManual.date), savedManual)

        // Saving with an existing id updates that record and returns the same id. The read on the
        // next line proves the new totalIssuesFound was stored.
        assertEquals(androidId, client.createOrUpdateDeviceTest(android.copy(id = androidId, totalIssuesFound = 7)))
        assertEquals(7, client.getDeviceTest(androidId)?.totalIssuesFound)
        // The call returns the updated basic info module, which equals the fixture with only imei
        // changed.
        assertEquals(basic.copy(imei = "999"), client.updateAutomaticDeviceImei(androidId, "999"))
        client.updateManualDeviceSerialNumber(manualId, "SN2")
        // getDeviceTest returns the base type, so the cast is needed to reach deviceId, and it
        // also asserts the stored kind is still Manual.
        assertEquals("SN2", (client.getDeviceTest(manualId) as DeviceTest.Manual).deviceId)
        val rating = DeviceTestRating(androidId, store, true, "fine", true)
        assertEquals(rating, client.createOrUpdateTestRating(rating))
        // Once created, the rating comes back as part of the device test itself.
        assertEquals(rating, client.getDeviceTest(androidId)?.rating)
    }

    @Test
    fun `imports test data in bulk between lifting and restoring row level security`() = runBlocking {
        // The bulk calls below insert rows with explicit ids and store ids, and they run only
        // between removing and re-adding these policies.
        assertEquals(true, client.removeTestsRlsPolicies())
        // The offset gives the imported test an explicit id past the one just assigned. For
        // example, a saved id of 50 makes the bulk id 1050.
        val id = client.createOrUpdateDeviceTest(android)!! + 1000
        val checkin = Random.nextInt(1, Int.MAX_VALUE)
        client.createOrUpdateDeviceTestsBulk("""[{"id": $id, "uuid": "$uuid", "store_id": $store, "device_type": "SMARTPHONE", "type": "IOS"}]""")
        client.createOrUpdateDeviceTestBasicInfoBulk("""[{"test_id": $id, "store_id": $store, "imei": "42"}]""")
        client.createOrUpdateDeviceTestStatusInfoBulk("""[{"test_id": $id, "store_id": $store, "rooted": "true"}]""")
        client.createOrUpdateDeviceTestBatteryInfoBulk("""[{"test_id": $id, "store_id": $store, "charged_times": "3"}]""")
        client.createOrUpdateDeviceTestAccountLocksInfoBulk("""[{"test_id": $id, "store_id": $store, "icloud": "on"}]""")
        client.createOrUpdateDeviceTestInternalDiagnosticInfoBulk("""[{"test_id": $id, "store_id": $store, "wifi_ic": "ok"}]""")
        client.createOrUpdateDeviceTestExternalDiagnosticInfoBulk("""[{"test_id": $id, "store_id": $store, "mic": "ok"}]""")
        client.createOrUpdateDeviceTestManualInfoBulkMutation("""[{"test_id": $id, "store_id": $store, "lcd": "ok"}]""")
        client.createOrUpdateDeviceTestPartsVerificationInfoBulk("""[{"test_id": $id, "store_id": $store, "screen": "genuine"}]""")
        client.createOrUpdateDeviceTestOptionsInfoBulk("""[{"test_id": $id, "store_id": $store, "is_activated": true}]""")
        client.createOrUpdateDeviceTestCapabilitiesInfoBulk("""[{"test_id": $id, "store_id": $store, "has_nfc": true}]""")
        client.createOrUpdateDeviceTestManualFormBulk("""[{"test_id": $id, "store_id": $store, "device_id": "SN"}]""")
        client.createOrUpdateCheckinTestRelationshipBulk("""[{"checkin_id": $checkin, "test_id": $id}]""")
        client.createOrUpdateTradeinTestRelationshipBulk("""[{"tradein_id": $checkin, "test_id": $id}]""")
        // A second basic info import for the same test_id replaces imei 42 with 43, so importing a
        // module again overwrites it instead of failing.
        client.createOrUpdateDeviceTestBasicInfoBulk("""[{"test_id": $id, "store_id": $store, "imei": "43"}]""")
        // Policies are restored before any reads, so the assertions below see the data under
        // normal row level security.
        assertEquals(true, client.addTestsRlsPolicies())
        val test = client.getLastDeviceTest(checkin) as DeviceTest.IOS
        // The lists are compared element by element, so types must match as well as values. For
        // example, rooted was imported as the string "true" yet reads back as Boolean true.
        assertEquals(listOf(id, CheckinFeatureTypes.BUYBACK, "43", true, "3", "on", "ok", "ok", "ok", "genuine", true, true),
            listOf(test.id, test.test, test.deviceBasicInfo.imei, test.deviceStatusInfo.rooted, test.deviceBatteryStatusInfo.chargeTimes,
                test.deviceAccountLocksInfo.iCloud, test.deviceInternalDiagnosticsInfo.wifiIC, test.deviceExternalDiagnosticsInfo.mic,
                test.deviceManualDiagnosticsInfo.lcd, test.devicePartsVerificationInfo.screen, test.deviceOptionsInfo.isActivated,
                test.deviceCapabilitiesInfo.hasNFC))
        assertEquals(id, client.getLastDeviceTestId(checkin))
        // An ordinary save after the import gets the explicit bulk id plus one. With the example
        // above, that is 1051.
        assertEquals(id + 1, client.createOrUpdateDeviceTest(android))
    }

    @Test
    fun `registers a device test's log file`() = runBlocking<Unit> {
        val testId = client.createOrUpdateDeviceTest(android)!!
        // Logs go through CheckinLogsClient on the same GraphileApiClient. The returned record
        // echoes the store, test id and filename.
        val log = CheckinLogsClient(graphile).createDeviceLog(store, testId, "diag-$store.log")
        assertEquals(listOf(store, testId, "diag-$store.log"), listOf(log.storeId, log.testId, log.filename))
        // A test id with no matching device test makes createDeviceLog throw rather than return
        // null.
        assertThrows<LanteNixClientException> { CheckinLogsClient(graphile).createDeviceLog(store, -1, "none.log") }
    }

    @Test
    fun `a failed save gives null and a failed module save is thrown`() = runBlocking {
        // A save that names a nonexistent id returns null. Saving the modules alone for that id
        // instead throws the GraphQl subtype of LanteNixClientException.
        assertNull(client.createOrUpdateDeviceTest(android.copy(id = -1)))
        assertThrows<LanteNixClientException.Server.GraphQl> { client.createOrUpdateDeviceTestModules(-1, android) }
        assertNull(client.getDeviceTest(-1))
    }
}
