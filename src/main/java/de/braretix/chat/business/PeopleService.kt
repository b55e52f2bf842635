/*
 * Searches the active participants of a tenant by name and returns profiles, user groups or both
 * as participant ids, using one paged repository query.
 */
package de.braretix.chat.business

import de.braretix.chat.business.SearchService.Companion.toNamePattern
import de.braretix.chat.model.LimitOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ProfileRepository
import org.springframework.stereotype.Service

@Service
class PeopleService(
    private val profileRepository: ProfileRepository,
) {

    /**
     * An empty types list selects both kinds; otherwise each kind is included only when it is
     * listed. The query text is turned into a lowercased, escaped LIKE pattern by toNamePattern.
     */
    fun searchParticipants(
        tenantId: TenantId,
        query: String,
        limitOffset: LimitOffset,
        types: List<PeopleItemType>,
    ): List<ParticipantId> =
        profileRepository.searchActiveParticipantIds(
            tenantId = tenantId.value,
            namePattern = query.toNamePattern(),
            includeProfiles = types.isEmpty() || PeopleItemType.USER in types,
            includeUserGroups = types.isEmpty() || PeopleItemType.USER_GROUP in types,
            limit = limitOffset.limit,
            offset = limitOffset.offset,
        ).map { ParticipantId.fromCanonicalId(it) }
}
