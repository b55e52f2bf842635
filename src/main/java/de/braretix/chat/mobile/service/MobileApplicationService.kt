/*
 * Turns the mobile client's requests into calls on the chat, message, participant, profile,
 * read-date, settings, drive and change services, then converts the results into mobile model
 * objects. Most public methods first check the caller's rights through the AuthorizationContext
 * and only then read or change data. Chat conversion is batched: fetchChatTransformationContext
 * loads read data, chat partners, last messages, authors, permissions and allowed actions for all
 * chats at once, and ChatTransformationContext hands them out per chat. getChanges drives
 * incremental sync: it checks and validates the client's MobileSyncToken, gathers changed entities
 * into one MobileChangeList and issues the next token.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.application.ChatMessageApplicationService
import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.business.ChangesService
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatMessageService.Companion.hasThumbnail
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.business.ChatReadDateService.Companion.toUnreadMessageCounts
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ChatSettingsService
import de.braretix.chat.business.DriveService
import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.PeopleService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.SearchService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.business.model.ChangeQuery.Companion.includeUncertain
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isVideo
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.ChatReadDateAndCount
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.Profile.Companion.statusDependentImageUrl
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.exception.ChatAlreadyExistsException
import de.braretix.chat.exception.ChatMessageAlreadyExistsException
import de.braretix.chat.exception.DeprecatedChangesException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.mobile.model.MobileAppPermissions
import de.braretix.chat.mobile.model.MobileAppPermissions.Companion.toMobileSettings
import de.braretix.chat.mobile.model.MobileAttachmentFilter
import de.braretix.chat.mobile.model.MobileChange
import de.braretix.chat.mobile.model.MobileChange.Companion.toDeleteChange
import de.braretix.chat.mobile.model.MobileChange.Companion.toUpdateChange
import de.braretix.chat.mobile.model.MobileChangeList
import de.braretix.chat.mobile.model.MobileChat
import de.braretix.chat.mobile.model.MobileChat.Companion.toInvisibleChat
import de.braretix.chat.mobile.model.MobileChatList
import de.braretix.chat.mobile.model.MobileChatMessage
import de.braretix.chat.mobile.model.MobileChatMessageList
import de.braretix.chat.mobile.model.MobileChatSettings
import de.braretix.chat.mobile.model.MobileChatType
import de.braretix.chat.mobile.model.MobileClientVersion
import de.braretix.chat.mobile.model.MobileIconPreviewSize
import de.braretix.chat.mobile.model.MobileIconSize
import de.braretix.chat.mobile.model.MobileIconThumbnailSize
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.mobile.model.MobileMessageReaction
import de.braretix.chat.mobile.model.MobileMessageTextUpdate
import de.braretix.chat.mobile.model.MobileMessageTypeUpdate
import de.braretix.chat.mobile.model.MobileMessageUpdate
import de.braretix.chat.mobile.model.MobileNewChat
import de.braretix.chat.mobile.model.MobileNewChatMessage
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.mobile.model.MobileRole
import de.braretix.chat.mobile.model.MobileSearchItemType
import de.braretix.chat.mobile.model.MobileSearchResultList
import de.braretix.chat.mobile.model.MobileSetting
import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.mobile.model.MobileSyncToken.Companion.toChangeQuery
import de.braretix.chat.mobile.model.MobileThumbnailSize
import de.braretix.chat.mobile.model.MobileUser
import de.braretix.chat.mobile.model.MobileUserGroup
import de.braretix.chat.mobile.model.MobileUserGroupSearchResult
import de.braretix.chat.mobile.model.MobileUserList
import de.braretix.chat.mobile.model.MobileUserMention
import de.braretix.chat.mobile.model.MobileUserSearchResult
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.Diff
import de.braretix.chat.model.LimitOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchResult
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.concat
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.getNotNullValues

import java.net.URI
import java.time.Clock
import java.time.Duration
import java.time.Instant

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

/**
 * Spring service that receives the storage server base URL, the edit-messages toggle (default
 * true), a Clock and the services it delegates to through its constructor; the Clock supplies
 * every "now" used for new chats, messages, mentions and sync tokens.
 */
@Service
class MobileApplicationService(
  @Value("\${just.storageserver.api.url}")
  private val storageserverApiUrl: String,
  private val chatService: ChatService,
  private val chatMessageService: ChatMessageService,
  private val chatParticipantService: ChatParticipantService,
  private val profileService: ProfileService,
  private val userGroupService: UserGroupService,
  private val searchService: SearchService,
  private val chatLocalizationService: ChatLocalizationService,
  private val chatReadDateService: ChatReadDateService,
  private val peopleService: PeopleService,
  private val driveService: DriveService,
  private val chatSettingsService: ChatSettingsService,
  private val mobileSettingsService: MobileSettingsService,
  private val mobilePushTokenService: MobilePushTokenService,
  private val changesService: ChangesService,
  private val authorizationService: AuthorizationService,
  private val clock: Clock,
  @Value("\${just.chat.toggles.editChatMessages:true}")
  private val editChatMessagesEnabled: Boolean,
) {
  /**
   * Loads one page of the caller's recent chats in the caller's tenant, converts them in one
   * batch, then adds every user and user group that takes part in any of them so the client can
   * resolve participant IDs without further calls.
   */
  fun getRecentChats(offset: Int, limit: Int, authContext: AuthorizationContext): MobileChatList {
    return chatService.getRecentChats(authContext.profileId, authContext.tenantId, LimitOffset(offset, limit))
        .toMobileChats(authContext)
        .toMobileChatList(authContext)
  }

  /**
   * Returns the chat for the given ID and throws
   * [NotAllowedException] if the user may not read it.
   */
  fun getChat(chatId: ChatId, authContext: AuthorizationContext): MobileChat {
    authContext.checkReadChat(chatId)
    return chatService.getById(chatId).toMobileChat(authContext)
  }

  /**
   * Checks the create right that matches the requested chat type before building anything.
   */
  fun createChat(chat: MobileNewChat, icon: MultipartFile? = null, authContext: AuthorizationContext): MobileChat {
    when (chat.type) {
      MobileChatType.ONE_ON_ONE -> authContext.checkCreateOneOnOneChat()
      MobileChatType.MULTI_USER_CHAT -> authContext.checkCreateGroupChat()
    }
    // The chat and its participants are built first; an icon is used only for multi-user chats, so
    // an icon sent with a one-on-one chat is ignored.
    val newChat = MobileNewChat.toChat(chat, authContext.tenantId, clock)
    val participants = participantPermissions(chat.userParticipants, chat.userGroupParticipants)
    // Creation can be repeated: if the service reports that the chat already exists, the existing
    // chat is returned through getChat, which still checks that the caller may read it.
    return try {
      if (newChat is MultiUserChat && icon != null) {
        chatService.createChatWithIcon(newChat, participants, authContext.profileId, icon).toMobileChat(authContext)
      } else {
        chatService.createChat(newChat, participants, authContext.profileId).toMobileChat(authContext)
      }
    } catch (e: ChatAlreadyExistsException) {
      // The chat already exists, so the existing one is returned.
      getChat(e.chatId, authContext)
    }
  }

  /**
   * Runs as one transaction, so a failing permission check in a later step also rolls back the
   * earlier updates.
   */
  @Transactional
  fun updateChat(chat: MobileChat, authContext: AuthorizationContext): MobileChat {
    // Steps run in order title, participants, unread flag; each one checks its own right only when
    // it would actually change something.
    updateChatTitle(chat, authContext)
    updateChatParticipants(chat, authContext)
    updateMarkedAsUnread(chat, authContext)
    // First, perform all updates.
    // Then check if the user can still read the chat.
    return if (authContext.mayReadChats(setOf(chat.id))[chat.id] == true) {
      getChat(chat.id, authContext)
    } else {
      chat.toInvisibleChat()
    }
  }

  /**
   * Only multi-user chats have an editable title; for a one-on-one chat, or an unchanged title,
   * nothing is checked or written.
   */
  private fun updateChatTitle(chat: MobileChat, authContext: AuthorizationContext) {
    val currentChat = chatService.getById(chat.id)
    val titleChanged = currentChat is MultiUserChat && chat.title != currentChat.title
    if (titleChanged) {
      authContext.checkManageChat(chat.id)
      chatService.updateUserGroupChatTitle(chat.id, chat.title, authContext.profileId)
    }
  }

  /**
   * Compares the requested participant map with the stored one; the manage check and the write
   * happen only when the diff reports changes, so resending an unchanged list needs no rights
   * beyond what later steps ask.
   */
  private fun updateChatParticipants(chat: MobileChat, authContext: AuthorizationContext) {
    val participants = participantPermissions(chat.userParticipants, chat.userGroupParticipants)
    val participantChanges = chatParticipantService.getParticipantChanges(chat.id, participants)
    if (participantChanges.hasChanges) {
      checkEditParticipants(chat.id, participantChanges, authContext)
      chatParticipantService.setParticipants(chat.id, participants, authContext.profileId)
    }
  }

  /**
   * Leaving a chat needs only read rights, while any other change needs manage or temporary manage
   * rights. Example: a diff with nothing added and only the caller removed is a leave; adding
   * anyone or removing someone else is not.
   */
  private fun checkEditParticipants(
    chatId: ChatId,
    participantChanges: Diff<ChatParticipant>,
    authContext: AuthorizationContext,
  ) {
    if (participantChanges.isOnlyLeavingChat(authContext.profileId)) {
      authContext.checkReadChat(chatId)
    } else {
      authContext.checkManageOrTempManageChat(chatId)
    }
  }

  /**
   * Only handles setting the flag; a false flag returns at once, so this path never clears an
   * unread mark.
   */
  private fun updateMarkedAsUnread(chat: MobileChat, authContext: AuthorizationContext) {
    if (!chat.markedAsUnread) {
      return
    }

    // A chat with no read data counts as not marked, and marking then proceeds after a read check.
    val chatReadData = chatReadDateService.getReadData(authContext.profileId, setOf(chat.id))
    // If the chat is already marked as unread, there is nothing to do.
    val isChatCurrentlyMarkedAsUnread = chatReadData[chat.id]?.markedAsUnread ?: false
    if (isChatCurrentlyMarkedAsUnread) {
      return
    }
    authContext.checkReadChat(chat.id)
    chatReadDateService.markAsUnread(chat.id, authContext.profileId)
  }

  fun updateChatIcon(chatId: ChatId, icon: MultipartFile, authContext: AuthorizationContext): MobileChat {
    authContext.checkManageChat(chatId)
    return chatService.updateChatIcon(chatId, icon, authContext.profileId).toMobileChat(authContext)
  }

  fun deleteChatIcon(chatId: ChatId, authContext: AuthorizationContext): MobileChat {
    authContext.checkManageChat(chatId)
    return chatService.deleteChatIcon(chatId, authContext.profileId).toMobileChat(authContext)
  }

  fun deleteChat(chatId: ChatId, authContext: AuthorizationContext) {
    authContext.checkManageChat(chatId)
    chatService.delete(chatId, authContext.profileId)
  }

  /**
   * Stores the client's read date after a read check and returns the chat with its updated read
   * data.
   */
  fun readChat(chatId: ChatId, readDate: Instant, authContext: AuthorizationContext): MobileChat {
    authContext.checkReadChat(chatId)
    chatReadDateService.markAsRead(chatId, authContext.profileId, readDate = readDate)
    return getChat(chatId, authContext)
  }

  /**
   * When no settings are stored for the chat, default settings for this chat and caller are
   * returned instead of an error.
   */
  fun getChatSettings(chatId: ChatId, authContext: AuthorizationContext): MobileChatSettings {
    authContext.checkReadChat(chatId)
    val settings = chatSettingsService.getSettings(authContext.profileId, setOf(chatId))[chatId]
        ?: ChatSettings(chatId, authContext.profileId)
    return MobileChatSettings.toMobileChatSettings(settings)
  }

  fun updateChatSettings(
    chatId: ChatId,
    chatSettings: MobileChatSettings,
    authContext: AuthorizationContext,
  ): MobileChatSettings {
    // The path ID and body ID are compared before the permission check; only the muted flag of the
    // body is applied.
    validateUpdateChatSettings(chatId, chatSettings)
    authContext.checkReadChat(chatId)
    return MobileChatSettings.toMobileChatSettings(
        chatSettingsService.muteChat(chatId, authContext.profileId, chatSettings.muted),
    )
  }

  /**
   * Returns users matching the given filter string.
   */
  fun getUsers(filter: String, offset: Int, limit: Int, authContext: AuthorizationContext): MobileUserList {
    // Search results are turned into users with the chattable flag always set to true.
    val users =
        searchService
            .suggestUser(
                filter,
                authContext.profileId,
                authContext.tenantId,
                LimitOffset(offset, limit),
            )
            .toMobileUsers(authContext)
    return MobileUserList(users)
  }

  /**
   * Throws [NotFoundException] if the current user may not read the
   * profile.
   */
  fun getUser(userId: ProfileId, authContext: AuthorizationContext): MobileUser {
    // A missing read right is reported as not found, so callers cannot tell a hidden profile from
    // a missing one.
    notFoundOnNotAllowed {
      authContext.checkReadProfile(userId)
    }
    val profile = profileService.getById(userId)
    return MobileUser.toMobileUser(profile, chatLocalizationService.localizeName(profile, authContext), true)
  }

  fun getMessage(messageId: ChatMessageId, authContext: AuthorizationContext): MobileChatMessage {
    // The message is loaded first because its chat ID is needed for the read check.
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    return message.toMobileChatMessage(authContext)
  }

  fun getMessages(
    chatId: ChatId,
    offsetMessageId: ChatMessageId? = null,
    limit: Int = 20,
    filter: MobileAttachmentFilter? = null,
    authContext: AuthorizationContext,
  ): MobileChatMessageList {
    // getChat runs first and checks read rights, so no messages are loaded for a chat the caller
    // may not read.
    val chat = getChat(chatId, authContext)
    val messages = getOlderMessages(chatId, limit, offsetMessageId, filter, authContext)
    val citedMessages = getCitedMessages(messages, authContext)
    val reactions: List<MobileMessageReaction> = getReactions(messages)
    // Authors are collected from both the page and its cited messages, so every authorId the
    // client sees can be resolved.
    val authors = getMessageAuthors(messages + citedMessages, authContext)
    return MobileChatMessageList(messages, citedMessages, reactions, chat, authors)
  }

  /**
   * Loads reactions for all messages of the page in one call and flattens the per-message lists
   * into one list.
   */
  private fun getReactions(messages: List<MobileChatMessage>): List<MobileMessageReaction> {
    val ids = messages.mapTo(mutableSetOf(), MobileChatMessage::id)
    return chatMessageService.getReactions(ids).flattenValues().map(MobileMessageReaction::toMobileMessageReaction)
  }

  /**
   * Author IDs go into a set, so an author of many messages is loaded and localized once.
   */
  private fun getMessageAuthors(messages: List<MobileChatMessage>, authContext: AuthorizationContext): Set<MobileUser> {
    val authorIds = messages.mapTo(mutableSetOf(), MobileChatMessage::authorId)
    return profileService.findByIds(authorIds).values
        .mapTo(mutableSetOf()) { authorProfile ->
          MobileUser.toMobileUser(
              authorProfile,
              chatLocalizationService.localizeName(authorProfile, authContext),
              true,
          )
        }
  }

  private fun getOlderMessages(
    chatId: ChatId,
    limit: Int,
    offsetMessageId: ChatMessageId?,
    filter: MobileAttachmentFilter?,
    authContext: AuthorizationContext,
  ): List<MobileChatMessage> {
    // The offset message is resolved to its creation time; paging goes older from that timestamp.
    // Without an offset the newest messages are loaded, also in OLDER direction.
    val offsetTimestamp = offsetMessageId?.let(chatMessageService::getById)?.createdAt
    // A null filter means no attachment filtering.
    val attachmentFilter = filter?.let(MobileAttachmentFilter::toAttachmentFilter)
    val messages =
        if (offsetTimestamp != null) {
          chatMessageService.getMessagesStartingAtTimestamp(
              chatId,
              limit,
              LoadDirection.OLDER,
              offsetTimestamp,
              attachmentFilter,
              false,
          )
        } else {
          chatMessageService.getMessages(
              chatId = chatId,
              limit = limit,
              loadDirection = LoadDirection.OLDER,
              attachmentFilter = attachmentFilter,
          )
        }
    return messages.content.map { it.toMobileChatMessage(authContext) }
  }

  /**
   * Returns cited messages that are not already in the page. Example: page {A, B, C}, B cites A
   * and C cites X; the cited set {A, X} minus the page IDs leaves {X}, so only X is loaded.
   */
  private fun getCitedMessages(
    messages: List<MobileChatMessage>,
    authContext: AuthorizationContext,
  ): List<MobileChatMessage> {
    val messageIds = messages.mapTo(mutableSetOf(), MobileChatMessage::id)
    val citedMessageIds =
        messages.mapNotNullTo(mutableSetOf(), MobileChatMessage::citedMessageId) - messageIds
    return chatMessageService.findByIds(citedMessageIds).values
        .map { it.toMobileChatMessage(authContext) }
  }

  /**
   * Runs in one transaction; the read check on the message's chat comes before either kind of
   * update.
   */
  @Transactional
  fun updateMessage(
    messageId: ChatMessageId,
    messageUpdate: MobileMessageUpdate,
    authContext: AuthorizationContext,
  ): MobileChatMessage {
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    // A type update can only delete the message; a text update edits text and mentions and is
    // refused while editing is switched off.
    val updatedMessage = when (messageUpdate) {
      is MobileMessageTypeUpdate -> {
        validateUpdateMessageForDeletion(messageId, messageUpdate)
        chatMessageService.delete(messageId, authContext.profileId)
      }
      is MobileMessageTextUpdate -> {
        validateUpdateMessageText(messageId, messageUpdate)
        // Each mention is converted with the service clock, so mentions get the server's time.
        val userMentions = messageUpdate.userMentions.map { MobileUserMention.toPersonMention(it, clock) }
        chatMessageService.edit(message, messageUpdate.text, userMentions, authContext.profileId)
      }
    }
    return updatedMessage.toMobileChatMessage(authContext)
  }

  fun createTextMessage(
    chatId: ChatId,
    message: MobileNewChatMessage,
    markChatAsRead: Boolean,
    authContext: AuthorizationContext,
  ): MobileChatMessage {
    // Write rights are checked before the message is built or the read state is queried.
    authContext.checkWriteChat(chatId)
    val chatMessage = createOrGetMessage(
        chatId,
        message,
        markChatAsRead = markChatAsRead,
        authContext = authContext,
    )
    return chatMessage.toMobileChatMessage(authContext)
  }

  fun createAttachmentMessage(
    chatId: ChatId,
    message: MobileNewChatMessage,
    attachment: MultipartFile,
    markChatAsRead: Boolean,
    authContext: AuthorizationContext,
  ): MobileChatMessage {
    // Same flow as createTextMessage, with the uploaded file passed on as the single attachment.
    authContext.checkWriteChat(chatId)
    val chatMessage = createOrGetMessage(chatId, message, attachment, markChatAsRead, authContext)
    return chatMessage.toMobileChatMessage(authContext)
  }

  private fun createOrGetMessage(
    chatId: ChatId,
    message: MobileNewChatMessage,
    file: MultipartFile? = null,
    markChatAsRead: Boolean,
    authContext: AuthorizationContext,
  ): ChatMessage {
    // The read state is taken before the new message exists; a chat that had zero unread messages
    // is kept read even if the client did not ask for it.
    val shouldMarkAsRead = markChatAsRead || isChatRead(chatId, authContext.profileId)
    val userMessage = MobileNewChatMessage.toUserMessage(message, chatId, authContext.profileId, clock)
    return try {
      // A missing file becomes an empty attachment list; a duplicate message reported by the
      // service is answered with the stored message, so resending is repeatable.
      chatMessageService.create(userMessage, listOfNotNull(file), shouldMarkAsRead)
    } catch (e: ChatMessageAlreadyExistsException) {
      // The message already exists, so the existing one is returned.
      chatMessageService.getById(e.messageId)
    }
  }

  /**
   * A chat without read data, or with a null count, counts as read because the count falls back to
   * 0.
   */
  private fun isChatRead(chatId: ChatId, profileId: ProfileId): Boolean {
    return (chatReadDateService.getReadData(profileId, setOf(chatId))[chatId]?.unreadCount ?: 0L) == 0L
  }

  fun getReactions(messageId: ChatMessageId, authContext: AuthorizationContext): List<MobileMessageReaction> {
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    // A message without reactions yields an empty list rather than an error.
    return (chatMessageService.getReactions(setOf(messageId))[messageId] ?: listOf())
        .map(MobileMessageReaction::toMobileMessageReaction)
  }

  fun react(
    messageId: ChatMessageId,
    reaction: MobileMessageReaction,
    authContext: AuthorizationContext,
  ): MobileMessageReaction {
    // The message is loaded only to find its chat, which is both checked for read rights and
    // passed to the reaction call.
    val chatId = chatMessageService.getById(messageId).chatId
    authContext.checkReadChat(chatId)
    // Besides the read check, the body must name the same message, the caller as author, and an
    // allowed reaction.
    validateUpdateReaction(messageId, reaction, authContext)
    return MobileMessageReaction.toMobileMessageReaction(
        chatMessageService.react(
            messageId,
            chatId,
            authContext.profileId,
            reaction.reaction,
        ),
    )
  }

  fun deleteReaction(messageId: ChatMessageId, authContext: AuthorizationContext) {
    val chatId = chatMessageService.getById(messageId).chatId
    authContext.checkReadChat(chatId)
    chatMessageService.deleteReaction(messageId, chatId, authContext.profileId)
  }

  fun searchParticipants(
    query: String,
    offset: Int = 0,
    limit: Int = 20,
    types: List<MobileSearchItemType>? = null,
    authContext: AuthorizationContext,
  ): MobileSearchResultList {
    // Search returns mixed participant IDs in ranking order; users and groups are then loaded in
    // two batches and put back in that order.
    val participantIds = peopleService.searchParticipants(
        authContext.tenantId,
        query,
        LimitOffset(offset, limit),
        types.orEmpty().map(MobileSearchItemType::toPeopleItemType),
    )
    val (userIds, userGroupIds) = participantIds.toGroupedIds()
    val usersById = findUsersById(userIds, authContext).mapValues { MobileUserSearchResult(it.value) }
    val userGroupsById =
        findUserGroupsById(userGroupIds, authContext).mapValues { MobileUserGroupSearchResult(it.value) }
    // getValue requires every returned ID to be present in the loaded maps; an ID missing from
    // them throws instead of being skipped.
    val searchResults = participantIds.map {
      when (it) {
        is ProfileId -> usersById.getValue(it)
        is UserGroupId -> userGroupsById.getValue(it)
      }
    }
    return MobileSearchResultList(searchResults)
  }

  fun downloadAttachmentUrl(messageId: ChatMessageId, authContext: AuthorizationContext): String {
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    // Only the first attachment of the message is used; a message without one is reported as not
    // found.
    return driveService.downloadFileUrl(message.firstAttachmentOrError().documentId)
  }

  fun downloadAttachmentThumbnailUri(
    messageId: ChatMessageId,
    size: MobileThumbnailSize,
    authContext: AuthorizationContext,
  ): URI {
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    val attachment = message.firstAttachmentOrError()
    // Only attachments with a thumbnail have one to download; otherwise not found is thrown.
    if (!attachment.hasThumbnail) {
      throw NotFoundException("No thumbnail for attachment ${attachment.id}")
    }
    return driveService.downloadFileThumbnailUri(attachment.documentId, size.imageSize)
  }

  fun downloadAttachmentPreviewUrl(messageId: ChatMessageId, authContext: AuthorizationContext): String {
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    return driveService.downloadFilePreviewUrl(message.firstAttachmentOrError().documentId)
  }

  fun getAttachmentVideoStreamUrl(messageId: ChatMessageId, authContext: AuthorizationContext): String {
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    val attachment = message.firstAttachmentOrError()
    // Only video attachments have a stream URL; any other attachment is reported as not found.
    if (!attachment.isVideo) {
      throw NotFoundException("No video stream URL for attachment ${attachment.id}")
    }
    return driveService.getVideoStreamUrl(attachment.documentId)
  }

  fun getUnauthorizedAttachmentVideoUrl(messageId: ChatMessageId, authContext: AuthorizationContext): String {
    val message = chatMessageService.getById(messageId)
    authContext.checkReadChat(message.chatId)
    val attachment = message.firstAttachmentOrError()
    // Same video-only rule as getAttachmentVideoStreamUrl, but the drive service's unauthorized
    // video URL is returned.
    if (!attachment.isVideo) {
      throw NotFoundException("No video url for attachment ${attachment.id}")
    }
    return driveService.getUnauthorizedVideoUrl(attachment.documentId)
  }

  fun downloadChatIconUri(chatId: ChatId, size: MobileIconSize, authContext: AuthorizationContext): URI {
    // The chat type decides the icon source: multi-user chats use their stored icon file,
    // one-on-one chats the chat partner's profile image.
    authContext.checkReadChat(chatId)
    val chat = chatService.getById(chatId)
    return when (chat) {
      is MultiUserChat -> chat.downloadMultiUserChatIconUri(size)
      is OneOnOneChat -> chat.downloadOneOnOneChatIconUri(size, authContext)
    }
  }

  private fun MultiUserChat.downloadMultiUserChatIconUri(size: MobileIconSize): URI {
    // A multi-user chat without an icon yields not found; preview size yields the preview URL,
    // thumbnail sizes a thumbnail URI in the requested image size.
    val iconId = iconId ?: throw NotFoundException("Chat $id has no icon")
    return when (size) {
      is MobileIconPreviewSize -> URI(driveService.downloadFilePreviewUrl(iconId))
      is MobileIconThumbnailSize -> driveService.downloadFileThumbnailUri(iconId, size.imageSize)
    }
  }

  private fun OneOnOneChat.downloadOneOnOneChatIconUri(size: MobileIconSize, authContext: AuthorizationContext): URI {
    // When no partner is found, or the partner has no image URL, the built-in default user image
    // path is used.
    val chatPartner = chatParticipantService.getDirectChatPartnersForProfile(setOf(id), authContext.profileId)[id]
    val imageUrl = chatPartner?.statusDependentImageUrl ?: "/storageserver/images/original/user/default.png?v=10"
    val imageId = MobileImageId.toMobileImageId(imageUrl).id
    // Maps the icon size to a profile image folder: preview and LARGE give "original", SMALL gives
    // "small". The URI is then built from the storage server base URL, that folder and the image
    // ID.
    val profileImageSize = when (size) {
      is MobileIconPreviewSize -> "original"
      is MobileIconThumbnailSize ->
        when (size) {
          MobileIconThumbnailSize.SMALL -> "small"
          MobileIconThumbnailSize.LARGE -> "original"
        }
    }
    return URI("$storageserverApiUrl/images/$profileImageSize/user/$imageId")
  }

  fun getSettings(): List<MobileSetting> {
    return mobileSettingsService.getSettings()
  }

  /**
   * Muted chats are left out of the per-user unread counts.
   */
  fun getIosUnreadMessageCounts(profileIds: Set<ProfileId>): Map<ProfileId, Long> {
    return chatReadDateService.getUnreadCountsForUsers(profileIds).toUnreadMessageCounts(
        excludeMuted = true,
    )
  }

  fun registerPushToken(
    pushToken: String,
    mobilePlatform: MobilePlatform,
    publicKey: String?,
    iosSilenceAlerts: Boolean = false,
    authContext: AuthorizationContext,
  ): MobilePushToken {
    // The caller's profile, tenant and locale are stored with the token, so pushes can be
    // addressed and localized per user.
    return mobilePushTokenService.registerPushToken(
        pushToken,
        mobilePlatform,
        publicKey,
        authContext.profileId,
        authContext.tenantId,
        authContext.locale,
        iosSilenceAlerts,
    )
  }

  fun unregisterPushToken(pushToken: String, mobilePlatform: MobilePlatform, authContext: AuthorizationContext) {
    mobilePushTokenService.unregisterPushToken(pushToken, mobilePlatform, authContext.profileId)
  }

  /**
   * A missing token means a full sync; a token is refused if it is of an old version, older than
   * the maximum age or issued for another tenant.
   */
  fun getChanges(
    syncToken: MobileSyncToken?,
    clientVersion: MobileClientVersion,
    authContext: AuthorizationContext,
  ): MobileChangeList {
    // One instant is used for the age check, the query and the next token, so nothing falls
    // between two different "now" values.
    val now = clock.instant()
    checkForDeprecatedSyncToken(syncToken, now)

    validateTenant(syncToken, authContext)
    val query = syncToken.toChangeQuery(now)
    val changes = changesService.getChanges(query, authContext.profileId, authContext.tenantId)
    // Plain settings and app permissions travel as settings changes; app permissions are added
    // only when the query includes uncertain changes.
    val updatedSettings = getUpdatedSettings(query)
    val updatedAppPermissions = getUpdatedAppPermissionsAsSettings(query, authContext)
    // The change groups are joined in this fixed order, with deletions of chats and reactions
    // last.
    val changeList = concat(
        changes.updatedChats.toChatUpdates(authContext),
        changes.updatedMessages.toMessageUpdates(authContext),
        changes.updatedCitedMessages.toCitedMessageUpdates(authContext),
        changes.updatedReactions.toReactionUpdates(),
        changes.updatedProfiles.toUserUpdates(authContext),
        changes.updatedUserGroups.toUserGroupUpdates(authContext),
        changes.updatedChatSettings.toChatSettingsUpdates(),
        (updatedSettings + updatedAppPermissions).toSettingsUpdates(),
        changes.deletedChatIds.map { it.toDeleteChange() },
        changes.deletedReactions.map { it.toDeleteChange() },
    )

    // The next token records this request's time, client version and tenant. Example: an old token
    // with includedUncertainAt T1 and a query without uncertain changes keeps T1; with uncertain
    // changes, or with no token, it becomes now.
    val nextToken = MobileSyncToken(
        createdAt = now,
        // Only moves forward when this query included uncertain changes.
        includedUncertainAt = if (query.includeUncertain) now else syncToken?.includedUncertainAt ?: now,
        versionCode = clientVersion.versionCode,
        tenantId = authContext.tenantId,
    )
    return MobileChangeList(changeList, nextToken)
  }

  /**
   * Checks if the given [syncToken] is deprecated.
   *
   * @throws DeprecatedChangesException if the [syncToken] is deprecated
   */
  private fun checkForDeprecatedSyncToken(syncToken: MobileSyncToken?, now: Instant) {
    if (syncToken == null) {
      // without a token everything is synchronized
      return
    }

    // Tokens of an older version raise DeprecatedChangesException, which makes the client start
    // over with a full sync.
    if (syncToken.version < MobileSyncToken.CURRENT_VERSION) {
      // tokens of older versions are no longer supported
      throw DeprecatedChangesException()
    }
    // The comparison is strict: with a 30-day maximum age, a token exactly 30 days old passes, one
    // 30 days and a second old is refused.
    if (syncToken.createdAt < now.minus(CHAT_CHANGES_MAX_AGE)) {
      // tokens older than CHAT_CHANGES_MAX_AGE force the client to load everything again
      throw DeprecatedChangesException()
    }
  }

  /**
   * A token from another tenant is rejected with a validation error naming both tenants; without a
   * token there is nothing to compare.
   */
  private fun validateTenant(syncToken: MobileSyncToken?, authContext: AuthorizationContext) {
    ValidationException.validate(syncToken == null || syncToken.tenantId == authContext.tenantId) {
      "Sync token was issued for tenant ${syncToken?.tenantId} " +
        "but user is logged into tenant ${authContext.tenantId}"
    }
  }

  /**
   * A full query returns all settings; a changed query returns only those updated since the
   * query's start.
   */
  private fun getUpdatedSettings(query: ChangeQuery): List<MobileSetting> = when (query) {
    is ChangeQuery.All -> mobileSettingsService.getSettings()
    is ChangeQuery.Changed -> mobileSettingsService.getSettingsUpdates(query.since)
  }

  private fun getUpdatedAppPermissionsAsSettings(
    query: ChangeQuery,
    authContext: AuthorizationContext,
  ): List<MobileSetting> {
    return if (query.includeUncertain) getAppPermissions(authContext).toMobileSettings() else listOf()
  }

  /**
   * Both create rights are computed fresh for the caller's tenant and profile and stamped with a
   * separate clock reading.
   */
  private fun getAppPermissions(authContext: AuthorizationContext): MobileAppPermissions {
    val profileId = authContext.profileId
    val tenantId = authContext.tenantId
    val mayProfileCreateOneOnOneChat = authorizationService.mayProfileCreateOneOnOneChat(tenantId, profileId)
    val mayProfileCreateMultiUserChat = authorizationService.mayProfileCreateMultiUserChat(tenantId, profileId)
    return MobileAppPermissions(
        mayProfileCreateOneOnOneChat,
        mayProfileCreateMultiUserChat,
        clock.instant(),
    )
  }

  private fun localizeMessage(chatMessage: ChatMessage, authContext: AuthorizationContext): String {
    return chatLocalizationService.localizeMessage(chatMessage, authContext)
  }

  private fun localizeTitle(chat: Chat, oneOnOneChatPartner: Profile?, authContext: AuthorizationContext): String? {
    return chatLocalizationService.localizeTitleWithoutPrefix(chat, oneOnOneChatPartner, authContext)
  }

  private fun localizeName(userGroup: UserGroup, authContext: AuthorizationContext): String {
    return chatLocalizationService.localizeName(userGroup, authContext)
  }

  /**
   * Single chats go through the batch conversion so they get exactly the same data as list
   * results.
   */
  private fun Chat.toMobileChat(authContext: AuthorizationContext): MobileChat {
    return listOf(this).toMobileChats(authContext).first()
  }

  /**
   * All lookups run once in fetchChatTransformationContext; the loop below only reads from maps. A
   * chat without a last message, or whose last message was not found, gets no teaser.
   */
  private fun Iterable<Chat>.toMobileChats(authContext: AuthorizationContext): List<MobileChat> {
    val chatTransformationContext = fetchChatTransformationContext(this, authContext)
    return map { chat ->
      val lastMessage = chat.lastMessageId?.let(chatTransformationContext.lastMessages::get)
      val lastMessageAuthor = lastMessage?.author?.let(chatTransformationContext.lastMessageAuthors::get)
      val oneOnOneChatPartner = chatTransformationContext.oneOnOneChatPartners[chat.id]
      MobileChat.toMobileChat(
          chat,
          localizeTitle(
              chat,
              oneOnOneChatPartner,
              authContext,
          ),
          chatTransformationContext.userPermissions(chat.id),
          chatTransformationContext.userGroupPermissions(chat.id),
          oneOnOneChatPartner,
          chatTransformationContext.chatsReadData[chat.id],
          lastMessage?.toTeaser(chat, authContext, lastMessageAuthor),
          chatTransformationContext.allowedActions(chat),
      )
    }
  }

  /**
   * Each service is called once per batch with sets of IDs, so converting n chats costs a fixed
   * number of calls rather than n times as many.
   */
  private fun fetchChatTransformationContext(
    chats: Iterable<Chat>,
    authContext: AuthorizationContext,
  ): ChatTransformationContext {
    val chatIds = chats.mapTo(mutableSetOf(), Chat::id)
    // The split by chat type decides which lookups apply: partners only for one-on-one chats,
    // writer and manager checks and allowed actions only for multi-user chats.
    val oneOnOneChatIds = chats.filterIsInstance<OneOnOneChat>().mapTo(mutableSetOf(), OneOnOneChat::id)
    val multiUserChatIds = chats.filterIsInstance<MultiUserChat>().mapTo(mutableSetOf(), MultiUserChat::id)
    val participantPermissionsByChatId = chatParticipantService.getParticipantPermissionsByChatIds(chatIds)
    val oneOnOneChatPartnersByChatId =
        chatParticipantService.getDirectChatPartnersForProfile(oneOnOneChatIds, authContext.profileId)
    val lastMessageIds = chats.mapNotNullTo(mutableSetOf()) { it.lastMessageId }
    val lastMessageById = chatMessageService.findByIds(lastMessageIds)
    val authorIds = lastMessageById.values.mapTo(mutableSetOf(), ChatMessage::author)
    val authorByProfileId = profileService.findByIds(authorIds)
    val chatsReadData = chatReadDateService.getReadData(authContext.profileId, chatIds)
    // These calls give the multi-user chats that lack a writer or a manager; together with the
    // caller's rights they produce the allowed actions per chat.
    val chatsWithoutWriter = authorizationService.filterChatIdsWithoutPermission(multiUserChatIds, PermissionType.WRITER)
    val chatsWithoutManager =
        authorizationService.filterChatIdsWithoutPermission(multiUserChatIds, PermissionType.MANAGER)
    val multiUserChatAllowedActions =
        authContext.toMultiUserChatsAllowedActions(multiUserChatIds, chatsWithoutWriter, chatsWithoutManager)

    return ChatTransformationContext(
        chatsReadData,
        oneOnOneChatPartnersByChatId,
        lastMessageById,
        authorByProfileId,
        participantPermissionsByChatId,
        multiUserChatAllowedActions,
    )
  }

  /**
   * Participant IDs of all chats are gathered into sets, so a user in many chats is loaded once.
   */
  private fun List<MobileChat>.toMobileChatList(authContext: AuthorizationContext): MobileChatList {
    val userIds = flatMapTo(mutableSetOf()) { it.userParticipants.keys }
    val users = findUsersById(userIds, authContext).values.toSet()
    val groupIds = flatMapTo(mutableSetOf()) { it.userGroupParticipants.keys }
    val userGroups = findUserGroupsById(groupIds, authContext).values.toSet()

    return MobileChatList(this, users, userGroups)
  }

  /**
   * The chattable flag comes from the caller's read right on each profile, and a profile missing
   * from that answer counts as not chattable.
   */
  private fun findUsersById(ids: Set<ProfileId>, authContext: AuthorizationContext) = authContext.mayReadProfiles(ids).let { chattableById ->
    profileService.findByIds(ids).mapValues { (_, profile) ->
      val localizedProfileName = chatLocalizationService.localizeName(profile, authContext)
      MobileUser.toMobileUser(profile, localizedProfileName, chattableById[profile.id] ?: false)
    }
  }

  /**
   * Group membership is loaded once per call and marks groups the caller belongs to; the
   * interaction right sets chattable, false when absent.
   */
  private fun findUserGroupsById(ids: Set<UserGroupId>, authContext: AuthorizationContext) =
      authContext.mayInteractWithUserGroups(ids).let { chattableById ->
        val memberUserGroupIds = userGroupService.getUserGroupIdsByProfileId(authContext.profileId)
        userGroupService.findByIds(ids).mapValues { (_, userGroup) ->
          val localizedUserGroupName = localizeName(userGroup, authContext)
          MobileUserGroup.toMobileUserGroup(
              userGroup,
              localizedUserGroupName,
              chattableById[userGroup.id] ?: false,
              memberUserGroupIds.contains(userGroup.id),
          )
        }
      }

  /**
   * Results without a profile ID are skipped; getNotNullValues then keeps only profiles that were
   * found among the requested IDs.
   */
  private fun Iterable<SearchResult>.toMobileUsers(authContext: AuthorizationContext): List<MobileUser> {
    val profileIds = mapNotNullTo(mutableSetOf()) { it.profileId }

    return profileService.findByIds(profileIds).getNotNullValues(profileIds).map {
      MobileUser.toMobileUser(
          it,
          chatLocalizationService.localizeName(it, authContext),
          true,
      )
    }
  }

  private fun ChatMessage.toTeaser(
    chat: Chat,
    authContext: AuthorizationContext,
    author: Profile?,
  ): String? {
    // Teasers are localized with the author profile, which may be null when the author was not
    // found.
    return chatLocalizationService.localizeTeaser(this, chat, author, authContext, true)
  }

  private fun ChatMessage.toMobileChatMessage(authContext: AuthorizationContext): MobileChatMessage {
    return MobileChatMessage.toMobileChatMessage(this, localizeMessage(this, authContext))
  }

  private fun List<Chat>.toChatUpdates(authContext: AuthorizationContext): List<MobileChange> {
    return toMobileChats(authContext).map { it.toUpdateChange() }
  }

  private fun List<ChatMessage>.toMessageUpdates(authContext: AuthorizationContext): List<MobileChange> {
    return map { it.toMobileChatMessage(authContext).toUpdateChange() }
  }

  /**
   * Cited messages are sent as update changes of type CITED_MESSAGE so the client keeps them apart
   * from regular messages.
   */
  private fun List<ChatMessage>.toCitedMessageUpdates(authContext: AuthorizationContext): List<MobileChange> {
    return map { it.toMobileChatMessage(authContext).toUpdateChange(MobileChange.Type.CITED_MESSAGE) }
  }

  private fun List<ChatMessageReaction>.toReactionUpdates(): List<MobileChange> {
    return map { MobileMessageReaction.toMobileMessageReaction(it).toUpdateChange() }
  }

  /**
   * Read rights for all changed profiles are fetched in one call before the mapping.
   */
  private fun List<Profile>.toUserUpdates(authContext: AuthorizationContext): List<MobileChange> {
    val profileIds = mapTo(mutableSetOf(), Profile::id)
    val chattableById = authContext.mayReadProfiles(profileIds)
    return map {
      val localizedProfileName = chatLocalizationService.localizeName(it, authContext)
      val mobileUser = MobileUser.toMobileUser(it, localizedProfileName, chattableById[it.id] ?: false)
      mobileUser.toUpdateChange()
    }
  }

  /**
   * Like toUserGroupUpdates' list counterpart findUserGroupsById, rights and group membership are
   * fetched once for the whole list.
   */
  private fun List<UserGroup>.toUserGroupUpdates(authContext: AuthorizationContext): List<MobileChange> {
    val userGroupIds = mapTo(mutableSetOf(), UserGroup::id)
    val chattableById = authContext.mayInteractWithUserGroups(userGroupIds)
    val memberUserGroupIds = userGroupService.getUserGroupIdsByProfileId(authContext.profileId)
    return map {
      val localizedUserGroupName = localizeName(it, authContext)
      val mobileUserGroup = MobileUserGroup.toMobileUserGroup(
          it,
          localizedUserGroupName,
          chattableById[it.id] ?: false,
          memberUserGroupIds.contains(it.id),
      )
      mobileUserGroup.toUpdateChange()
    }
  }

  private fun List<ChatSettings>.toChatSettingsUpdates(): List<MobileChange> {
    return map { MobileChatSettings.toMobileChatSettings(it).toUpdateChange() }
  }

  private fun List<MobileSetting>.toSettingsUpdates(): List<MobileChange> = map { it.toUpdateChange() }

  /**
   * Editing is refused while the toggle is off, and the body ID must match the path ID.
   */
  private fun validateUpdateMessageText(messageId: ChatMessageId, messageTextUpdate: MobileMessageTextUpdate) {
    ValidationException.validate(editChatMessagesEnabled) { "Chat message edit feature is not enabled" }
    ValidationException.validate(messageId == messageTextUpdate.id) { "Message IDs are not consistent." }
  }

  /**
   * Holds the batched lookup results for one conversion run; the maps are keyed by chat, message
   * or profile ID, and the permission and allowed-action maps stay private behind accessors.
   */
  private data class ChatTransformationContext(
    val chatsReadData: Map<ChatId, ChatReadDateAndCount>,
    val oneOnOneChatPartners: Map<ChatId, Profile>,
    val lastMessages: Map<ChatMessageId, ChatMessage>,
    val lastMessageAuthors: Map<ProfileId, Profile>,
    private val participantPermissions: Map<ChatId, Map<ParticipantId, PermissionType>>,
    private val multiUserChatAllowedActions: Map<ChatId, AllowedActions>,
  ) {
    /**
     * Keeps only user entries of a chat's participants. Example: {P1: MANAGER, G1: WRITER} gives
     * {P1: MANAGER}, and userGroupPermissions gives {G1: WRITER}; an unknown chat gives an empty
     * map.
     */
    fun userPermissions(chatId: ChatId): Map<ProfileId, PermissionType> {
      return participantPermissions.getOrDefault(chatId, emptyMap()).filterKeys { it is ProfileId }
        .mapKeys { (key, _) -> key as ProfileId }
    }

    fun userGroupPermissions(chatId: ChatId): Map<UserGroupId, PermissionType> {
      return participantPermissions.getOrDefault(chatId, emptyMap()).filterKeys { it is UserGroupId }
        .mapKeys { (key, _) -> key as UserGroupId }
    }

    /**
     * Multi-user chats must have an entry from the batch, since getValue throws otherwise;
     * one-on-one chats always get the fixed default actions.
     */
    fun allowedActions(chat: Chat): AllowedActions {
      return if (chat is MultiUserChat) {
        multiUserChatAllowedActions.getValue(chat.id)
      } else {
        AllowedActions.DEFAULT_ONE_ON_ONE_ALLOWED_ACTIONS
      }
    }
  }

  companion object {
    /**
     * Maximum age of a sync token before the client must sync everything again.
     */
    val CHAT_CHANGES_MAX_AGE = Duration.ofDays(30)

    /**
     * Only deletion is accepted as a type change, and the body must name the same message as the
     * path.
     */
    private fun validateUpdateMessageForDeletion(
      messageId: ChatMessageId,
      messageTypeUpdate: MobileMessageTypeUpdate,
    ) {
      ValidationException.validate(messageId == messageTypeUpdate.id) { "Message IDs are not consistent." }
      ValidationException.validate(messageTypeUpdate.type == MobileChatMessage.Type.DELETED_MESSAGE) {
        "Only updating message type to DELETED_MESSAGE is supported."
      }
    }

    private fun validateUpdateReaction(
      messageId: ChatMessageId,
      reaction: MobileMessageReaction,
      authContext: AuthorizationContext,
    ) {
      ValidationException.validate(messageId == reaction.messageId) { "Message IDs are not consistent." }
      ValidationException.validate(authContext.profileId == reaction.authorId) {
        "Tried to react to a message on behalf of someone else."
      }
      // Reactions are limited to the set defined by ChatMessageApplicationService.
      ValidationException.validate(reaction.reaction in ChatMessageApplicationService.ALLOWED_REACTIONS) {
        "Cannot react to messages with the given emoji"
      }
    }

    private fun validateUpdateChatSettings(chatId: ChatId, chatSettings: MobileChatSettings) {
      ValidationException.validate(chatId == chatSettings.chatId) {
        "Tried to update chat settings of another chat."
      }
    }

    /**
     * Splits mixed participant IDs into user and group sets in one pass; duplicates collapse
     * because sets are used.
     */
    private fun List<ParticipantId>.toGroupedIds(): Pair<Set<ProfileId>, Set<UserGroupId>> {
      val userIds = mutableSetOf<ProfileId>()
      val userGroupIds = mutableSetOf<UserGroupId>()
      forEach {
        when (it) {
          is ProfileId -> userIds.add(it)
          is UserGroupId -> userGroupIds.add(it)
        }
      }
      return userIds to userGroupIds
    }

    /**
     * Inline, so the block runs in the caller's frame; any NotAllowedException it throws leaves as
     * NotFoundException with the same message.
     */
    private inline fun notFoundOnNotAllowed(block: () -> Unit) {
      try {
        block()
      } catch (e: NotAllowedException) {
        throw NotFoundException(e.message ?: "")
      }
    }

    /**
     * Non-user messages and user messages without attachments both yield not found.
     */
    private fun ChatMessage.firstAttachmentOrError(): ChatMessageAttachment {
      return (this as? UserMessage)?.attachments?.firstOrNull()
          ?: throw NotFoundException("No attachment found for message $this")
    }

    /**
     * Converts each mobile role into a permission type and merges users and groups into one map
     * keyed by participant ID.
     */
    private fun participantPermissions(
      userParticipants: Map<ProfileId, MobileRole>,
      userGroupParticipants: Map<UserGroupId, MobileRole>,
    ): Map<ParticipantId, PermissionType> {
      val userPermissions = userParticipants.mapValues { MobileRole.toPermissionType(it.value) }
      val userGroupPermissions = userGroupParticipants.mapValues { MobileRole.toPermissionType(it.value) }
      return userPermissions + userGroupPermissions
    }

    /**
     * True only when nothing is added and the removed participants are exactly the caller.
     * Example: removed {caller} is a leave; removed {caller, P2}, or an empty removed set, is not.
     */
    private fun Diff<ChatParticipant>.isOnlyLeavingChat(currentUserId: ProfileId): Boolean {
      return added.isEmpty() && removed.mapTo(mutableSetOf(), ChatParticipant::participantId) == setOf(currentUserId)
    }
  }
}
