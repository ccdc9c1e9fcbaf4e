package com.lantenix.client.model.core

/** Whether a customer is a person or a business. */
enum class CustomerType { INDIVIDUAL, BUSINESS }
