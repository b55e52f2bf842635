/*
 * Keeps the permission service's item tree in step with the chat lifecycle. A new chat is
 * registered as an item under the tenant's chat app item, and a deleted chat's item is removed.
 * Both calls address the item by the chat's asset permission id.
 */
package de.braretix.chat.business

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.TenantId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestTemplate

@Service
class PermissionService(
    private val internalApiRestTemplate: RestTemplate,
    @Value("\${just.permission.api.url}") private val permissionApiUrl: String,
) {

    /**
     * A PUT with the item id substituted into the URI template; the body names the tenant's chat
     * app item as parent.
     */
    fun addPermissionItemForNewChat(chatId: ChatId, tenantId: TenantId) {
        internalApiRestTemplate.put(
            "$permissionApiUrl/items/{itemId}",
            mapOf("parentId" to AuthorizationContext.chatAppItemId(tenantId)),
            chatId.toAssetPermissionId(),
        )
    }

    fun removePermissionsForDeletedChat(chatId: ChatId) {
        // A 404 is logged and ignored, so removing a missing item does not fail the chat deletion.
        try {
            internalApiRestTemplate.delete("$permissionApiUrl/items/{itemId}", chatId.toAssetPermissionId())
        } catch (e: HttpClientErrorException.NotFound) {
            LOG.info("Permission item of chat {} did not exist", chatId)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PermissionService::class.java)
    }
}
