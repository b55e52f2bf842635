/*
 * Keeps mobile push tokens in the repository, where each is identified by the pair of token string
 * and platform, and converts between domain ids and their canonical or raw stored forms.
 * Registration is an upsert: an existing entry for the same pair is rebound to the caller's
 * profile, tenant, locale and flag, while an unknown pair gets a new entity, and either way the
 * result is saved. Unregistering deletes only an entry owned by the given profile. Two Spring
 * event listeners, each in its own transaction, remove all of a profile's tokens when the profile
 * is deleted or leaves ACTIVE status.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.MobilePushTokenRepository
import de.braretix.chat.persistence.model.DbMobilePushToken
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toDbMobilePushTokenId
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toMobilePushToken
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.Locale

@Service
class MobilePushTokenService(private val mobilePushTokenRepository: MobilePushTokenRepository) {
    fun findByProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, List<MobilePushToken>> {
        // Profile ids go to the query as canonical ids, and the result keys are parsed back from
        // canonical form, so both directions must use the same encoding.
        return mobilePushTokenRepository.findByProfileIds(profileIds.map { it.toCanonicalId() })
            .mapKeys { ProfileId.fromCanonicalId(it.key) }
            .mapValues { (_, value) -> value.map { it.toMobilePushToken() } }
    }

    fun registerPushToken(
        token: String,
        mobilePlatform: MobilePlatform,
        publicKey: String?,
        profileId: ProfileId,
        tenantId: TenantId,
        locale: Locale,
        iosSilenceAlerts: Boolean,
    ): MobilePushToken {
        // Tokens that are empty or only whitespace are rejected before any lookup, so no entity is
        // read or saved with a blank id part.
        if (token.isBlank()) {
            throw ValidationException("Token is blank")
        }

        val dbToken = findOrCreate(
            token,
            mobilePlatform,
            publicKey,
            profileId,
            tenantId,
            locale,
            iosSilenceAlerts
        )

        return mobilePushTokenRepository.save(dbToken).toMobilePushToken()
    }

    fun unregisterPushToken(token: String, mobilePlatform: MobilePlatform, profileId: ProfileId) {
        if (token.isBlank()) {
            throw ValidationException("Token is blank")
        }

        // A token held by another profile is silently left alone, as is a token that does not
        // exist, so this call never fails on an unknown or foreign token.
        findByTokenAndMobilePlatform(token, mobilePlatform)
            .filter { it.profileId == profileId.toCanonicalId() }
            .ifPresent { mobilePushTokenRepository.delete(it) }
    }

    fun deletePushTokens(ids: Iterable<MobilePushToken.Id>) {
        val dbIds = ids.map { it.toDbMobilePushTokenId() }
        // Ids are converted to persistence ids first, and all of them are removed in one batch
        // call.
        mobilePushTokenRepository.deleteAllByIdInBatch(dbIds)
    }

    @EventListener
    @Transactional
    fun onProfileDeleted(profileDeletedEvent: ProfileDeletedEvent) {
        mobilePushTokenRepository.deleteByProfileId(profileDeletedEvent.profileId.toCanonicalId())
    }

    @EventListener
    @Transactional
    fun onProfileUpdated(profileUpdatedEvent: ProfileUpdatedEvent) {
        // Only the move from ACTIVE to another status deletes tokens, so updates that stay ACTIVE,
        // or that move between non-active statuses, keep them.
        if (profileUpdatedEvent.oldStatus == ProfileStatus.ACTIVE && profileUpdatedEvent.newStatus != ProfileStatus.ACTIVE) {
            mobilePushTokenRepository.deleteByProfileId(profileUpdatedEvent.profileId.toCanonicalId())
        }
    }

    private fun findOrCreate(
        token: String,
        mobilePlatform: MobilePlatform,
        publicKey: String?,
        profileId: ProfileId,
        tenantId: TenantId,
        locale: Locale,
        iosSilenceAlerts: Boolean,
    ) = findByTokenAndMobilePlatform(token, mobilePlatform)
        .map {
            it.apply {
                // A null public key keeps the stored one, so re-registering without a key does not
                // erase it. The profile is always overwritten, so a device token moves to
                // whichever profile registered it last.
                this.publicKey = publicKey ?: this.publicKey
                this.profileId = profileId.toCanonicalId()
                this.tenantId = tenantId.value
                this.locale = locale
                this.iosSilenceAlerts = iosSilenceAlerts
            }
        }.orElseGet {
            DbMobilePushToken(
                token = token,
                mobilePlatform = mobilePlatform,
                publicKey = publicKey,
                profileId = profileId.toCanonicalId(),
                tenantId = tenantId.value,
                locale = locale,
                iosSilenceAlerts = iosSilenceAlerts
            )
        }

    /**
     * The same token string on two platforms is two separate entries.
     */
    private fun findByTokenAndMobilePlatform(token: String, mobilePlatform: MobilePlatform) =
        mobilePushTokenRepository.findById(DbMobilePushToken.Id(token, mobilePlatform))
}
