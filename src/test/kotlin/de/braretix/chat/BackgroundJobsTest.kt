package de.braretix.chat

import de.braretix.chat.business.ChatCleanupService
import de.braretix.chat.business.XmppService
import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.mobile.service.MobilePushTokenService
import de.braretix.chat.model.ProfileId
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod.DELETE
import org.springframework.http.HttpMethod.POST
import org.springframework.http.HttpMethod.PUT
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import java.time.Instant
import java.util.UUID

class BackgroundJobsTest : ChatTestBase() {
    @Autowired lateinit var kafka: KafkaTemplate<String, String>
    @Autowired lateinit var xmpp: XmppService
    @Autowired lateinit var cleanup: ChatCleanupService
    @Autowired lateinit var tokens: MobilePushTokenService
    @Autowired lateinit var mobile: MobileApplicationService

    private fun stanzas(vararg parts: String) = FakeHosts.calls("send_stanza").map { it.body }.filter { b -> parts.all { it in b } }

    private fun await(vararg parts: String) {
        val end = System.currentTimeMillis() + 20_000
        while (stanzas(*parts).isEmpty()) {
            check(System.currentTimeMillis() < end) { "no stanza with ${parts.toList()} in ${FakeHosts.calls}" }
            Thread.sleep(100)
        }
    }

    private fun ids(sql: String) = jdbc.queryForList(sql, UUID::class.java)

    @Test
    fun `a one-on-one message is sent to the connected partners only`() {
        FakeHosts.connectedUsers += "2@chat.local"
        writeMessage(createChat(1L to "WRITER", 2L to "WRITER", title = null), "Hi Ben")
        assertThat(FakeHosts.calls("connected_users")).isNotEmpty
        assertThat(FakeHosts.calls("send_message").map { it.body })
            .allMatch { "\"to\":\"2@chat.local\"" in it }.anyMatch { "Hi Ben" in it }
    }

    @Test
    fun `a group chat message is published to the chat node through kafka`() {
        val chat = createChat(1L to "MANAGER", 2L to "WRITER")
        writeMessage(chat, "Hi all")
        await("<publish node='chat:$chat'>", "Hi all")
    }

    @Test
    fun `member changes on the people topic subscribe and unsubscribe the group node`() {
        kafka.send("just.people.userGroups", "usergroup:1", """{"id":1,"tenantId":"acme","name":"Team","memberIds":[1,2,6]}""")
        await("subscriptions node='usergroup:1'", "jid='6@chat.local' subscription='subscribed'")
        await("subscriptions node='usergroup:1'", "jid='3@chat.local' subscription='none'")
    }

    @Test
    fun `deactivated or deleted profiles lose their push tokens`() {
        call(POST, "/push/android", "\"t1\"").andExpect(status().isOk)
        call(POST, "/push/android", "\"t2\"", 2).andExpect(status().isOk)
        val both = setOf(ProfileId(1), ProfileId(2))
        assertThat(tokens.findByProfileIds(both).keys).isEqualTo(both)
        profile(1, "Anna", "INACTIVE")
        assertThat(tokens.findByProfileIds(both).keys).containsExactly(ProfileId(2))
        profileService.onProfileRecord(ConsumerRecord<String, String?>("just.people.profiles", 0, 0, "profile:2", null))
        assertThat(tokens.findByProfileIds(both)).isEmpty()
    }

    @Test
    fun `cleanup removes chats marked for deletion and orphaned chats`() {
        val deleted = createChat(1L to "MANAGER")
        writeMessage(deleted)
        call(DELETE, "/chats/$deleted").andExpect(status().isOk)
        val orphan = createChat(1L to "MANAGER")
        jdbc.update("delete from chat_participant where chat_id = ?", orphan)
        val kept = createChat(1L to "MANAGER")
        writeMessage(kept)
        cleanup.cleanupChats(Instant.now().minusSeconds(60))
        assertThat(ids("select id from chat")).containsExactlyInAnyOrder(deleted, orphan, kept)
        cleanup.cleanupChats(Instant.now().plusSeconds(1))
        assertThat(ids("select id from chat")).containsExactly(kept)
        assertThat(ids("select chat_id from chat_message")).containsExactly(kept)
        assertThat(ids("select chat_id from chat_deletion union select chat_id from chat_deleted_participant")).isEmpty()
        assertThat(FakeHosts.calls("/items/chat:$deleted")).anyMatch { it.method == "DELETE" }
    }

    @Test
    fun `syncing chat nodes deletes, creates and subscribes each group chat node`() {
        val chat = createChat(1L to "MANAGER", 2L to "READER")
        await("subscriptions node='chat:$chat'")
        FakeHosts.calls.clear()
        xmpp.clearAndSyncChatNodes()
        await("subscriptions node='chat:$chat'", "jid='1@chat.local'", "jid='2@chat.local'")
        assertThat(stanzas("node='chat:$chat'").map { Regex("<(delete|create|subscriptions) ").find(it)!!.groupValues[1] })
            .containsSubsequence("delete", "create", "subscriptions")
    }

    @Test
    fun `ios unread counts sum unread messages per profile without muted chats`() {
        val a = createChat(1L to "MANAGER", 2L to "WRITER", 3L to "WRITER")
        val b = createChat(1L to "MANAGER", 2L to "WRITER", 3L to "WRITER", title = "B")
        writeMessage(a)
        writeMessage(a)
        writeMessage(b)
        call(PUT, "/chats/$b/settings", """{"chatId":"$b","muted":true}""", 3).andExpect(status().isOk)
        assertThat(mobile.getIosUnreadMessageCounts(setOf(ProfileId(1), ProfileId(2), ProfileId(3))))
            .isEqualTo(mapOf(ProfileId(1) to 0L, ProfileId(2) to 3L, ProfileId(3) to 2L))
    }
}
