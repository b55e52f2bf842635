/*
 * Bundles the updated and deleted items of one sync response, with one list for each kind of
 * entity.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId

data class Changes(
    val updatedChats: List<Chat>,
    val updatedMessages: List<ChatMessage>,
    val updatedCitedMessages: List<ChatMessage>,
    val updatedReactions: List<ChatMessageReaction>,
    val deletedReactions: List<ChatMessageReaction>,
    val updatedProfiles: List<Profile>,
    val updatedUserGroups: List<UserGroup>,
    val updatedChatSettings: List<ChatSettings>,
    val deletedChatIds: List<ChatId>,
)
