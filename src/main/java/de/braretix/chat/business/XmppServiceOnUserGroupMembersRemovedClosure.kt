package de.braretix.chat.business

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import java.util.function.BiConsumer

class XmppServiceOnUserGroupMembersRemovedClosure(
    private val xmppService: XmppService,
) : BiConsumer<UserGroupId, Set<ProfileId>> {

    override fun accept(userGroupId: UserGroupId, profileIds: Set<ProfileId>) {
        xmppService.enqueueUnsubscribeTask(userGroupId, profileIds)
    }
}
