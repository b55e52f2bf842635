package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import jakarta.persistence.Entity
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable

@Entity
@Table(name = "user_group_member")
@IdClass(DbUserGroupMember.Id::class)
class DbUserGroupMember(
    @jakarta.persistence.Id
    val userGroupId: Long,
    @jakarta.persistence.Id
    val profileId: Long,
) {
    data class Id(
        var userGroupId: Long = 0,
        var profileId: Long = 0,
    ) : Serializable

    companion object {
        fun DbUserGroupMember.toUserGroupMember() = UserGroupMember(UserGroupId(userGroupId), ProfileId(profileId))
    }
}
