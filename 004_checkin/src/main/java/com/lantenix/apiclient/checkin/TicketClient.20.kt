package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.core.toCustomer
import com.lantenix.apiclient.core.toUser
import com.lantenix.apiclient.device.toDeviceTest
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInFile
import com.lantenix.client.model.checkin.CheckInForm
import com.lantenix.client.model.checkin.CheckInNotification
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.CheckInTicketHashtag
import com.lantenix.client.model.checkin.CheckinActivityFeedTypes
import com.lantenix.client.model.checkin.CheckinAnalytic
import com.lantenix.client.model.checkin.CheckinDiscountTypes
import com.lantenix.client.model.checkin.CheckinPaymentStatus
import com.lantenix.client.model.checkin.PaymentDetail
import com.lantenix.client.model.checkin.PaymentsSummary
import com.lantenix.client.model.checkin.SalesDetail
import com.lantenix.client.model.checkin.SalesSummary
import com.lantenix.client.model.checkin.TaxSummary
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.checkin.TicketAnalytic
import com.lantenix.client.model.checkin.TicketContact
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.client.model.checkin.TicketTransactionItem
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.client.model.payment.toClientSide
import com.lantenix.service.graphql.SearchArchivedTicketsAnalyticsQuery
import com.lantenix.service.graphql.SearchCheckinsAnalyticsQuery
import com.lantenix.service.graphql.SearchTicketsAnalyticsQuery
import com.lantenix.service.graphql.fragment.ActivityFeedFragment
import com.lantenix.service.graphql.fragment.CheckInStatusNotificationFragment
import com.lantenix.service.graphql.fragment.CheckInTicketStatusNotificationFragment
import com.lantenix.service.graphql.fragment.CheckinFileFragment
import com.lantenix.service.graphql.fragment.CheckinFormFragment
import com.lantenix.service.graphql.fragment.CheckinFragment
import com.lantenix.service.graphql.fragment.CheckinLastTestFragment
import com.lantenix.service.graphql.fragment.CheckinTicketContactFragment
import com.lantenix.service.graphql.fragment.CheckinTicketDashboardFragment
import com.lantenix.service.graphql.fragment.CheckinTicketFragment
import com.lantenix.service.graphql.fragment.CheckinTicketInventoryItemFragment
import com.lantenix.service.graphql.fragment.CheckinTicketWithPaymentFragment
import com.lantenix.service.graphql.fragment.PaymentDetailFragment
import com.lantenix.service.graphql.fragment.PaymentSummaryFragment
import com.lantenix.service.graphql.fragment.SalesDetailFragment
import com.lantenix.service.graphql.fragment.SalesSummaryFragment
import com.lantenix.service.graphql.fragment.TaxSummariesFragment
import com.lantenix.service.graphql.fragment.TicketHashtagFragment
import com.lantenix.service.graphql.fragment.TicketPaymentFragment

import kotlinx.datetime.Clock

/**
 * Convierte el ticket del dashboard calculando descuentos e impuestos por línea.
 */
private fun CheckinTicketDashboardFragment.toTicket(): CheckInTicket {
    val ticket = this
    // Mapeo de Check-Ins
    val checkIns = ticket.checkinCheckinsByTicketId.nodes.map { node ->
        val tests = node.checkinTestRelationshipsByCheckinId.nodes.mapNotNull {
            it.test?.deviceTestFragment?.toDeviceTest()
        }

        val formData = CheckInForm(
            checkInUuid = node.id,
            storeId = ticket.storeId,
            deviceType = node.deviceType.toClientSide(),
            location = node.checkinFormByCheckinId?.location ?: ""
        )

        CheckIn(
            id = node.id,
            uuid = node.uuid,
            storeId = ticket.storeId,
            ticketUuid = ticket.id,
            deviceType = node.deviceType.toClientSide(),
            testType = node.testType.toClientSide(),
            currentStatus = node.status,
            form = formData,
            tests = tests,
            tag = node.tag
        )
    }
    // total is the gross sum before discount and is reported as the ticket subtotal. The local
    // subtotal is the net after discount and goes into the final total.
    var total: Double = 0.0
    var subtotal = 0.0
    var taxesAmount = 0.0
    var discountAmount = 0.0

    // Suma bruta de las líneas de inventario
    ticket.checkinTicketInventoryItemsByTicketId.nodes.forEach {
        total += it.unitPrice * it.quantity
    }
    // Reparte el descuento entre las líneas; la última absorbe la diferencia de redondeo
    var dcLocal = 0.0
    // Each line is rounded to 2 decimals before its discount share is taken, while the last line
    // takes whatever is left of the whole-ticket discount. The sum of the per-line discounts
    // therefore matches the ticket discount exactly, with no cent lost to rounding.
    ticket.checkinTicketInventoryItemsByTicketId.nodes.forEachIndexed { index, node ->
        var lineSubtotal = (node.unitPrice * node.quantity).roundTo2Decimals()
        // The switch on toClientSide() must cover every client discount type. A new type added
        // there will not compile here until it gets a branch.
        val calculatedDiscount: Double = when (ticket.discountType.toClientSide()) {
            CheckinDiscountTypes.NONE -> 0.0
            CheckinDiscountTypes.PERCENT -> {
                val lineHasDiscount = lineSubtotal  * ((ticket.discount ?: 0.0) / 100)
                // Last line: its discount is the percent of the gross total minus the shares
                // already given out. Example: three lines of 0.10 with a 10% discount. Lines one
                // and two get 0.01 each, and the last gets 0.03 - 0.02 = 0.01.
                if (index == ticket.checkinTicketInventoryItemsByTicketId.nodes.lastIndex) {
                   ((total * ((ticket.discount ?: 0.0) / 100)) - dcLocal).roundTo2Decimals()
                } else {
                    lineHasDiscount.roundTo2Decimals().also {
                        dcLocal += it
                    }
                }
            }

            CheckinDiscountTypes.AMOUNT -> {
                // The share is proportional to the line's weight in the gross total. A zero total
                // gives a share of zero, so the division never yields NaN or Infinity.
                val proportionalDiscount = if (total == 0.0) 0.0 else ((lineSubtotal / total) * (ticket.discount ?: 0.0)).roundTo2Decimals()
                // On the last line the remainder is not checked against the line's own subtotal. A
                // large remainder can push that line below zero.
                if (index == ticket.checkinTicketInventoryItemsByTicketId.nodes.lastIndex) {
                    (ticket.discount ?: 0.0) - dcLocal
                } else {
                    proportionalDiscount.roundTo2Decimals().also {
                        dcLocal += it
                    }
                }
            }
        }

        // The rounded value is what gets added to discountAmount and taken off the line. This
        // keeps the two in step even when the AMOUNT remainder arrives unrounded.
        val calculatedDiscountRounded = calculatedDiscount.roundTo2Decimals()
        discountAmount += calculatedDiscountRounded

        lineSubtotal -= calculatedDiscountRounded

        // Tax applies only to lines marked includeTax, and it is worked out on the line after its
        // discount. A null ticket.taxes adds no tax, but the line still counts toward the
        // subtotal.
        if (node.includeTax) {
            // ticket.taxes is read as a percent. Example: a net line of 50.00 with taxes 8.25
            // gives 4.125, which rounds to 4.13 below.
            val lineTax = (ticket.taxes?.let { it / 100.0 * lineSubtotal })
            subtotal += lineSubtotal
            taxesAmount += lineTax?.let { it.roundTo2Decimals() } ?: 0.0
        } else {
            subtotal += lineSubtotal
        }
    }
    val customer = ticket.customer?.let {
        Customer(it.id, ticket.storeId, it.name, it.phoneCode, it.phoneNumber, it.email)
    }

    val contact = ticket.checkinTicketContactByTicketId?.let {
        TicketContact(ticket.id, ticket.storeId, it.name, it.phoneCode, it.phoneNumber)
    }

    // Payments without a payment node are dropped, so only the types actually recorded are checked
    // for refunds.
    val pays = ticket.checkinTicketPaymentRelationshipsByTicketId.nodes.mapNotNull {
        val typePayment = it.payment?.typePayment
        typePayment
    }
    // The ticket is marked as refunded if any one of its payments is a refund type, of any method.
    val isRefundAvailable = pays.any {
        it.toClientSide() in listOf(
            PaymentTypes.CARD_REFUND,
            PaymentTypes.CASH_REFUND,
            PaymentTypes.PAYPAL_REFUND,
            PaymentTypes.LINK_REFUND,
            PaymentTypes.CHECK_REFUND,
            PaymentTypes.TRANSFER_REFUND,
            PaymentTypes.OTHER_REFUND
        )
    }
    return CheckInTicket(
        id = ticket.id,
        ticketUUID = ticket.uuid,
        storeId = ticket.storeId,
        customerId = ticket.customerId,
        total = (subtotal  + taxesAmount).roundTo2Decimals().toDouble(),
        createdOn = ticket.createdOn,
        customer = customer,
        contact = contact,
        discount = ticket.discount,
        discountType = ticket.discountType.toClientSide(),
        status = ticket.status.toClientSide(),
        paymentStatus = ticket.paymentStatus.toClientSide(),
        totalTaxes = ticket.taxes,
        subtotal = total.roundTo2Decimals(),
        checkIns = checkIns,
        invoiceCreatedOn = ticket.invoiceCreatedOn,
        invoiceCanceledOn = ticket.invoiceCanceledOn,
        isRefundAvailable = isRefundAvailable
    )
}

/**
 * This lighter mapping carries no inventory, totals or payments, so isRefundAvailable is always
 * false here.
 */
private fun CheckinTicketFragment.toTicket(): CheckInTicket {
    val ticket = this
    return CheckInTicket(
        id = ticket.id,
        ticketUUID = ticket.uuid,
        storeId = ticket.storeId,
        customerId = ticket.customerId,
        customer = ticket.customer?.customerFragment?.toCustomer(),
        contact = ticket.checkinTicketContactByTicketId?.checkinTicketContactFragment?.toContact(),
        checkIns = ticket.checkinCheckinsByTicketId.nodes.map {
            it.checkinFragment.toCheckIn()
        },
        createdOn = ticket.createdOn,
        status = ticket.status.toClientSide(),
        paymentStatus = ticket.paymentStatus.toClientSide(),
        totalTaxes = ticket.taxes,
        discount = ticket.discount,
        discountType = ticket.discountType.toClientSide(),
        invoiceCanceledOn = ticket.invoiceCanceledOn,
        isRefundAvailable = false
    )
}

internal fun CheckinTicketContactFragment.toContact(): TicketContact {
    return TicketContact(
        ticketId = this.ticketId,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber
    )
}

private fun CheckinFragment.toCheckIn(): CheckIn {
    val tests = this.checkinTestRelationshipsByCheckinId.nodes.mapNotNull {
        val relation = it.checkinDeviceTestRelationshipFragment
        relation.test?.deviceTestFragment?.toDeviceTest()
    }

    return CheckIn(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        ticketUuid = this.ticketId,
        deviceType = this.deviceType.toClientSide(),
        testType = this.testType.toClientSide(),
        currentStatus = this.status,
        createdAt = this.createdOn,
        tag = this.tag,
        tests = tests,
        nextNotifications = this.checkinNotificationDateByCheckinId?.let {
            CheckInNotification(
                checkInId = this.id,
                lastStatusUpdate = it.lastStatusUpdate!!,
                nextSmsNotificationDate = it.nextSmsNotificationDate,
                nextEmailNotificationDate = it.nextEmailNotificationDate
            )
        },
        form = this.checkinFormByCheckinId?.checkinFormFragment?.toCheckInForm()
    )
}

internal fun CheckinFormFragment.toCheckInForm(): CheckInForm {
    return CheckInForm(
        uuid = this.checkinId,
        storeId = this.storeId,
        location = this.location,
        issue = this.mainProblem ?: "",
        deviceType = this.deviceType.toClientSide(),
        deviceColor = this.deviceColor,
        accessoriesLeft = this.accessoriesLeft ?: "",
        extraDetails = this.moreDetailsIssue ?: "",
        passwordPatternNote = this.additionalAccessories ?: "",

        password = this.password ?: "",
        reasonYouCannotTest = this.reasonYouCannotTestTheDevice,
        passwordType = this.passwordType?.toClientSide(),
        isBackGlassCracked = this.isBackGlassCracked,
        canYouTestTheDevice = this.canYouTestTheDevice,
        wasInContactWithLiquids = this.wasDeviceInContactWithLiquids,
        wasPreviouslyRepaired = this.wasDevicePreviouslyRepaired
    )
}

/**
 * Returns null when the sub-record that matches the feed type is missing. PAYMENT and the branches
 * that use !! throw instead, so callers see both a null and an exception.
 */
internal fun ActivityFeedFragment.toTicketActivityFeed(): TicketActivityFeed? {
    return when (this.type.toClientSide()) {
        CheckinActivityFeedTypes.COMMENT -> {
            // An early return makes the whole function return null for this entry rather than
            // building a partial item.
            val typeData = this.checkinActivityFeedCommentById?.activityFeedCommentFragment ?: return null
            TicketActivityFeed.Comment(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                comment = typeData.comment,
                checkIn = typeData.checkin?.checkinFragment?.toCheckIn(),
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.STATUS_LOG -> {
            val typeData = this.checkinActivityFeedStatusById?.activityFeedStatusFragment ?: return null
            TicketActivityFeed.Status(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                previousColor = typeData.previousColor,
                previousColorName = typeData.previousColorName,
                newColor = typeData.newColor,
                newColorName = typeData.newColorName,
                checkIn = typeData.checkin?.checkinFragment?.toCheckIn(),
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.ASSET_LOCATION -> {
            val typeData = this.checkinActivityFeedAssetLocationById?.activityFeedAssetLocationFragment ?: return null
            TicketActivityFeed.AssetLocation(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                previousLocation = typeData.previousLocation,
                newLocation = typeData.newLocation,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.PHOTOS -> {
            val typeData = this.checkinActivityFeedPhotoById?.activityFeedPhotoFragment ?: return null
            TicketActivityFeed.Photo(
                id = this.id,
                checkinFile = this.checkinFilesByActivityFeedId.nodes
                    .filter { it.checkinFileFragment.activityFeedId == this.id }
                    .map { it.checkinFileFragment.toCheckInFile() },
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                comment = typeData.comment,
                photosUploaded = typeData.photosUploaded,
                checkIn = typeData.checkin?.checkinFragment?.toCheckIn(),
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.CONTACT -> {
            val typeData = this.checkinActivityFeedContactById?.activityFeedContactFragment ?: return null
            TicketActivityFeed.Contact(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                name = typeData.name,
                previousPhoneCode = typeData.previousPhoneCode,
                previousPhoneNumber = typeData.previousPhoneNumber,
                newPhoneCode = typeData.newPhoneCode,
                newPhoneNumber = typeData.newPhoneNumber,
                removed = typeData.removed,
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.CUSTOMER -> {
            val typeData = this.checkinActivityFeedCustomerById?.activityFeedCustomerFragment ?: return null
            TicketActivityFeed.Customer(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                name = typeData.name,
                previousPhoneCode = typeData.previousPhoneCode,
                previousPhoneNumber = typeData.previousPhoneNumber,
                newPhoneCode = typeData.newPhoneCode,
                newPhoneNumber = typeData.newPhoneNumber,
                removed = typeData.removed,
                previousEmail = typeData.previousEmail,
                newEmail = typeData.newEmail,
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.DEVICE_TEST -> {
            val typeData = this.checkinActivityFeedTestById?.activityFeedTestFragment ?: return null
            TicketActivityFeed.DeviceTest(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                test = typeData.test!!.deviceTestFragment.toDeviceTest(),
                testDate = typeData.testDate!!,
                comment = typeData.comment,
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.PAYMENT -> {
            val typeData = this.checkinActivityFeedPaymentById?.activityFeedPaymentFragment
            // PAYMENT has no null fallback: a missing payment sub-record or payment throws.
            val payment = typeData!!.payment!!
            TicketActivityFeed.Payment(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                transactionId = typeData.paymentId,
                balanceDue = typeData.balanceDue,
                ticketUuid = this.ticketId,
                amount = payment.amount,
                type = payment.typePayment.toClientSide(),
                standardType = payment.transactionId ?: "",
                terminalName = payment.terminal?.name,
                note = payment.note,
            )
        }

        CheckinActivityFeedTypes.TAG -> {
            val typeData = this.checkinActivityFeedTagById?.activityFeedTagFragment ?: return null
            TicketActivityFeed.Tag(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                previousTag = typeData.previousTag,
                newTag = typeData.newTag,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                ticketUuid = this.ticketId
            )
        }

        CheckinActivityFeedTypes.SERIAL_NUMBER -> {
            val typeData = this.checkinActivityFeedSerialNumberById?.activityFeedSerialNumberFragment ?: return null
            TicketActivityFeed.SerialNumber(
                id = this.id,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                isImei = typeData.isImei,
                previousSerialNumber = typeData.previousSerialNumber,
                nextSerialNumber = typeData.nextSerialNumber,
                ticketUuid = this.ticketId
            )
        }
        CheckinActivityFeedTypes.NEW_CHECKIN -> {
            val td = this.checkinActivityFeedNewCheckinById?.activityFeedNewCheckInFragment ?: return null
            TicketActivityFeed.CheckInAdded(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                checkin = td.checkin!!.checkinFragment.toCheckIn(),
                checkinForm = td.checkinForm!!.checkinFormFragment.toCheckInForm(),
                initialTest = td.initialTest!!.deviceTestFragment.toDeviceTest(),
                comment = td.comment,
                ticketUuid = this.ticketId
            )
        }
        CheckinActivityFeedTypes.LINK_SHARED -> {
            val td = this.checkinActivityFeedLinkSharedById?.activityFeedLinkSharedFragment ?: return null
            TicketActivityFeed.LinkShared(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                ticketUuid = this.ticketId,
                createdOn = this.createdOn!!,
                email = td.email,
                phoneCode = td.phoneCode,
                phoneNumber = td.phoneNumber
            )
        }
        CheckinActivityFeedTypes.PAYMENT_FAILED -> {
            val td = this.checkinActivityFeedPaymentFailedById?.activityFeedPaymentFailedFragment ?: return null
            TicketActivityFeed.PaymentFailed(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                ticketUuid = this.ticketId,
                createdOn = this.createdOn!!,
                amount = td.amount,
                paymentIntentId = td.paymentIntentId,
                balanceDue = td.balanceDue
            )
        }
    }
}

/**
 * uploadDate is required, and a file row with none throws.
 */
internal fun CheckinFileFragment.toCheckInFile(): CheckInFile {
    return CheckInFile(
        id = this.id,
        storeId = this.storeId,
        fileName = this.fileName,
        fileUrl = this.fileUrl,
        uploadDate = this.uploadDate!!,
        activityFeedId = this.activityFeedId
    )
}

internal fun TicketHashtagFragment.toTicketHashtag(): CheckInTicketHashtag {
    return CheckInTicketHashtag(
        id = this.id,
        createdOn = this.createdOn!!,
        tag = this.hashtag,
        storeId = this.storeId,
        ticketId = this.ticketId,
    )
}
private fun SearchTicketsAnalyticsQuery.Node.toTicketAnalytic(): TicketAnalytic {
    return TicketAnalytic(
        paymentStatus = CheckinPaymentStatus.toEnumType(this.paymentStatus ?: ""),
        total = this.total ?: 0,
        percentage = this.percentage ?: 0.0
    )
}
private fun SearchArchivedTicketsAnalyticsQuery.Node.toTicketAnalytic(): TicketAnalytic {
    return TicketAnalytic(
        paymentStatus = CheckinPaymentStatus.toEnumType(this.paymentStatus ?: ""),
        total = this.total ?: 0,
        percentage = this.percentage ?: 0.0
    )
}
internal fun SearchCheckinsAnalyticsQuery.Node.toCheckinAnalytic(): CheckinAnalytic {
    return CheckinAnalytic(
        status = this.status ?: 0,
        total = this.total ?: 0,
        percentage = this.percentage ?: 0.0
    )
}

private fun CheckinLastTestFragment.toCheckIn(): CheckIn {
  val tests = this.checkinTestRelationshipsByCheckinId.nodes.mapNotNull {
      val relation = it.checkinDeviceTestRelationshipFragment
      relation.test?.deviceTestFragment?.toDeviceTest()
  }

    return CheckIn(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        ticketUuid = this.ticketId,
        deviceType = this.deviceType.toClientSide(),
        testType = this.testType.toClientSide(),
        currentStatus = this.status,
        createdAt = this.createdOn,
        tag = this.tag,
        tests = tests,
        form = this.checkinFormByCheckinId?.checkinFormFragment?.toCheckInForm()
    )
}
/**
 * With no cash drawer the drawer id becomes 0 and the terminal name becomes empty.
 */
internal fun TicketPaymentFragment.toTicketPayment(): TicketTransactionItem {
    return TicketTransactionItem(
        uuid = this.id,
        type = this.typePayment.toClientSide(),
        lastFourCharacters = this.paymentMethod?.lastFour,
        brandType = this.paymentMethod?.cardBrand?.toClientSide(),
        amount = this.amount,
        createTime = this.createTime,
        cashDrawerId = this.cashDrawer?.id ?: 0,
        terminalName = this.cashDrawer?.name ?: "",
        refunded = this.refunded,
        note = this.note,
        paymentPlatformType = this.platformOrigin.toClientSide(),
        paymentIntentId = this.transactionId,
        paymentFacId = this.paymentFacilitatorId
    )
}
/**
 * refundAvailable is the most that can still be refunded on this payment. It is capped both by
 * what the payment has left and by the sum of the given transactions' amounts.
 */
internal fun TicketPaymentFragment.toTicketPaymentWithRefundAvailable(transactions: List<TicketTransactionItem>): TicketTransactionItem {

    val refundAvailable = when (this.typePayment.toClientSide()) {
        PaymentTypes.CARD ,PaymentTypes.LINK-> {
             // For CARD and LINK, refunds already made through the payment facilitator come off
             // the original amount first. Example: amount 100, already refunded 30, transactions
             // summing to 50. The result is min(70, 50) = 50.
             val transactionRefunded = this.paymentFacilitatorRefundsByPaymentId.nodes.sumOf { it.amount }
             val refundAvailable = transactions.sumOf { it.amount }
             val transactionAvailable = this.amount - transactionRefunded
             if (refundAvailable >= transactionAvailable) {
                 transactionAvailable
             }else{
                 refundAvailable
            }
        }
        // For these methods no earlier refunds are deducted, so the cap is min(amount, sum of
        // transactions).
        PaymentTypes.CASH, PaymentTypes.PAYPAL, PaymentTypes.TRANSFER,
        PaymentTypes.CHECK, PaymentTypes.OTHER -> {
            val refundAvailable = transactions.sumOf { it.amount }
            if (refundAvailable >= this.amount) {
                this.amount
            }else{
                refundAvailable
            }
        }

        // A refund entry can never be refunded again.
        PaymentTypes.CARD_REFUND, PaymentTypes.CASH_REFUND,
        PaymentTypes.PAYPAL_REFUND, PaymentTypes.LINK_REFUND,
        PaymentTypes.CHECK_REFUND, PaymentTypes.TRANSFER_REFUND,
        PaymentTypes.OTHER_REFUND -> 0.0
    }

    return TicketTransactionItem(
        uuid = this.id,
        type = this.typePayment.toClientSide(),
        lastFourCharacters = this.paymentMethod?.lastFour,
        brandType = this.paymentMethod?.cardBrand?.toClientSide(),
        amount = this.amount,
        createTime = this.createTime,
        cashDrawerId = this.cashDrawer?.id ?: 0,
        terminalName = this.cashDrawer?.name ?: "",
        refunded = this.refunded,
        note = this.note,
        paymentPlatformType = this.platformOrigin.toClientSide(),
        paymentIntentId = this.transactionId,
        refundAvailable = if (refundAvailable < 0) 0.0 else refundAvailable,
        paymentFacId = this.paymentFacilitatorId
    )
}
internal fun PaymentSummaryFragment.toPaymentSummary(): PaymentsSummary {
    return PaymentsSummary(
        totalCard = this.totalCard ?: 0.0,
        totalCash = this.totalCash ?: 0.0,
        totalOther = this.totalOther ?: 0.0,
        total = this.total ?: 0.0
    )
}

internal fun SalesSummaryFragment.toSalesSummary(): SalesSummary {
    return SalesSummary(
        grossSales = this.grossSales ?: 0.0,
        discounts = this.discounts ?: 0.0,
        netSales = this.netSales ?: 0.0,
        taxes = this.taxes ?: 0.0,
        totalSales = this.totalSales ?: 0.0,
        totalCosts = this.totalCosts ?: 0.0,
        profit = this.profit ?: 0.0
    )
}

internal fun SalesDetailFragment.toSalesDetail(): SalesDetail {
    return SalesDetail(
        description = this.description ?: "",
        grossSale = this.grossSale ?: 0.0,
        invoiceCreatedOn = this.invoiceCreatedOn,
        lineDiscount = this.lineDiscount ?: 0.0,
        netSale = this.netSale ?: 0.0,
        orderDiscount = this.orderDiscount ?: 0.0,
        saleId = this.saleId ?: "",
        tax = this.tax ?: 0.0,
        totalSale = this.totalSale ?: 0.0,
        cost = this.cost ?: 0.0,
        invoiceUuId = this.uuid ?: ""
    )
}

internal fun TaxSummariesFragment.toTaxSummary(): TaxSummary {
    return TaxSummary(
        taxes = this.taxes ?: 0.0,
        totalTaxes = this.totalTax ?: 0.0
    )
}

private fun CheckinTicketWithPaymentFragment.toTicket(): CheckInTicket {
    return CheckInTicket(
        id = this.id,
        ticketUUID = this.uuid,
        storeId = this.storeId,
        customerId = this.customerId,
        customer = this.customer?.customerFragment?.toCustomer(),
        createdOn = this.createdOn,
        status = this.status.toClientSide(),
        paymentStatus = this.paymentStatus.toClientSide(),
        totalTaxes = this.taxes,
        discount = this.discount,
        discountType = this.discountType.toClientSide(),
        subtotal = this.checkinTicketInventoryItemsByTicketId.nodes.sumOf { node -> node.checkinTicketInventoryItemFragment.unitPrice * node.checkinTicketInventoryItemFragment.quantity }.roundTo2Decimals().toDouble(),
        contact = this.checkinTicketContactByTicketId?.checkinTicketContactFragment?.toContact(),
        inventoryItems = this.checkinTicketInventoryItemsByTicketId.nodes.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() },
        checkIns = this.checkinCheckinsByTicketId.nodes.map { it.checkinFragment.toCheckIn() },
        transactions = this.checkinTicketPaymentRelationshipsByTicketId.nodes.map { it.payment!!.ticketPaymentFragment.toTicketPayment()},
        isRefundAvailable = this.checkinTicketPaymentRelationshipsByTicketId.nodes.map { it.payment?.ticketPaymentFragment?.toTicketPayment()?.type }
            .any {
                it in listOf(
                    PaymentTypes.CARD_REFUND,
                    PaymentTypes.CASH_REFUND,
                    PaymentTypes.PAYPAL_REFUND,
                    PaymentTypes.LINK_REFUND,
                    PaymentTypes.CHECK_REFUND,
                    PaymentTypes.TRANSFER_REFUND,
                    PaymentTypes.OTHER_REFUND
                )
            }
    )
}


internal fun CheckinTicketInventoryItemFragment.toTicketInventoryItem(): TicketInventoryItem {
    return TicketInventoryItem(
        id = this.id,
        ticketId = this.ticketId,
        description = this.description,
        quantity = this.quantity,
        includeTax = this.includeTax,
        createdOn = this.createdOn?: Clock.System.now(),
        unitPrice = this.unitPrice,
        unitCost = this.unitCost ?: 0.0,
        inventoryItemId = this.inventoryItemId,
        storeId = this.storeId,
        checkInUuid = this.checkinId,
        inventoryItemCategory = this.inventoryItem?.checkinInventoryItemFragment?.toInventoryItem(),
        checkIn = this.checkin?.checkinFragment?.toCheckIn()
    )

}

internal fun PaymentDetailFragment.toPaymentDetail(): PaymentDetail {
    return PaymentDetail(
        transactionId = this.transactionId ?: "",
        createTime = this.createTime,
        uuid = this.uuid ?: "",
        typePayment = PaymentTypes.toEnumType(this.typePayment ?: ""),
        notes = this.notes ?: "",
        amount = this.amount ?: 0.0,
    )
}


/**
 * The notification is optional here, and lastStatusUpdate is passed as it comes, with no !! as in
 * CheckinFragment.toCheckIn.
 */
private fun CheckInStatusNotificationFragment.toCheckIn(): CheckIn {
    val notification = this.checkinNotificationDateByCheckinId?.checkinNotificationDateFragment

    return CheckIn(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        ticketUuid = this.ticketId,
        deviceType = this.deviceType.toClientSide(),
        testType = this.testType.toClientSide(),
        currentStatus = this.status,
        nextNotifications = notification?.let {
            CheckInNotification(
                checkInId = it.checkinId,
                lastStatusUpdate = (it.lastStatusUpdate),
                nextSmsNotificationDate = it.nextSmsNotificationDate,
                nextEmailNotificationDate = it.nextEmailNotificationDate
            )
        },
        tag = this.tag,
        createdAt = this.createdOn,
    )
}

private fun CheckInTicketStatusNotificationFragment.toTicket(): CheckInTicket {
    val customerFrag = this.customer?.customerFragment
    val contactFrag = this.checkinTicketContactByTicketId?.checkinTicketContactFragment
    return CheckInTicket(
        id = this.id,
        ticketUUID = this.uuid,
        storeId = this.storeId,
        status = this.status.toClientSide(),
        paymentStatus = this.paymentStatus.toClientSide(),
        customer = customerFrag?.let {
            Customer(
                id = it.id,
                storeId = this.storeId,
                name = it.name,
                phoneCode = it.phoneCode,
                phoneNumber = it.phoneNumber,
                email = it.email
            )
        },
        contact = contactFrag?.let {
            TicketContact(
                ticketId = this.id,
                storeId = this.storeId,
                name = it.name,
                phoneCode = it.phoneCode,
                phoneNumber = it.phoneNumber
            )
        },
        isRefundAvailable = false
    )
}

/**
 * Extension para redondear el Double a 2 decimales.
 */
 fun Double.roundTo2Decimals(): Double {
        // Rounds to 2 decimal places through roundToDecimalPlaces. All money sums above go through
        // this.
        return this.roundToDecimalPlaces(2)
    }
