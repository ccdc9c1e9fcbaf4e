package com.lantenix.client.model.checkin

/** The leads created in a period, and of them those checked in and those expired. */
data class LeadsSummary(val createdLeads: Int, val checkedInLeads: Int, val expiredLeads: Int)
