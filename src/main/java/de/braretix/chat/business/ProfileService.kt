package de.braretix.chat.business

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ProfileRepository
import de.braretix.chat.persistence.model.DbProfile.Companion.toDbProfile
import de.braretix.chat.persistence.model.DbProfile.Companion.toProfile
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
class ProfileService(
    private val profileRepository: ProfileRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val objectMapper: ObjectMapper,
    private val clock: Clock,
) {

    fun findByIds(ids: Set<ProfileId>): Map<ProfileId, Profile> =
        profileRepository.findAllById(ids.map { it.value })
            .map { it.toProfile() }
            .associateBy { it.id }

    fun findByIdsUpdatedSince(ids: Set<ProfileId>, since: Instant): List<Profile> =
        profileRepository.findByIdInAndUpdatedAtGreaterThan(ids.map { it.value }, since)
            .map { it.toProfile() }

    fun getById(id: ProfileId): Profile =
        profileRepository.findById(id.value)
            .map { it.toProfile() }
            .orElseThrow { NotFoundException("Profile with id $id does not exist.") }

    @Transactional
    @KafkaListener(id = "peopleProfilesConsumer", topics = ["just.people.profiles"], idIsGroup = false)
    fun onProfileRecord(record: ConsumerRecord<String, String?>) {
        val value = record.value()
        if (value == null) {
            delete(ProfileId.fromCanonicalId(record.key()))
            return
        }
        val peopleProfile = try {
            objectMapper.readValue<PeopleProfile>(value)
        } catch (e: JacksonException) {
            LOG.error("Skipping unreadable profile record with key {}", record.key(), e)
            return
        }
        save(peopleProfile.toProfile(clock.instant()))
    }

    private fun save(profile: Profile) {
        val oldProfile = profileRepository.findById(profile.id.value).getOrNull()?.toProfile()
        if (oldProfile?.copy(updatedAt = profile.updatedAt) == profile) {
            return
        }
        profileRepository.save(profile.toDbProfile())
        if (oldProfile?.status != profile.status) {
            applicationEventPublisher.publishEvent(ProfileUpdatedEvent(profile.id, oldProfile?.status, profile.status))
        }
    }

    private fun delete(id: ProfileId) {
        if (!profileRepository.existsById(id.value)) {
            return
        }
        profileRepository.deleteById(id.value)
        applicationEventPublisher.publishEvent(ProfileDeletedEvent(id))
    }

    private data class PeopleProfile(
        val id: Long,
        val tenantId: String,
        val firstName: String,
        val lastName: String,
        val status: ProfileStatus,
        val imageUrl: String?,
    )

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ProfileService::class.java)

        private fun PeopleProfile.toProfile(updatedAt: Instant): Profile = Profile(
            id = ProfileId(id),
            tenantId = TenantId(tenantId),
            firstName = firstName,
            lastName = lastName,
            status = status,
            imageUrl = imageUrl,
            updatedAt = updatedAt,
        )
    }
}
