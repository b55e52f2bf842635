/*
 * Suggests active users of a tenant whose names match a filter, leaving out the searching profile.
 * It also provides the LIKE pattern builder that PeopleService shares.
 */
package de.braretix.chat.business

import de.braretix.chat.model.LimitOffset
import de.braretix.chat.model.Offset.Companion.toPageable
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.SearchResult
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ProfileRepository
import org.springframework.stereotype.Service

@Service
class SearchService(
    private val profileRepository: ProfileRepository,
) {

    fun suggestUser(
        filter: String,
        profileId: ProfileId,
        tenantId: TenantId,
        limitOffset: LimitOffset,
    ): List<SearchResult> =
        profileRepository.findByTenantIdAndStatusAndNameLike(
            tenantId = tenantId.value,
            status = ProfileStatus.ACTIVE,
            namePattern = filter.toNamePattern(),
            excludedId = profileId.value,
            pageable = limitOffset.toPageable(),
        ).map { SearchResult(ProfileId(it.id)) }

    companion object {
        /**
         * Trims, lowercases and escapes with '!', then wraps the result in %. For example, "
         * Ann_5% " becomes "%ann!_5!%%". '!' is doubled first so that the escapes added afterwards
         * are not doubled again.
         */
        fun String.toNamePattern(): String =
            "%${trim().lowercase().replace("!", "!!").replace("%", "!%").replace("_", "!_")}%"
    }
}
