/*
 * Spring application event announcing a deleted user group, with its id as the source.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.UserGroupId
import org.springframework.context.ApplicationEvent

class UserGroupDeletedEvent(
    val userGroupId: UserGroupId,
) : ApplicationEvent(userGroupId)
