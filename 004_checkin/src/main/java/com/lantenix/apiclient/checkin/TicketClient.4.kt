/*
 * Fetches and updates ticket check-ins through the shared Graphile GraphQL client and maps the
 * returned fragments into client model objects. Each call sends its request with lanteNixExecute
 * and reads the payload with lanteNixData. Missing node lists become empty lists, while missing
 * single results throw through `!!`. The location update reads the check-in before changing it, so
 * the old location can be logged to the activity feed. No state is kept between calls.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceBrand
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInForm
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.GetBrandsByDeviceTypeQuery
import com.lantenix.service.graphql.GetCheckInFormsByIdsQuery
import com.lantenix.service.graphql.GetCheckInQuery
import com.lantenix.service.graphql.GetCheckInsByTicketIdQuery
import com.lantenix.service.graphql.UpdateCheckInStatusDateMutation
import com.lantenix.service.graphql.UpdateCheckinLocationMutation
import com.lantenix.service.graphql.UpdateCheckinStatusMutation
import kotlinx.datetime.Clock

class TicketClient {
    suspend fun getCheckInsByTicketId(ticketId: Int): List<CheckIn> {
        // Check-ins are loaded first so their ids can be used to fetch all the forms in one second
        // request rather than one request per check-in.
        val snapShot = getGraphileClient().query(GetCheckInsByTicketIdQuery(ticketId)).lanteNixExecute()
        val checkInIds = snapShot.lanteNixData().checkinCheckins?.nodes?.map {
            it.checkinFragment.id
        } ?: listOf()

        val formsQuery = getGraphileClient().query(GetCheckInFormsByIdsQuery(checkInIds)).lanteNixExecute()
        val checkinForms1 = formsQuery.lanteNixData().checkinForms?.nodes?.map {
            it.checkinFormFragment.toCheckInForm()
        } ?: listOf()

        // Attach each check-in's form, matched by check-in id
        return snapShot.lanteNixData().checkinCheckins?.nodes?.map {
            val checkIn = it.checkinFragment.toCheckIn()
            // The search is linear for each check-in. A check-in with no matching form gets form =
            // null, and if several forms share an id, the first one wins.
            val form = checkinForms1.firstOrNull { f -> f.checkInId == it.checkinFragment.id }
            checkIn.copy(form = form)
        } ?: listOf()
    }

    suspend fun getBrandsByDeviceType(deviceType: DeviceTypes): List<DeviceBrand> {
        val snapShot = getGraphileClient().query(GetBrandsByDeviceTypeQuery(deviceType.toGraphQl())).lanteNixExecute()
        return snapShot.lanteNixData().checkinDeviceConfigurations?.nodes?.map {
            // Throws if any configuration node has no brand.
            it.brand!!.deviceBrandFragment.toDeviceBrand()
        } ?: listOf()
    }

    suspend fun updateCheckinLocation(userId: String, checkinId: Int, location: String): CheckInForm {
        // This read must come before the mutation so it still holds the old location. Otherwise
        // the comparison below would see the new value and skip the feed entry.
        val checkinQuery = getGraphileClient().query(GetCheckInQuery(checkinId)).lanteNixExecute()
        val mutationSnapshot =
            getGraphileClient().mutation(UpdateCheckinLocationMutation(checkinId, location)).lanteNixExecute()
        val checkin = checkinQuery.lanteNixData().checkinCheckin!!.checkinFragment.toCheckIn()
        // Log an activity feed entry only when the location actually changes
        if (checkin.form!!.location != location) {
            createTicketActivityFeed(
                TicketActivityFeed.AssetLocation(
                0,
                storeId = checkin.storeId,
                ticketId = checkin.ticketId,
                updatedAt = Clock.System.now(),
                user = userId,
                oldLocation = checkin.form!!.location,
                newLocation = location,
                checkIn = checkin
            )
            )
        }
        // The form returned is the one reported by the mutation, not the one from the earlier
        // read.
        return mutationSnapshot.lanteNixData().updateCheckinForm!!.checkinForm!!.checkinFormFragment.toCheckInForm()
    }

    suspend fun updateCheckinStatus(checkinId: Int, statusId: Int): CheckIn {
        val mutationSnapshot =
            getGraphileClient().mutation(UpdateCheckinStatusMutation(checkinId, statusId)).lanteNixExecute()
        // Stamps the status date with the current time. This result is discarded, so the returned
        // check-in comes from the status mutation's payload, which was read before this update
        // ran.
        getGraphileClient()
            .mutation(UpdateCheckInStatusDateMutation(checkinId, Clock.System.now())).lanteNixExecute()

        return mutationSnapshot.lanteNixData().updateCheckinCheckin!!.checkinCheckin!!.checkinFragment.toCheckIn()
    }
}
