package de.braretix.chat.business

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.business.model.event.UserGroupDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersAddedEvent
import de.braretix.chat.business.model.event.UserGroupMembersRemovedEvent
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.UserGroupMemberRepository
import de.braretix.chat.persistence.UserGroupRepository
import de.braretix.chat.persistence.model.DbUserGroup.Companion.toDbUserGroup
import de.braretix.chat.persistence.model.DbUserGroup.Companion.toUserGroup
import de.braretix.chat.persistence.model.DbUserGroupMember.Companion.toDbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMember.Companion.toUserGroupMember
import java.time.Clock
import java.time.Instant
import kotlin.jvm.optionals.getOrNull
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserGroupService(
    private val userGroupRepository: UserGroupRepository,
    private val userGroupMemberRepository: UserGroupMemberRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val objectMapper: ObjectMapper,
    private val clock: Clock,
) {

    fun getUserGroupIdsByProfileId(profileId: ProfileId): Set<UserGroupId> =
        userGroupMemberRepository.findByProfileId(profileId.value)
            .mapTo(mutableSetOf()) { UserGroupId(it.userGroupId) }

    fun findByIds(ids: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        userGroupRepository.findAllById(ids.map { it.value })
            .map { it.toUserGroup() }
            .associateBy { it.id }

    fun findByIdsUpdatedSince(ids: Set<UserGroupId>, since: Instant): List<UserGroup> =
        userGroupRepository.findByIdInAndUpdatedAtGreaterThan(ids.map { it.value }, since)
            .map { it.toUserGroup() }

    fun getProfileIdsByUserGroupIds(ids: Set<UserGroupId>): Map<UserGroupId, Set<ProfileId>> {
        val profileIdsByUserGroupId = userGroupMemberRepository.findByUserGroupIdIn(ids.map { it.value })
            .map { it.toUserGroupMember() }
            .let { UserGroupMember.toProfileIdsByGroupId(it) }
        return ids.associateWith { profileIdsByUserGroupId[it].orEmpty() }
    }

    @Transactional
    @KafkaListener(id = "peopleUserGroupsConsumer", topics = ["just.people.userGroups"], idIsGroup = false)
    fun onUserGroupRecord(record: ConsumerRecord<String, String?>) {
        val value = record.value()
        if (value == null) {
            delete(UserGroupId.fromCanonicalId(record.key()))
            return
        }
        val peopleUserGroup = try {
            objectMapper.readValue<PeopleUserGroup>(value)
        } catch (e: JacksonException) {
            LOG.error("Skipping unreadable user group record with key {}", record.key(), e)
            return
        }
        save(peopleUserGroup.toUserGroup(clock.instant()), peopleUserGroup.toUserGroupMembers())
    }

    private fun save(userGroup: UserGroup, members: Set<UserGroupMember>) {
        val oldUserGroup = userGroupRepository.findById(userGroup.id.value).getOrNull()?.toUserGroup()
        val oldDbMembers = userGroupMemberRepository.findByUserGroupId(userGroup.id.value)
        val oldMembers = oldDbMembers.mapTo(mutableSetOf()) { it.toUserGroupMember() }
        val addedMembers = members - oldMembers
        val removedMembers = oldMembers - members
        if (oldUserGroup?.copy(updatedAt = userGroup.updatedAt) == userGroup &&
            addedMembers.isEmpty() &&
            removedMembers.isEmpty()
        ) {
            return
        }
        userGroupRepository.save(userGroup.toDbUserGroup())
        userGroupMemberRepository.deleteAll(oldDbMembers.filter { it.toUserGroupMember() in removedMembers })
        userGroupMemberRepository.saveAll(addedMembers.map { it.toDbUserGroupMember() })
        if (addedMembers.isNotEmpty()) {
            applicationEventPublisher.publishEvent(UserGroupMembersAddedEvent(addedMembers.toList()))
        }
        if (removedMembers.isNotEmpty()) {
            applicationEventPublisher.publishEvent(UserGroupMembersRemovedEvent(removedMembers.toList()))
        }
    }

    private fun delete(id: UserGroupId) {
        val members = userGroupMemberRepository.findByUserGroupId(id.value)
        userGroupMemberRepository.deleteAll(members)
        if (members.isNotEmpty()) {
            applicationEventPublisher.publishEvent(UserGroupMembersRemovedEvent(members.map { it.toUserGroupMember() }))
        }
        if (userGroupRepository.existsById(id.value)) {
            userGroupRepository.deleteById(id.value)
            applicationEventPublisher.publishEvent(UserGroupDeletedEvent(id))
        }
    }

    private data class PeopleUserGroup(
        val id: Long,
        val tenantId: String,
        val name: String,
        val memberIds: List<Long> = emptyList(),
    )

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(UserGroupService::class.java)

        private fun PeopleUserGroup.toUserGroup(updatedAt: Instant): UserGroup = UserGroup(
            id = UserGroupId(id),
            tenantId = TenantId(tenantId),
            name = name,
            updatedAt = updatedAt,
        )

        private fun PeopleUserGroup.toUserGroupMembers(): Set<UserGroupMember> =
            memberIds.mapTo(mutableSetOf()) { UserGroupMember(UserGroupId(id), ProfileId(it)) }
    }
}
