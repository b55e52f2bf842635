// Stand-in for the permission server: role checks answered from the grants file, permission items kept in memory.
package de.braretix.stubs

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

data class RoleCheckRequest(val roles: List<String>, val subjects: List<String>)

data class PermissionItem(val id: String, val parentId: String?)

data class PermissionItemRequest(val parentId: String?)

@RestController
@RequestMapping("/permission")
class PermissionServer(
    @Value("\${stubs.permissions-file}") private val grantsFile: Path,
) {
    private val items = ConcurrentHashMap<String, PermissionItem>()

    @PostMapping("/roles/check")
    fun hasRoles(@RequestBody request: RoleCheckRequest): Map<String, String> {
        val grants = grantsOf(request.subjects)
        return request.roles.associateWith { role -> if (grants.any { it.role.matches(role) }) "OK" else "NOT_FOUND" }
    }

    @GetMapping("/roles")
    fun searchRoles(@RequestParam subject: String): Set<String> =
        grantsOf(listOf(subject)).map { it.roleText }.toSet()

    @PutMapping("/items/{itemId}")
    fun putItem(@PathVariable itemId: String, @RequestBody request: PermissionItemRequest): ResponseEntity<Void> {
        items[itemId] = PermissionItem(itemId, request.parentId)
        return ResponseEntity.noContent().build()
    }

    @DeleteMapping("/items/{itemId}")
    fun deleteItem(@PathVariable itemId: String): ResponseEntity<Void> =
        if (items.remove(itemId) != null) ResponseEntity.noContent().build() else ResponseEntity.notFound().build()

    @GetMapping("/items/{itemId}")
    fun getItem(@PathVariable itemId: String): ResponseEntity<PermissionItem> =
        items[itemId]?.let { ResponseEntity.ok(it) } ?: ResponseEntity.notFound().build()

    private fun grantsOf(subjects: List<String>): List<Grant> =
        Files.readAllLines(grantsFile)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line -> line.split(Regex("\\s+")).let { Grant(it[0], it[1]) } }
            .filter { grant -> subjects.any { grant.subject.matches(it) } }

    private class Grant(subjectText: String, val roleText: String) {
        val subject = wildcard(subjectText)
        val role = wildcard(roleText)

        private fun wildcard(pattern: String) = Regex(pattern.split("*").joinToString(".*") { Regex.escape(it) })
    }
}
