package com.lantenix.client.model.core

/** Who wrote a store note: a person, or the system. */
enum class StoreNoteType { MANUAL, SYSTEM }
