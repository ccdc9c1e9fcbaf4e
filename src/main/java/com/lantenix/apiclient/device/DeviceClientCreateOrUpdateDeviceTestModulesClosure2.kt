/*
 * Fans out the module saves for one device test as child coroutines of a caller-supplied scope,
 * then suspends until all of them finish. The class is itself a suspend (CoroutineScope) -> Unit,
 * so an instance can be passed wherever such a block is expected. Every closure gets the same
 * client, test id and test. Closures 2x5, 2x13 and 2x19 take the test before the id, unlike the
 * rest, so their argument order must not be copied from the others.
 */
package com.lantenix.apiclient.device

import com.lantenix.client.model.device.DeviceTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Saves the modules of one device test, each in its own child coroutine of the scope: the eight
 * Android modules, the ten iOS modules or the manual form, by the kind of test. The first failed
 * save fails the scope and cancels the others.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2(
    private val deviceTest: DeviceTest,
    private val deviceClient: DeviceClient,
    private val testId: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * awaitAll suspends until every child has completed. For an Android test that means all eight
     * deferreds, and for a manual test just one. If a child fails, its exception is rethrown from
     * here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The when is used as an expression with no else branch, so the compiler requires these
        // three branches to cover every DeviceTest case, and a new kind of test needs its own
        // branch. Each branch smart-casts deviceTest to its subtype, which is possible because it
        // is a private val.
        when (deviceTest) {
            is DeviceTest.Android -> listOf(
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x1(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x2(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x3(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x4(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x5(deviceClient, deviceTest, testId)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x6(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x7(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x8(deviceClient, testId, deviceTest)),
            )
            is DeviceTest.IOS -> listOf(
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x9(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x10(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x11(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x12(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x13(deviceClient, deviceTest, testId)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x14(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x15(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x16(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x17(deviceClient, testId, deviceTest)),
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x18(deviceClient, testId, deviceTest)),
            )
            is DeviceTest.Manual -> listOf(
                scope.async(block = DeviceClientCreateOrUpdateDeviceTestModulesClosure2x19(deviceClient, deviceTest, testId)),
            )
        }.awaitAll()
    }
}
