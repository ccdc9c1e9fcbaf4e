@file:JvmName("StatesClientKt")

package com.lantenix.apiclient.core

import com.lantenix.client.model.core.State
import com.lantenix.service.graphql.fragment.StateFragment

/**
 * Arguments are positional, so they must follow State's constructor order: id, code, name,
 * countryCode.
 */
fun StateFragment.toState() = State(
    this.id,
    this.code,
    this.name,
    this.countryCode
)
