/*
 * Models a ticket timeline as a sealed hierarchy: each subclass overrides the same six abstract
 * properties, so code can read id, store, ticket, time and author from any entry. It then adds its
 * own fields, and a when over the subclasses must cover each one. The nested DeviceTest would hide
 * the device model of that name, so the model is imported as DeviceTestModel. Several kinds
 * reference a CheckIn; only some require it.
 */
package com.lantenix.client.model.checkin

import com.lantenix.client.model.core.User
import com.lantenix.client.model.payment.PaymentTypes
import kotlinx.datetime.Instant
import com.lantenix.client.model.device.DeviceTest as DeviceTestModel

/** One entry on a ticket's timeline; each kind carries its own details. */
sealed class TicketActivityFeed {
    /**
     * Each subclass takes this field and the five below as its first constructor parameters, in
     * this order.
     */
    abstract val id: Int
    abstract val storeId: Int
    abstract val ticketId: Int
    /**
     * When the entry was recorded; DeviceTest carries the test's own time separately in testDate.
     */
    abstract val createdOn: Instant
    /**
     * A String, unlike the Int ids beside it.
     */
    abstract val userId: String
    /**
     * Defaults to null in every subclass, so an entry can be built from userId alone.
     */
    abstract val user: User?

    data class Comment(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val comment: String,
        val checkIn: CheckIn? = null,
    ) : TicketActivityFeed()

    /**
     * Keeps each status colour with its display name, before and after the change; the check-in is
     * optional.
     */
    data class Status(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val previousColor: String,
        val previousColorName: String,
        val newColor: String,
        val newColorName: String,
        val checkIn: CheckIn? = null,
    ) : TicketActivityFeed()

    /**
     * The check-in is required here, unlike in Comment, Status and Photo.
     */
    data class AssetLocation(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val previousLocation: String,
        val newLocation: String,
        val checkIn: CheckIn,
    ) : TicketActivityFeed()

    /**
     * photosUploaded and checkinFile are set independently; nothing here ties the count to the
     * list's size.
     */
    data class Photo(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val comment: String,
        val photosUploaded: Int,
        val checkIn: CheckIn? = null,
        val checkinFile: List<CheckInFile> = emptyList(),
    ) : TicketActivityFeed()

    /**
     * Each phone code and number, before and after, may be null; removal is its own flag rather
     * than inferred from nulls.
     */
    data class Contact(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val name: String,
        val previousPhoneCode: String?,
        val previousPhoneNumber: String?,
        val newPhoneCode: String?,
        val newPhoneNumber: String?,
        val removed: Boolean,
    ) : TicketActivityFeed()

    /**
     * Like Contact, but it also records the e-mail before and after the change.
     */
    data class Customer(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val name: String,
        val previousPhoneCode: String?,
        val previousPhoneNumber: String?,
        val newPhoneCode: String?,
        val newPhoneNumber: String?,
        val previousEmail: String?,
        val newEmail: String?,
        val removed: Boolean,
    ) : TicketActivityFeed()

    /**
     * The test field is the device model's DeviceTest, reached through the alias because this
     * class shadows the name.
     */
    data class DeviceTest(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val checkIn: CheckIn,
        val test: DeviceTestModel,
        val testDate: Instant,
        val comment: String,
    ) : TicketActivityFeed()

    /**
     * Only paymentId and balanceDue are required; amount, type, terminal and note may be absent,
     * and standardType defaults to an empty string.
     */
    data class Payment(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val paymentId: Int,
        val balanceDue: Double,
        val amount: Double? = null,
        val type: PaymentTypes? = null,
        val standardType: String = "",
        val terminalName: String? = null,
        val note: String? = null,
    ) : TicketActivityFeed()

    /**
     * The previous and new tags are both non-null strings, and the check-in is required.
     */
    data class Tag(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val previousTag: String,
        val newTag: String,
        val checkIn: CheckIn,
    ) : TicketActivityFeed()

    /**
     * isImei tells how to read both values; the previous one may be null, the next one may not.
     */
    data class SerialNumber(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val isImei: Boolean,
        val previousSerialNumber: String?,
        val nextSerialNumber: String,
        val checkIn: CheckIn,
    ) : TicketActivityFeed()

    /**
     * Requires the check-in, its form and its initial test together.
     */
    data class CheckInAdded(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val checkIn: CheckIn,
        val checkInForm: CheckInForm,
        val initialTest: DeviceTestModel,
        val comment: String,
    ) : TicketActivityFeed()

    /**
     * E-mail and phone fields are all nullable, so either channel can be missing.
     */
    data class LinkShared(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val email: String?,
        val phoneCode: String?,
        val phoneNumber: String?,
    ) : TicketActivityFeed()

    /**
     * Unlike Payment, the amount is required; the failure is identified by a payment intent id
     * string.
     */
    data class PaymentFailed(
        override val id: Int, override val storeId: Int, override val ticketId: Int,
        override val createdOn: Instant, override val userId: String, override val user: User? = null,
        val amount: Double,
        val balanceDue: Double,
        val paymentIntentId: String,
    ) : TicketActivityFeed()
}
