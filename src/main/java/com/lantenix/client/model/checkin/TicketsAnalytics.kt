package com.lantenix.client.model.checkin

/** A store's analytics for a date range. */
data class TicketsAnalytics(
    val tickets: List<TicketAnalytic>,
    val archivedTickets: List<TicketAnalytic>,
    val checkIns: List<CheckinAnalytic>,
    val devices: List<DeviceAnalytic>,
)
