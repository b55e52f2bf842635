/*
 * Spring application event for a profile status change; the old status may be null.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import org.springframework.context.ApplicationEvent

class ProfileUpdatedEvent(
    val profileId: ProfileId,
    val oldStatus: ProfileStatus?,
    val newStatus: ProfileStatus,
) : ApplicationEvent(profileId) {

    /**
     * True only when exactly one side is ACTIVE, e.g. null to ACTIVE or ACTIVE to another status;
     * ACTIVE to ACTIVE gives false.
     */
    fun isActivationUpdate(): Boolean =
        (oldStatus == ProfileStatus.ACTIVE) != (newStatus == ProfileStatus.ACTIVE)
}
