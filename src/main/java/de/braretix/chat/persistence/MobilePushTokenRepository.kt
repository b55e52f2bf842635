/*
 * Push tokens of mobile devices per profile, keyed by a composite id, with batch lookup and
 * removal of all tokens of one profile.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbMobilePushToken
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface MobilePushTokenRepository : JpaRepository<DbMobilePushToken, DbMobilePushToken.Id> {

    fun findByProfileIdIn(profileIds: Collection<String>): List<DbMobilePushToken>

    /**
     * Groups tokens by profile id; profiles without tokens are absent from the map.
     */
    fun findByProfileIds(profileIds: List<String>): Map<String, List<DbMobilePushToken>> =
        findByProfileIdIn(profileIds).groupBy { it.profileId }

    @Transactional
    @Modifying
    @Query("delete from DbMobilePushToken t where t.profileId = :profileId")
    fun deleteByProfileId(profileId: String)
}
