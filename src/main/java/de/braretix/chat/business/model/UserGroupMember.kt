/*
 * One membership of a user group, with a helper that collects memberships by group.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId

data class UserGroupMember(
    val userGroupId: UserGroupId,
    val profileId: ProfileId,
) {
    companion object {
        /**
         * For example, (g1,p1), (g1,p2), (g2,p1) gives g1→{p1,p2} and g2→{p1}; duplicate pairs
         * collapse in the sets.
         */
        fun toProfileIdsByGroupId(members: Iterable<UserGroupMember>): Map<UserGroupId, Set<ProfileId>> =
            members.groupBy({ it.userGroupId }, { it.profileId }).mapValues { it.value.toSet() }
    }
}
