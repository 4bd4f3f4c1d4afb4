package io.valrinia.core

import io.valrinia.contracts.LocalState

/**
 * Where ProfileService keeps the local state; save receives the whole state each time.
 */
interface ProfileRepository {
    /**
     * ProfileService reads the whole state through this before every change it saves.
     */
    fun load(): LocalState
    fun save(state: LocalState)
}
