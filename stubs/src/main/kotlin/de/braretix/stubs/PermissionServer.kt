// Stand-in for the permission server: role checks answered from the grants file, permission items kept in memory.
package de.braretix.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.*
import org.springframework.web.server.ResponseStatusException

data class RoleCheckRequest(val roles: List<String>, val subjects: List<String>)

data class PermissionItem(val id: String, val parentId: String?)

@RestController
@RequestMapping("/permission")
class PermissionServer {
    private val items = ConcurrentHashMap<String, PermissionItem>()

    @PostMapping("/roles/check")
    fun checkRoles(@RequestBody request: RoleCheckRequest): Map<String, String> {
        val granted = grantedRoles(request.subjects)
        return request.roles.associateWith { role -> if (granted.any { matches(it, role) }) "OK" else "NOT_FOUND" }
    }

    @GetMapping("/roles")
    fun roles(@RequestParam subject: String) = grantedRoles(listOf(subject))

    @PutMapping("/items/{itemId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun putItem(@PathVariable itemId: String, @RequestBody body: Map<String, String?>) {
        items[itemId] = PermissionItem(itemId, body["parentId"])
    }

    @DeleteMapping("/items/{itemId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun deleteItem(@PathVariable itemId: String) {
        items.remove(itemId) ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
    }

    @GetMapping("/items/{itemId}")
    fun getItem(@PathVariable itemId: String) = items[itemId] ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)

    private fun grantedRoles(subjects: List<String>) = File("permissions.txt").readLines()
        .filterNot { it.isBlank() || it.startsWith("#") }
        .map { it.trim().split(Regex("\\s+")) }
        .filter { (subject) -> subjects.any { matches(subject, it) } }
        .map { it[1] }

    private fun matches(pattern: String, text: String) =
        Regex(pattern.split("*").joinToString(".*") { Regex.escape(it) }).matches(text)
}
