/*
 * Passed as onCreated; relays each new item key to steps.itemCreated.
 */
package com.bradania.desktop.library

internal class ItemCreatedCallback(private val steps: ZoteroPdfAdd.AddSteps) : (String) -> Unit {
    override fun invoke(itemKey: String) = steps.itemCreated(itemKey)
}
