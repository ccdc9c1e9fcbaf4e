/*
 * Uploads the account lock state of an Android device test in one GraphQL mutation through
 * deviceClient.graphileClient and returns the account lock records from the response. The state
 * covers activation lock, FMIP, Google, iCloud, MDM, passcode and installed profile. The object is
 * a suspend function over a CoroutineScope whose three inputs are fixed at construction, so the
 * request is only sent when it is invoked, and each invocation sends the same values.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestAccountLocksInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Some names change on the way: FMIP, iCloud and MDM on deviceAccountLocksInfo feed the mutation's
 * fmip, icloud and mdm arguments. A rename on either side must keep these pairs matched.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x4(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestAccountLocksInfoMutation.DeviceTestAccountLocksInfo> {

    /**
     * The cast to DeviceTest.Android throws ClassCastException for other device kinds before any
     * request is sent. A missing insertOrUpdateDeviceTestAccountLocksInfo payload throws
     * IllegalArgumentException, so callers never see null.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestAccountLocksInfoMutation.DeviceTestAccountLocksInfo> =
        deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestAccountLocksInfoMutation(
                testId = testId,
                storeId = (deviceTest as DeviceTest.Android).storeId,
                activationLock = (deviceTest).deviceAccountLocksInfo.activationLock,
                fmip = (deviceTest).deviceAccountLocksInfo.FMIP,
                google = (deviceTest).deviceAccountLocksInfo.google,
                icloud = (deviceTest).deviceAccountLocksInfo.iCloud,
                mdm = (deviceTest).deviceAccountLocksInfo.MDM,
                passcode = (deviceTest).deviceAccountLocksInfo.passcode,
                profileInstalled = (deviceTest).deviceAccountLocksInfo.profileInstalled,
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestAccountLocksInfo?.deviceTestAccountLocksInfos
            ?: throw IllegalArgumentException("Device Test Account Info creation failed")
}
