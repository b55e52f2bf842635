/*
 * Spring application event listing removed user group members; the list itself serves as the event
 * source.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserGroupMember
import org.springframework.context.ApplicationEvent

class UserGroupMembersRemovedEvent(
    val userGroupMembers: List<UserGroupMember>,
) : ApplicationEvent(userGroupMembers)
