package de.braretix.chat

import com.jayway.jsonpath.JsonPath
import org.hamcrest.Matcher
import org.hamcrest.Matchers.contains
import org.hamcrest.Matchers.empty
import org.hamcrest.Matchers.hasItem
import org.hamcrest.Matchers.hasItems
import org.hamcrest.Matchers.not
import org.hamcrest.Matchers.notNullValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.HttpMethod.DELETE
import org.springframework.http.HttpMethod.GET
import org.springframework.http.HttpMethod.PATCH
import org.springframework.http.HttpMethod.POST
import org.springframework.http.HttpMethod.PUT
import org.springframework.http.MediaType
import org.springframework.mock.web.MockPart
import org.springframework.test.web.servlet.ResultActions
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class MobileApiTest : ChatTestBase() {
    @Suppress("UNCHECKED_CAST")
    private fun ResultActions.json(vararg checks: Pair<String, Any?>) = andExpect(status().isOk).also {
        checks.forEach { (path, v) ->
            andExpect(if (v == null) jsonPath(path).doesNotExist() else if (v is Matcher<*>) jsonPath(path, v as Matcher<Any>) else jsonPath(path).value(v))
        }
    }

    private fun ResultActions.read(path: String): String = JsonPath.read<Any>(andReturn().response.contentAsString, path).toString()

    private fun multi(method: HttpMethod, path: String, vararg parts: MockPart) = mvc.perform(
        multipart(method, "/api/mobile$path").part(*parts)
            .header("just-token", "token").header("just-profile-id", 1).header("just-tenant-id", "acme"),
    )

    private fun part(name: String, json: String) = MockPart(name, json.toByteArray()).apply { headers.contentType = MediaType.APPLICATION_JSON }

    private fun file(name: String, file: String, type: String) =
        MockPart(name, file, "bytes".toByteArray()).apply { headers.contentType = MediaType.parseMediaType(type) }

    private fun attach(chat: UUID, name: String, type: String): UUID = UUID.randomUUID().also {
        multi(POST, "/chats/$chat/attachments", part("message", """{"id":"$it","text":"see"}"""), file("attachment", name, type))
            .json("$.attachment.name" to name, "$.attachment.contentType" to type)
    }

    private fun doc(message: UUID) =
        jdbc.queryForObject("select document_id from chat_message_attachment where message_id = ?", String::class.java, message)

    private fun called(method: String, path: String) =
        assertTrue(FakeHosts.calls.any { it.method == method && it.path == path }, "$method $path not in ${FakeHosts.calls}")

    private fun group() = createChat(1L to "MANAGER", 2L to "WRITER")

    @Test
    fun `creates one-on-one and group chats, gets and lists them`() {
        val direct = createChat(1L to "WRITER", 2L to "WRITER", title = null)
        val group = group()
        call(GET, "/chats/$direct").json("$.type" to "ONE_ON_ONE", "$.title" to "Ben Test", "$.userParticipants['2']" to "WRITER")
        call(GET, "/chats/$group").json("$.type" to "MULTI_USER_CHAT", "$.title" to "Lunch", "$.allowedActions.mayManage" to true)
        called("PUT", "/permission/items/chat:$group")
        writeMessage(group)
        call(GET, "/chats").json("$.chats[*].id" to hasItem("$group"), "$.users[*].id" to hasItems(1, 2))
    }

    @Test
    fun `creates a group with icon, replaces, downloads and deletes the icon`() {
        val id = UUID.randomUUID()
        val chat = """{"id":"$id","type":"MULTI_USER_CHAT","title":"Pics","userParticipants":{"1":"MANAGER"}}"""
        val icon = multi(POST, "/chats", part("chat", chat), file("icon", "a.png", "image/png"))
            .json("$.title" to "Pics", "$.iconId" to notNullValue()).read("$.iconId")
        called("POST", "/drive/assets/chat:$id/files")
        multi(PUT, "/chats/$id/icon", file("icon", "b.txt", "text/plain")).andExpect(status().isBadRequest)
        call(GET, "/chats/$id").json("$.iconId" to icon)
        assertTrue(FakeHosts.calls.none { it.method == "DELETE" && it.path == "/drive/files/$icon" })
        val newIcon = multi(PUT, "/chats/$id/icon", file("icon", "b.png", "image/png")).json("$.iconId" to not(icon)).read("$.iconId")
        called("DELETE", "/drive/files/$icon")
        call(GET, "/chats/$id/icon").andExpect(content().string("content of /drive/files/$newIcon/thumbnail?size=160"))
        call(DELETE, "/chats/$id/icon").json("$.iconId" to null)
        called("DELETE", "/drive/files/$newIcon")
    }

    @Test
    fun `updates title and participants and marks a chat unread`() {
        val id = group()
        call(PUT, "/chats", """{"id":"$id","type":"MULTI_USER_CHAT","title":"Dinner","userParticipants":{"1":"MANAGER","3":"READER"},"markedAsUnread":true}""")
            .json("$.title" to "Dinner", "$.userParticipants['3']" to "READER", "$.userParticipants['2']" to null, "$.markedAsUnread" to true)
    }

    @Test
    fun `deletes a chat`() {
        val id = group()
        call(DELETE, "/chats/$id").andExpect(status().isOk)
        call(GET, "/chats/$id").andExpect(status().isNotFound)
    }

    @Test
    fun `reads and mutes a chat`() {
        val id = group()
        writeMessage(id, as_ = 2)
        call(GET, "/chats/$id").json("$.unreadCount" to 1)
        val now = Instant.now().plusSeconds(1).truncatedTo(ChronoUnit.SECONDS)
        call(PUT, "/chats/$id/read", "\"$now\"").json("$.unreadCount" to 0, "$.readDate" to "$now")
        call(GET, "/chats/$id/settings").json("$.muted" to false)
        call(PUT, "/chats/$id/settings", """{"chatId":"$id","muted":true}""").json("$.muted" to true)
        call(GET, "/chats/$id/settings").json("$.muted" to true)
    }

    @Test
    fun `suggests users, gets one and searches participants`() {
        call(GET, "/users?filter=Be").json("$.users[*].name" to contains("Ben Test"))
        call(GET, "/users/3").json("$.name" to "Clara Test", "$.chattable" to true)
        call(GET, "/search/participants/name?query=Tea").json("$.results[0].type" to "USER_GROUP", "$.results[0].userGroup.name" to "Team")
    }

    @Test
    fun `writes text and attachment messages, pages, filters and gets them`() {
        val chat = group()
        val first = writeMessage(chat, "one")
        val image = attach(chat, "a.png", "image/png")
        val last = writeMessage(chat, "three")
        called("POST", "/drive/assets/chat:$chat/files")
        call(GET, "/chats/$chat/messages?offsetId=$last&limit=1").json("$.messages[*].id" to contains("$image"))
        call(GET, "/chats/$chat/messages?attachmentFilter=IMAGE").json("$.messages[*].id" to contains("$image"), "$.messages[0].attachment.hasThumbnail" to true)
        call(GET, "/messages/$first").json("$.text" to "one", "$.authorId" to 1)
    }

    @Test
    fun `edits and deletes a message`() {
        val m = writeMessage(group())
        call(PATCH, "/messages/$m", """{"id":"$m","text":"Edited"}""").json("$.text" to "Edited", "$.editedAt" to notNullValue())
        call(PATCH, "/messages/$m", """{"id":"$m","type":"DELETED_MESSAGE"}""").json("$.type" to "DELETED_MESSAGE")
        call(GET, "/messages/$m").json("$.type" to "DELETED_MESSAGE")
    }

    @Test
    fun `downloads attachments through the drive and links videos`() {
        val chat = group()
        val image = attach(chat, "a.png", "image/png")
        val d = doc(image)
        call(GET, "/messages/$image/attachment").andExpect(content().string("content of /drive/files/$d"))
        call(GET, "/messages/$image/attachment/thumbnail?size=SMALL").andExpect(content().string("content of /drive/files/$d/thumbnail?size=160"))
        call(GET, "/messages/$image/attachment/preview").andExpect(content().string("content of /drive/files/$d/preview"))
        val video = attach(chat, "v.mp4", "video/mp4")
        val v = doc(video)
        call(GET, "/messages/$video/attachment/video").andExpect(status().is3xxRedirection).andExpect(redirectedUrl("${FakeHosts.url}/drive/files/$v/stream"))
        call(GET, "/messages/$video/attachment/video/url").andExpect(content().string("${FakeHosts.url}/drive/public/link"))
        called("POST", "/drive/files/$v/video-link")
    }

    @Test
    fun `reacts, lists and removes reactions`() {
        val m = writeMessage(group())
        call(PUT, "/messages/$m/reactions", """{"messageId":"$m","authorId":2,"reaction":"👍"}""", as_ = 2).json("$.reaction" to "👍")
        call(GET, "/messages/$m/reactions").json("$[*].authorId" to contains(2), "$[0].reaction" to "👍")
        call(DELETE, "/messages/$m/reactions", as_ = 2).andExpect(status().isOk)
        call(GET, "/messages/$m/reactions").json("$" to empty<Any>())
    }

    @Test
    fun `registers and unregisters push tokens`() {
        call(POST, "/push/android", "\"and\"").json("$.token" to "and", "$.mobilePlatform" to "ANDROID", "$.profileId" to 1)
        call(POST, "/push/ios?publicKey=key", "ios").json("$.token" to "ios", "$.mobilePlatform" to "IOS", "$.publicKey" to "key")
        call(DELETE, "/push/android/and").andExpect(status().isOk)
        assertEquals(listOf("ios"), jdbc.queryForList("select token from mobile_push_token", String::class.java))
    }

    @Test
    fun `syncs all changes, then only those since the token`() {
        val chat = group()
        writeMessage(chat, "old")
        val token = call(GET, "/changes").json("$.changes[?(@.type=='CHAT')].data.id" to hasItem("$chat")).read("$.token")
        val new = writeMessage(chat, "new")
        call(GET, "/changes?token=$token").json("$.changes[?(@.type=='MESSAGE')].data.id" to contains("$new"))
    }
}
