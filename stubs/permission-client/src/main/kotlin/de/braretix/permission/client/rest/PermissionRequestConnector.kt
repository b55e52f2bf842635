// Stand-in for the permission client library: the same API, backed by the permission stand-in server.
package de.braretix.permission.client.rest

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClient

@Component
class PermissionRequestConnector(
    @Value("\${just.permission.api.url}") permissionApiUrl: String,
    restClientBuilder: RestClient.Builder,
) {
    private val restClient = restClientBuilder.baseUrl(permissionApiUrl).build()

    fun hasRoles(roles: Set<Role>, subjects: Set<Role>): Map<Role, AuthorizationResult> {
        if (roles.isEmpty() || subjects.isEmpty()) {
            return emptyMap()
        }
        val results = restClient.post()
            .uri("/roles/check")
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.APPLICATION_JSON)
            .body(mapOf("roles" to roles.map { it.value }, "subjects" to subjects.map { it.value }))
            .retrieve()
            .body(object : ParameterizedTypeReference<Map<String, AuthorizationResult>>() {})
        return results.orEmpty().mapKeys { (role, _) -> Role(role) }
    }

    fun searchRoles(subject: Role): Set<Role> =
        restClient.get()
            .uri { it.path("/roles").queryParam("subject", subject.value).build() }
            .accept(MediaType.APPLICATION_JSON)
            .retrieve()
            .body(object : ParameterizedTypeReference<List<String>>() {})
            .orEmpty()
            .mapTo(mutableSetOf()) { Role(it) }
}
