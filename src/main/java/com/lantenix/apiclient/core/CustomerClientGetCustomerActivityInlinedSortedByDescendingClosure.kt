/*
 * Orders customer activities newest first by passing createdOn to compareValues with the arguments
 * swapped.
 */
package com.lantenix.apiclient.core

import com.lantenix.client.model.core.CustomerActivity

class CustomerClientGetCustomerActivityInlinedSortedByDescendingClosure : Comparator<CustomerActivity> {
    override fun compare(
        a: CustomerActivity,
        b: CustomerActivity
    ): Int {
        return compareValues(b.createdOn,a.createdOn)
    }
}
