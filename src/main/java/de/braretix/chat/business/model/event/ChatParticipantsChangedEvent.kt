/*
 * Spring application event describing one change to a chat's participants, with participant ids
 * and effective profile ids each split into added, removed and updated sets.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatParticipantsChangedEvent(
    val chatId: ChatId,
    val participantsAdded: Set<ParticipantId>,
    val participantsRemoved: Set<ParticipantId>,
    val participantsUpdated: Set<ParticipantId>,
    val effectiveProfileIdsAdded: Set<ProfileId>,
    val effectiveProfileIdsRemoved: Set<ProfileId>,
    val effectiveProfileIdsUpdated: Set<ProfileId>,
) : ApplicationEvent(chatId)
