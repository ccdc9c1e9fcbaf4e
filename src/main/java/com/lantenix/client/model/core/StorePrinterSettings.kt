package com.lantenix.client.model.core

/** The policy text a store prints on its receipts. */
data class StorePrinterSettings(
    val storeId: Int,
    val policyContentActive: Boolean,
    val policyTitle: String?,
    val policyText: String?,
)
