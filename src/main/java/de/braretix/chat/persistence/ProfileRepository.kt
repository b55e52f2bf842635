/*
 * Name search over the profiles and user groups of a tenant. The LIKE pattern is compared with
 * lower-cased names but is not lowered itself, and a literal %, _ or ! in it must be escaped with
 * '!'.
 */
package de.braretix.chat.persistence

import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.persistence.model.DbProfile
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

interface ProfileRepository : JpaRepository<DbProfile, Long> {

    /**
     * Excludes one profile id and sorts by first name, last name and id, so ties keep a stable
     * order across pages.
     */
    @Query(
        """
        select p from DbProfile p
        where p.tenantId = :tenantId
            and p.status = :status
            and p.id <> :excludedId
            and lower(concat(p.firstName, ' ', p.lastName)) like :namePattern escape '!'
        order by lower(p.firstName), lower(p.lastName), p.id
        """
    )
    fun findByTenantIdAndStatusAndNameLike(
        tenantId: String,
        status: ProfileStatus,
        namePattern: String,
        excludedId: Long,
        pageable: Pageable,
    ): List<DbProfile>

    /**
     * A native union of active profiles and user groups, where each branch is switched off by its
     * boolean flag. Results are canonical ids such as "profile:42", sorted by name and then id,
     * and paged by raw limit and offset.
     */
    @Query(
        """
        select participant_id from (
            select 'profile:' || p.id as participant_id, lower(p.first_name || ' ' || p.last_name) as name
            from profile p
            where :includeProfiles
                and p.tenant_id = :tenantId
                and p.status = 'ACTIVE'
                and lower(p.first_name || ' ' || p.last_name) like :namePattern escape '!'
            union all
            select 'usergroup:' || g.id as participant_id, lower(g.name) as name
            from user_group g
            where :includeUserGroups
                and g.tenant_id = :tenantId
                and lower(g.name) like :namePattern escape '!'
        ) participants
        order by name, participant_id
        limit :limit offset :offset
        """,
        nativeQuery = true,
    )
    fun searchActiveParticipantIds(
        tenantId: String,
        namePattern: String,
        includeProfiles: Boolean,
        includeUserGroups: Boolean,
        limit: Int,
        offset: Int,
    ): List<String>
}
