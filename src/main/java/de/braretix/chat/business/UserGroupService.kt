/*
 * Mirrors user groups and their memberships from a Kafka topic and answers membership lookups in
 * both directions. Each record, keyed by group id, carries the group's full member list, or no
 * value when the group is deleted. The listener compares that list with the stored members,
 * deletes and inserts the difference, and publishes added and removed events. It then upserts or
 * deletes the group row, all within one transaction.
 */
package de.braretix.chat.business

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
import de.braretix.chat.persistence.model.DbUserGroupMember
import de.braretix.chat.persistence.model.DbUserGroupMember.Companion.toUserGroupMember
import de.braretix.chat.util.mapToSet
import java.time.Clock
import kotlin.jvm.optionals.getOrNull
import org.apache.kafka.clients.consumer.ConsumerRecord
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
        userGroupMemberRepository.findByProfileId(profileId.value).mapToSet { UserGroupId(it.userGroupId) }

    fun findByIds(ids: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        userGroupRepository.findAllById(ids.map { it.value }).map { it.toUserGroup() }.associateBy { it.id }

    /**
     * Groups that have no members are absent from the result map.
     */
    fun getProfileIdsByUserGroupIds(ids: Set<UserGroupId>): Map<UserGroupId, Set<ProfileId>> =
        UserGroupMember.toProfileIdsByGroupId(
            userGroupMemberRepository.findByUserGroupIdIn(ids.map { it.value }).map { it.toUserGroupMember() },
        )

    @Transactional
    @KafkaListener(id = "peopleUserGroupsConsumer", topics = ["just.people.userGroups"], idIsGroup = false)
    fun onUserGroupRecord(record: ConsumerRecord<String, String?>) {
        val id = UserGroupId.fromCanonicalId(record.key())
        val peopleUserGroup = record.value()?.let { objectMapper.readValue<PeopleUserGroup>(it) }
        // A deleted group yields an empty member set, so the comparison below removes every stored
        // member.
        val memberIds = peopleUserGroup?.memberIds.orEmpty().toSet()
        val oldMembers = userGroupMemberRepository.findByUserGroupId(id.value)
        val removedMembers = oldMembers.filter { it.profileId !in memberIds }
        // For example, stored members {1,2} and received {2,3} remove member 1 and add member 3,
        // while member 2 is untouched.
        val addedMembers = (memberIds - oldMembers.mapToSet { it.profileId }).map { DbUserGroupMember(id.value, it) }
        userGroupMemberRepository.deleteAll(removedMembers)
        userGroupMemberRepository.saveAll(addedMembers)
        val membersChanged = addedMembers.isNotEmpty() || removedMembers.isNotEmpty()
        if (addedMembers.isNotEmpty()) {
            applicationEventPublisher.publishEvent(
                UserGroupMembersAddedEvent(addedMembers.map { it.toUserGroupMember() }),
            )
        }
        if (removedMembers.isNotEmpty()) {
            applicationEventPublisher.publishEvent(
                UserGroupMembersRemovedEvent(removedMembers.map { it.toUserGroupMember() }),
            )
        }
        // Read after the member changes, so membership events are published even when the group
        // itself is then deleted.
        val oldUserGroup = userGroupRepository.findById(id.value).getOrNull()?.toUserGroup()
        if (peopleUserGroup == null) {
            // Only an existing group is deleted and announced, so a repeated tombstone changes
            // nothing.
            if (oldUserGroup != null) {
                userGroupRepository.deleteById(id.value)
                applicationEventPublisher.publishEvent(UserGroupDeletedEvent(id))
            }
            return
        }
        val userGroup = UserGroup(id, peopleUserGroup.tenantId, peopleUserGroup.name, clock.instant())
        // Copying the old group with the new updatedAt compares everything except that instant. A
        // new group (null) never matches, so it is saved. A group whose name or tenant changed, or
        // whose members changed, is saved with a fresh updatedAt.
        if (membersChanged || oldUserGroup?.copy(updatedAt = userGroup.updatedAt) != userGroup) {
            userGroupRepository.save(userGroup.toDbUserGroup())
        }
    }

    private data class PeopleUserGroup(
        val tenantId: TenantId,
        val name: String,
        val memberIds: List<Long>,
    )
}
