/*
 * Exercises the mobile chat API through MockMvc and checks its access rules: who is refused
 * outright, what readers, writers and managers may do, how manager rights pass on while the
 * manager is inactive, and how bad chat, edit, reaction, sync token and id input is rejected. The
 * helpers build the JSON bodies for creating and replacing chats and read back the allowedActions
 * flags. One test turns editChatMessagesEnabled off on the unwrapped service bean and turns it
 * back on in a finally block, so later tests still see editing enabled.
 */
package de.braretix.chat

import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.model.TenantId
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod.DELETE
import org.springframework.http.HttpMethod.GET
import org.springframework.http.HttpMethod.PATCH
import org.springframework.http.HttpMethod.POST
import org.springframework.http.HttpMethod.PUT
import org.springframework.mock.web.MockMultipartFile
import org.springframework.test.util.AopTestUtils
import org.springframework.test.util.ReflectionTestUtils
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import java.time.Duration
import java.time.Instant
import java.util.UUID

class RulesTest : ChatTestBase() {
    @Autowired lateinit var mobile: MobileApplicationService

    /**
     * Renders pairs as a JSON object keyed by quoted profile id, e.g. 1L to WRITER, 3L to READER
     * gives {"1":"WRITER","3":"READER"}.
     */
    private fun users(vararg ps: Pair<Long, String>) = ps.joinToString(",", "{", "}") { (p, r) -> "\"$p\":\"$r\"" }

    /**
     * A null title selects ONE_ON_ONE and renders a bare JSON null, while any other title selects
     * MULTI_USER_CHAT; every listed profile joins as WRITER, and each call uses a fresh chat id.
     */
    private fun newChat(title: String?, vararg ps: Long, as_: Long = 1) = call(POST, "/chats",
        """{"id":"${UUID.randomUUID()}","type":"${if (title == null) "ONE_ON_ONE" else "MULTI_USER_CHAT"}","title":${title?.let { "\"$it\"" }},"userParticipants":${users(*ps.map { it to "WRITER" }.toTypedArray())}}""", as_)

    /**
     * Sends the complete participant map, so a profile that is left out is removed from the chat.
     */
    private fun put(chat: UUID, as_: Long, vararg ps: Pair<Long, String>) =
        call(PUT, "/chats", """{"id":"$chat","type":"MULTI_USER_CHAT","title":"Lunch","userParticipants":${users(*ps)}}""", as_)

    private fun actions(chat: UUID, as_: Long, write: Boolean, manage: Boolean) = call(GET, "/chats/$chat", as_ = as_)
        .andExpect(jsonPath("$.allowedActions.mayWrite").value(write)).andExpect(jsonPath("$.allowedActions.mayManage").value(manage))

    @Test
    fun `callers without identity or outside the tenant are refused`() {
        // The helper's request passes, while the same path with no headers, or with only a profile
        // id, gets 403.
        call(GET, "/chats").andExpect(status().isOk)
        mvc.perform(get("/api/mobile/chats")).andExpect(status().isForbidden)
        mvc.perform(get("/api/mobile/chats").header("just-profile-id", 1)).andExpect(status().isForbidden)
        // Denying the role in the form Role.tenantRole builds for acme turns the same request into
        // 403.
        denied += "tenant:acme"
        call(GET, "/chats").andExpect(status().isForbidden)
    }

    @Test
    fun `read, write and manage rules with the temporary manager and leaving`() {
        val c = createChat(1L to "MANAGER", 2L to "WRITER", 3L to "READER")
        val readersOnly = createChat(1L to "MANAGER", 3L to "READER")
        call(POST, "/chats/$c/messages", """{"id":"${UUID.randomUUID()}","text":"x"}""", 3).andExpect(status().isForbidden)
        writeMessage(c, as_ = 2)
        call(DELETE, "/chats/$c", as_ = 2).andExpect(status().isForbidden)
        put(c, 2, 2L to "WRITER", 3L to "READER").andExpect(status().isForbidden)
        actions(c, 2, true, false)
        // Once the only manager is inactive, profile 1 itself is refused, and manage rights pass
        // to writer 2 but not to reader 3; in readersOnly, which has no writer, reader 3 gets
        // them.
        profile(1, "Anna", "INACTIVE")
        call(GET, "/chats/$c").andExpect(status().isForbidden)
        actions(c, 2, true, true)
        actions(c, 3, false, false)
        actions(readersOnly, 3, false, true)
        put(readersOnly, 3, 3L to "READER", 2L to "READER").andExpect(status().isOk)
        put(c, 2, 2L to "WRITER", 3L to "READER").andExpect(status().isOk)
        // Reader 3 may not remove writer 2, but may remove itself, after which it can no longer
        // read the chat.
        put(c, 3, 3L to "READER").andExpect(status().isForbidden)
        put(c, 3, 2L to "WRITER").andExpect(status().isOk)
        call(GET, "/chats/$c", as_ = 3).andExpect(status().isForbidden)
    }

    @Test
    fun `chat creation checks participants, title and icon`() {
        // Three profiles, or two that leave out caller 1, make an invalid one-on-one chat.
        newChat(null, 1, 2, 3).andExpect(status().isBadRequest)
        newChat(null, 2, 3).andExpect(status().isBadRequest)
        val c = createChat(1L to "WRITER", 2L to "WRITER", title = null)
        // Creating the same pair again as profile 2 returns the existing chat's id.
        newChat(null, 1, 2, as_ = 2).andExpect(jsonPath("$.id").value("$c"))
        newChat(" ", 1, 2).andExpect(status().isBadRequest)
        val g = createChat(1L to "MANAGER")
        val icon = { type: String ->
            mvc.perform(multipart(PUT, "/api/mobile/chats/$g/icon").file(MockMultipartFile("icon", "i", type, "x".toByteArray()))
                .header("just-token", "t").header("just-profile-id", 1).header("just-tenant-id", "acme"))
        }
        // Both uploads carry the single byte x, so the result depends only on the declared content
        // type.
        icon("text/plain").andExpect(status().isBadRequest)
        icon("image/png").andExpect(status().isOk)
    }

    @Test
    fun `only authors edit while editing is on, reactions are own and allowed`() {
        val m = writeMessage(createChat(1L to "MANAGER", 2L to "WRITER"))
        val edit = { p: Long -> call(PATCH, "/messages/$m", """{"id":"$m","text":"New"}""", p) }
        edit(2).andExpect(status().isForbidden)
        edit(1).andExpect(status().isOk)
        // The field is set on the unwrapped target because the injected bean may be a Spring proxy
        // whose own fields the service does not read.
        val target = AopTestUtils.getTargetObject<MobileApplicationService>(mobile)
        ReflectionTestUtils.setField(target, "editChatMessagesEnabled", false)
        try {
            // With editing off, even author 1 gets 400 rather than 403.
            edit(1).andExpect(status().isBadRequest)
        } finally {
            ReflectionTestUtils.setField(target, "editChatMessagesEnabled", true)
        }
        val react = { author: Int, r: String -> call(PUT, "/messages/$m/reactions", """{"messageId":"$m","authorId":$author,"reaction":"$r"}""", 2) }
        // Caller 2 may react as itself with an allowed reaction; naming author 1 or using an
        // unlisted reaction gives 400.
        react(2, "👍").andExpect(status().isOk)
        react(1, "👍").andExpect(status().isBadRequest)
        react(2, "🍕").andExpect(status().isBadRequest)
    }

    @Test
    fun `sync tokens of old versions, older than 30 days or of another tenant are refused`() {
        fun changes(days: Long, tenant: String = "acme", version: Int = 5) = call(GET, "/changes?token=" +
            MobileSyncToken(Instant.now().minus(Duration.ofDays(days)), Instant.now(), null, TenantId(tenant), version).toTokenString())
        // A token 29 days old passes, while one 31 days old gets 410, as does version 4 where 5
        // passes; a token from another tenant gets 400 instead.
        changes(29).andExpect(status().isOk)
        changes(0, version = 4).andExpect(status().isGone)
        changes(31).andExpect(status().isGone)
        changes(0, "other").andExpect(status().isBadRequest)
    }

    @Test
    fun `malformed ids and tokens and blank push tokens are bad requests`() {
        val c = createChat(1L to "MANAGER")
        listOf("/chats/nope", "/messages/nope", "/users/nope", "/chats/$c/messages?offsetId=nope", "/changes?token=nope").forEach {
            call(GET, it).andExpect(status().isBadRequest)
        }
        // A participant key that is not a number makes the request fail with 400.
        call(POST, "/chats", """{"id":"$c","type":"ONE_ON_ONE","userParticipants":{"x":"WRITER"}}""").andExpect(status().isBadRequest)
        // The body is a JSON string holding one space, so a blank push token is refused.
        call(POST, "/push/android", "\" \"").andExpect(status().isBadRequest)
    }
}
