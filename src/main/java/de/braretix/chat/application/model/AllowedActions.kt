/*
 * Pairs write and manage flags for a chat; the one-on-one default allows writing only.
 */
package de.braretix.chat.application.model

data class AllowedActions(
    val mayWrite: Boolean,
    val mayManage: Boolean,
) {
    companion object {
        val DEFAULT_ONE_ON_ONE_ALLOWED_ACTIONS = AllowedActions(mayWrite = true, mayManage = false)
    }
}
