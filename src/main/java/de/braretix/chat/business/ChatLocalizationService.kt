/*
 * Produces display strings for names, chat titles, message texts and teasers in the caller's
 * locale. Fixed texts come from the Spring MessageSource using the context's locale, while text
 * written by users passes through unchanged.
 */
package de.braretix.chat.business

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ProfileStatus
import org.springframework.context.MessageSource
import org.springframework.stereotype.Service

@Service
class ChatLocalizationService(
    private val messageSource: MessageSource,
) {

    /**
     * Inactive profiles show a localized placeholder instead of their name; trim removes the stray
     * space when one part of the name is empty.
     */
    fun localizeName(profile: Profile, authContext: AuthorizationContext): String =
        if (profile.status == ProfileStatus.ACTIVE) {
            "${profile.firstName} ${profile.lastName}".trim()
        } else {
            getMessage("chat.user.deactivated", authContext)
        }

    fun localizeName(userGroup: UserGroup, authContext: AuthorizationContext): String = userGroup.name

    /**
     * Multi-user chats use their own title; one-on-one chats use the partner's name, or null when
     * the partner is unknown.
     */
    fun localizeTitleWithoutPrefix(chat: Chat, oneOnOnePartner: Profile?, authContext: AuthorizationContext): String? =
        when (chat) {
            is MultiUserChat -> chat.title
            is OneOnOneChat -> oneOnOnePartner?.let { localizeName(it, authContext) }
        }

    fun localizeTeaser(
        message: ChatMessage,
        chat: Chat,
        author: Profile?,
        authContext: AuthorizationContext,
        withAuthor: Boolean,
    ): String? {
        // A message with blank text and at least one attachment gets a localized attachment
        // placeholder instead of an empty teaser.
        val text = if (message is UserMessage && message.message.isBlank() && message.attachments.isNotEmpty()) {
            getMessage("chat.teaser.attachment", authContext)
        } else {
            localizeMessage(message, authContext)
        }
        // Blank text yields no teaser at all. The author prefix is added only when requested, only
        // in multi-user chats with a known author, and never for system messages.
        return when {
            text.isBlank() -> null
            withAuthor && chat is MultiUserChat && author != null && message !is SystemMessage ->
                getMessage("chat.teaser.author", authContext, localizeName(author, authContext), text)
            else -> text
        }
    }

    /**
     * Deleted messages show a localized placeholder; user and system messages keep their stored
     * text.
     */
    fun localizeMessage(message: ChatMessage, authContext: AuthorizationContext): String =
        when (message) {
            is UserMessage -> message.message
            is SystemMessage -> message.message
            is DeletedMessage -> getMessage("chat.message.deleted", authContext)
        }

    /**
     * Extra arguments fill the placeholders of the message template, such as author name and text
     * for the teaser; an unknown code makes MessageSource throw NoSuchMessageException.
     */
    private fun getMessage(code: String, authContext: AuthorizationContext, vararg args: Any): String =
        messageSource.getMessage(code, args, authContext.locale)
}
