package com.lantenix.apiclient.core

import com.lantenix.client.model.checkin.TicketContact
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.core.CustomerType
import com.lantenix.service.graphql.fragment.CustomerDashboardFragment
import com.lantenix.service.graphql.fragment.CustomerFragment
import com.lantenix.service.graphql.fragment.StoreContactFragment

/**
 * CustomerType.valueOf throws IllegalArgumentException when customerType matches no enum constant
 * name exactly.
 */
internal fun CustomerFragment.toCustomer(): Customer {
    return Customer(
        id = this.id,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber,
        email = this.email,
        emailCampaigns = this.storeCustomersEmailsByCustomerId.nodes.firstOrNull()?.email,
        customerType = CustomerType.valueOf(this.customerType),
        address = this.address,
        idNumber = this.idNumber,
        taxVatNumber = this.taxVatNumber
    )
}

internal fun StoreContactFragment.toTicketContact(): TicketContact {
    return TicketContact(
        id = this.id,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber,
    )
}

/**
 * Same mapping as CustomerFragment.toCustomer; a change to one should be made to the other so both
 * fragments yield the same Customer.
 */
internal fun CustomerDashboardFragment.toCustomer(): Customer {
    return Customer(
        id = this.id,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber,
        email = this.email,
        emailCampaigns = this.storeCustomersEmailsByCustomerId.nodes.firstOrNull()?.email,
        customerType = CustomerType.valueOf(this.customerType),
        address = this.address,
        idNumber = this.idNumber,
        taxVatNumber = this.taxVatNumber
    )
}
