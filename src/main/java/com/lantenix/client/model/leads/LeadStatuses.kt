package com.lantenix.client.model.leads

import com.lantenix.service.graphql.type.LeadStatuses as GraphQlLeadStatuses

/** Where a lead stands: booked, checked in at the repair shop, or past its time. */
enum class LeadStatuses { CREATED, CHECKED_IN, EXPIRED }

fun GraphQlLeadStatuses.toClientSide(): LeadStatuses = LeadStatuses.valueOf(rawValue)
