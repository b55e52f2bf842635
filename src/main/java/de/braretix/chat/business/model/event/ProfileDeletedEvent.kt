package de.braretix.chat.business.model.event

import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ProfileDeletedEvent(
    val profileId: ProfileId,
) : ApplicationEvent(profileId)
