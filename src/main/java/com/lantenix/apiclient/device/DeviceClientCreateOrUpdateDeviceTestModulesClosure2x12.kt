/*
 * Builds a mutation from the account lock fields of an iOS device test, runs it through the device
 * client's graphileClient and returns the list held in the mutation's response. The class
 * implements a suspending function type, so callers invoke an instance with a CoroutineScope as
 * they would a lambda. Because testId and deviceTest are fixed at construction, each call sends
 * one request for that test.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestAccountLocksInfoMutation
import kotlinx.coroutines.CoroutineScope

// Sends the account lock info of an iOS device test and returns the stored entries.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x12(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestAccountLocksInfoMutation.DeviceTestAccountLocksInfo> {

    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestAccountLocksInfoMutation.DeviceTestAccountLocksInfo> {
        // Every field read casts deviceTest to DeviceTest.IOS, so any other subtype throws
        // ClassCastException here, before a request is made.
        val call = CreateOrUpdateDeviceTestAccountLocksInfoMutation(
            testId = testId,
            storeId = (deviceTest as DeviceTest.IOS).storeId,
            activationLock = (deviceTest as DeviceTest.IOS).deviceAccountLocksInfo.activationLock,
            fmip = (deviceTest as DeviceTest.IOS).deviceAccountLocksInfo.FMIP,
            google = (deviceTest as DeviceTest.IOS).deviceAccountLocksInfo.google,
            icloud = (deviceTest as DeviceTest.IOS).deviceAccountLocksInfo.iCloud,
            mdm = (deviceTest as DeviceTest.IOS).deviceAccountLocksInfo.MDM,
            passcode = (deviceTest as DeviceTest.IOS).deviceAccountLocksInfo.passcode,
            profileInstalled = (deviceTest as DeviceTest.IOS).deviceAccountLocksInfo.profileInstalled
        ).let { deviceClient.graphileClient.mutation(it) }
        val testAccountInfoSnapshot = call.lanteNixExecute()
        // Throws when either the insert payload or its list is null; an empty list is not an error
        // and is returned unchanged.
        return testAccountInfoSnapshot.lanteNixData().insertOrUpdateDeviceTestAccountLocksInfo?.deviceTestAccountLocksInfos
            ?: throw IllegalArgumentException("Device Test Account Info creation failed")
    }
}
