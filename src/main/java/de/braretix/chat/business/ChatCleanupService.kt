/*
 * Hourly, removes chats that were marked for deletion or have no participants left, once they are
 * older than a configurable cutoff. The scheduled entry point turns the configured duration into a
 * cutoff instant and hands it to cleanupChats. cleanupChats merges both sets of chat IDs, then
 * deletes their rows across every chat-related repository within the caller's transaction.
 * Permission removal, the deletion event and file-deletion messages are deferred until that
 * transaction commits, so nothing outside the database reacts to a rolled-back cleanup.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.config.ChatConfigProperties
import de.braretix.chat.kafka.DriveItemIdProducer
import de.braretix.chat.model.ChatId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.PersonMentionRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.util.TransactionUtils

import java.time.Clock
import java.time.Instant
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@RefreshScope
class ChatCleanupService(
    private val chatParticipantRepository: ChatParticipantRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val chatRepository: ChatRepository,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatMessageRepository: ChatMessageRepository,
    private val personMentionRepository: PersonMentionRepository,
    private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
    private val chatSettingsRepository: ChatSettingsRepository,
    private val chatRemovedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
    private val permissionService: PermissionService,
    private val driveItemIdProducer: DriveItemIdProducer,
    private val transactionUtils: TransactionUtils,
    private val chatConfigProperties: ChatConfigProperties,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val clock: Clock
) {
    /**
     * The time unit also applies to the initial delay: the first run is one minute after startup,
     * then one every sixty minutes.
     */
    @Scheduled(
        fixedRate = 60,
        timeUnit = TimeUnit.MINUTES,
        initialDelay = 1
    )
    /**
     * This transaction also covers cleanupChats, which declares none of its own and needs it for
     * its after-commit hook.
     */
    @Transactional
    fun startChatCleanup() {
        // Sub-second precision is truncated, so a duration under one second becomes 0; for
        // example, thirty days gives 2,592,000 seconds.
        val abandonedForSeconds = TimeUnit.SECONDS.convert(chatConfigProperties.cleanupAfter)
        // A zero or negative duration switches the job off entirely.
        if (abandonedForSeconds <= 0) {
            LOG.info("Cleanup of chats is deactivated via property")
            return
        }

        LOG.info("Starting chat cleanup job with 'abandonedForSeconds = {}'...", abandonedForSeconds)
        val abandonedBefore = clock.instant().minusSeconds(abandonedForSeconds)
        cleanupChats(abandonedBefore)
        LOG.info("Chat cleanup job finished.")
    }

    /**
     * Expects to run inside a transaction; every delete goes into that one unit of work, and the
     * deferred side effects fire only on commit.
     */
    fun cleanupChats(abandonedBefore: Instant) {
        // Chats marked for deletion before the given instant
        val markedForDeletion = chatDeletionRepository.findByCreatedAtBefore(abandonedBefore)
            .map { it.chatId }
            .toSet()

        // Find chats without participants
        val orphanedChats = chatParticipantRepository.findOrphanedChatsWithSyncDateBefore(abandonedBefore).toSet()
        // Orphaned chats that already have a deletion mark are taken out here.
        val alreadyDeletedOrphanedChats = chatDeletionRepository.findByChatIds(orphanedChats)
            .map { it.chatId }
            .toSet()
        // Such chats are cleaned only through the marked set once their mark is older than the
        // cutoff; for example, an orphan marked ten minutes ago is skipped until its mark ages
        // past the cutoff.
        val notAlreadyDeletedOrphanedChats = orphanedChats.minus(alreadyDeletedOrphanedChats)

        // A set union, so a chat found both ways is deleted once.
        val chatIdsForCleanup = markedForDeletion.plus(notAlreadyDeletedOrphanedChats)

        if (markedForDeletion.isNotEmpty()) {
            LOG.info("Cleaning up deleted chats: #{}", markedForDeletion.size)
        }
        if (notAlreadyDeletedOrphanedChats.isNotEmpty()) {
            LOG.info("Cleaning up orphaned chats: #{}", notAlreadyDeletedOrphanedChats.size)
        }

        // Dependent rows go first and the chat rows last; an empty ID set still runs every call.
        chatMessageReactionRepository.deleteByChatIds(chatIdsForCleanup)
        chatDeletionRepository.deleteByChatIds(chatIdsForCleanup)
        chatParticipantRepository.deleteParticipantFromDeletedChatIds(chatIdsForCleanup)
        chatParticipantRepository.deleteByChatIds(chatIdsForCleanup)
        chatReadDateRepository.deleteByChatIds(chatIdsForCleanup)
        chatRepository.deleteLastMessageIdForChatIds(chatIdsForCleanup)
        personMentionRepository.deleteByChatIds(chatIdsForCleanup)
        chatMessageAttachmentRepository.deleteByChatIds(chatIdsForCleanup)
        chatMessageRepository.deleteByChatIds(chatIdsForCleanup)
        chatSettingsRepository.deleteByChatIds(chatIdsForCleanup)
        chatRemovedParticipantProfileForSyncRepository.deleteByChatIds(chatIdsForCleanup)
        // Runs after all other chat-bound rows, including messages, are already gone.
        chatRepository.deleteChatsByIds(chatIdsForCleanup)

        // Runs only after the surrounding transaction has been committed
        transactionUtils.afterCommit {
            // Raw IDs are wrapped once and reused by all three follow-up steps.
            val chatIds = chatIdsForCleanup.map { ChatId(it) }.toSet()
            chatIds.forEach {
                permissionService.removePermissionsForDeletedChat(it)
            }

            // With nothing deleted, no event is published.
            if (chatIds.isNotEmpty()) {
                applicationEventPublisher.publishEvent(ChatsDeletedEvent(this, chatIds))
            }

            chatIds.forEach {
                driveItemIdProducer.deleteChatFiles(it)
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ChatCleanupService::class.java)
    }
}
