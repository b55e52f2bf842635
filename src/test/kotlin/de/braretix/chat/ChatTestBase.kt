package de.braretix.chat

import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.junit.jupiter.api.BeforeEach
import org.mockito.ArgumentMatchers.anySet
import org.mockito.Mockito.doAnswer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.context.bean.override.mockito.MockitoBean
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.ResultActions
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import org.springframework.http.HttpMethod
import java.util.UUID

@SpringBootTest(
    properties = [
        "spring.datasource.url=jdbc:postgresql://localhost:5432/chat_test",
        "spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}",
    ],
)
@AutoConfigureMockMvc
@EmbeddedKafka(
    kraft = true,
    partitions = 1,
    topics = ["just.chat.pubSub.operations", "just.drive.items.delete", "just.people.profiles", "just.people.userGroups"],
)
abstract class ChatTestBase {
    @Autowired
    lateinit var mvc: MockMvc

    @Autowired
    lateinit var jdbc: JdbcTemplate

    @Autowired
    lateinit var profileService: ProfileService

    @Autowired
    lateinit var userGroupService: UserGroupService

    @MockitoBean
    lateinit var permissions: PermissionRequestConnector

    val denied = mutableSetOf<String>()

    @BeforeEach
    fun resetHosts() {
        jdbc.execute("TRUNCATE $TABLES")
        FakeHosts.calls.clear()
        FakeHosts.connectedUsers.clear()
        denied.clear()
        doAnswer { call ->
            call.getArgument<Set<Role>>(0).associateWith {
                if (it.value in denied) AuthorizationResult.NOT_FOUND else AuthorizationResult.OK
            }
        }.`when`(permissions).hasRoles(anySet(), anySet())
        PEOPLE.forEach { (id, name, status) -> profile(id, name, status) }
        group(1, "Team", 1, 2, 3)
    }

    fun profile(id: Long, name: String, status: String = "ACTIVE") = profileService.onProfileRecord(
        ConsumerRecord("just.people.profiles", 0, 0, "profile:$id",
            """{"id":$id,"tenantId":"acme","firstName":"$name","lastName":"Test","status":"$status","imageUrl":"/images/original/user/$id.png"}"""),
    )

    fun group(id: Long, name: String, vararg members: Long) = userGroupService.onUserGroupRecord(
        ConsumerRecord("just.people.userGroups", 0, 0, "usergroup:$id",
            """{"id":$id,"tenantId":"acme","name":"$name","memberIds":${members.toList()}}"""),
    )

    fun call(method: HttpMethod, path: String, body: String? = null, as_: Long = 1, build: MockHttpServletRequestBuilder.() -> Unit = {}): ResultActions =
        mvc.perform(
            request(method, "/api/mobile$path")
                .header("just-token", "token")
                .header("just-profile-id", as_)
                .header("just-tenant-id", "acme")
                .apply { body?.let { content(it).contentType(MediaType.APPLICATION_JSON) } }
                .apply(build),
        )

    fun createChat(vararg participants: Pair<Long, String>, title: String? = "Lunch", as_: Long = 1): UUID {
        val id = UUID.randomUUID()
        val type = if (title == null) "ONE_ON_ONE" else "MULTI_USER_CHAT"
        val users = participants.joinToString(",") { (profile, role) -> "\"$profile\":\"$role\"" }
        call(HttpMethod.POST, "/chats", """{"id":"$id","type":"$type","title":${title?.let { "\"$it\"" }},"userParticipants":{$users}}""", as_)
            .andExpect(status().isOk)
        return id
    }

    fun writeMessage(chatId: UUID, text: String = "Hello", as_: Long = 1): UUID {
        val id = UUID.randomUUID()
        call(HttpMethod.POST, "/chats/$chatId/messages", """{"id":"$id","text":"$text"}""", as_).andExpect(status().isOk)
        return id
    }

    companion object {
        val PEOPLE = listOf(Triple(1L, "Anna", "ACTIVE"), Triple(2L, "Ben", "ACTIVE"), Triple(3L, "Clara", "ACTIVE"), Triple(5L, "Eva", "BLOCKED"))
        const val TABLES = "chat, chat_participant, chat_deleted_participant, chat_deletion, removed_participant_profile_for_sync, " +
            "chat_message, chat_message_attachment, chat_message_reaction, person_mention, chat_read_date, chat_settings, " +
            "mobile_push_token, profile, user_group, user_group_member"

        @JvmStatic
        @DynamicPropertySource
        fun hosts(registry: DynamicPropertyRegistry) {
            registry.add("just.drive.api.url") { "${FakeHosts.url}/drive" }
            registry.add("just.permission.api.url") { "${FakeHosts.url}/permission" }
            registry.add("just.storageserver.api.url") { "${FakeHosts.url}/storageserver" }
            registry.add("server.xmpp.rest-api-port") { FakeHosts.port }
        }
    }
}
