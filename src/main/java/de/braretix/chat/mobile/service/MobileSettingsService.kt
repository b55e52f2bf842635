/*
 * Holds an in-memory table of client settings that is filled once at construction, with each entry
 * stamped with the clock's current instant. Clients either read every entry or only the entries
 * modified strictly after a given instant. Boolean and long values are stored as their toString
 * text through typed overloads.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.JucoVersion
import de.braretix.chat.mobile.model.MobileSetting
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.time.Clock
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * The settings are mostly just simple key-value pairs that clients can poll for updates.
 * The functionality they allow can be enabled/disabled per backend server.
 */
@Service
class MobileSettingsService(
    private val clock: Clock,
    @Value("\${just.chat.toggles.editChatMessages:true}")
    private val editChatMessagesEnabled: Boolean,
) {
    /**
     * The map is keyed by setting id, so setting an id again replaces its entry and its modify
     * date.
     */
    private val settingsMap = ConcurrentHashMap<MobileSetting.SettingId, MobileSetting>(MobileSetting.SettingId.entries.size)

    init {
        set(
            MobileSetting.SettingId.JUCO_VERSION,
            JucoVersion.VALUE
        )
        set(
            MobileSetting.SettingId.EDIT_CHAT_MESSAGE_MAX_SECONDS,
            if (editChatMessagesEnabled) 5 * 60L else Long.MIN_VALUE
        )
        setEnabled(MobileSetting.SettingId.REACT)
        setEnabled(MobileSetting.SettingId.MULTI_USER_CHAT_ICONS)
        setEnabled(MobileSetting.SettingId.MULTI_USER_CHAT_ICON_PREVIEW)
    }

    fun getSettings(): List<MobileSetting> = settingsMap.values.toList()

    /**
     * isAfter is strict, so a setting modified exactly at since is left out.
     */
    fun getSettingsUpdates(since: Instant): List<MobileSetting> = getSettings().filter { it.modifyDate.isAfter(since) }

    private fun set(id: MobileSetting.SettingId, value: String) {
        settingsMap[id] = MobileSetting(id, value, clock.instant())
    }

    private fun set(id: MobileSetting.SettingId, value: Boolean) {
        set(id, value.toString())
    }

    private fun set(id: MobileSetting.SettingId, value: Long) {
        set(id, value.toString())
    }

    private fun setEnabled(id: MobileSetting.SettingId) {
        set(id, true)
    }
}
