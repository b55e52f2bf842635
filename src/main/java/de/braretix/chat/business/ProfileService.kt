/*
 * Keeps a local copy of people profiles in step with a Kafka topic and serves lookups from it.
 * Each record is keyed by profile id: a JSON value is upserted, and a missing value deletes the
 * local profile. A profile-updated event is published only when the status changes, including on
 * first creation. A deleted event is published only when a stored profile was actually removed.
 */
package de.braretix.chat.business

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

    /**
     * Ids without a stored profile are left out of the map rather than raising an error.
     */
    fun findByIds(ids: Set<ProfileId>): Map<ProfileId, Profile> =
        profileRepository.findAllById(ids.map { it.value }).map { it.toProfile() }.associateBy { it.id }

    fun getById(id: ProfileId): Profile =
        profileRepository.findById(id.value)
            .map { it.toProfile() }
            .orElseThrow { NotFoundException("Profile with id $id does not exist.") }

    @Transactional
    @KafkaListener(id = "peopleProfilesConsumer", topics = ["just.people.profiles"], idIsGroup = false)
    fun onProfileRecord(record: ConsumerRecord<String, String?>) {
        // A null value is a tombstone; the record key, a canonical id, names the profile to
        // delete.
        val value = record.value() ?: return delete(ProfileId.fromCanonicalId(record.key()))
        // updatedAt is set to the time of receipt, not taken from the payload.
        val profile = objectMapper.readValue<PeopleProfile>(value).toProfile(clock.instant())
        val oldProfile = profileRepository.findById(profile.id.value).getOrNull()?.toProfile()
        // The comparison ignores updatedAt, so a record identical to the stored profile causes no
        // write or event and keeps the stored timestamp.
        if (oldProfile?.copy(updatedAt = profile.updatedAt) == profile) {
            return
        }
        profileRepository.save(profile.toDbProfile())
        // For a new profile the old status is null, so the event is published with a null previous
        // status.
        if (oldProfile?.status != profile.status) {
            applicationEventPublisher.publishEvent(ProfileUpdatedEvent(profile.id, oldProfile?.status, profile.status))
        }
    }

    private fun delete(id: ProfileId) {
        // Checking existence first keeps repeated tombstones from publishing duplicate deleted
        // events.
        if (profileRepository.existsById(id.value)) {
            profileRepository.deleteById(id.value)
            applicationEventPublisher.publishEvent(ProfileDeletedEvent(id))
        }
    }

    private data class PeopleProfile(
        val id: ProfileId,
        val tenantId: TenantId,
        val firstName: String,
        val lastName: String,
        val status: ProfileStatus,
        val imageUrl: String?,
    )

    companion object {
        private fun PeopleProfile.toProfile(updatedAt: Instant) =
            Profile(id, tenantId, firstName, lastName, status, imageUrl, updatedAt)
    }
}
