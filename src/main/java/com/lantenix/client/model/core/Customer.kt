package com.lantenix.client.model.core

/** A store's customer; emailCampaigns is the first of the customer's stored e-mails. */
data class Customer(
    val id: Int,
    val storeId: Int,
    val name: String,
    val phoneCode: String,
    val phoneNumber: String,
    val email: String?,
    val emailCampaigns: String? = null,
    val customerType: CustomerType = CustomerType.INDIVIDUAL,
    val address: String? = null,
    val idNumber: String? = null,
    val taxVatNumber: String? = null,
)
