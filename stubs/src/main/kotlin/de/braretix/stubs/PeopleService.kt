// Stand-in for the people service: publishes the profiles and user groups of people.json at start, and each change posted here.
package de.braretix.stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.http.ResponseEntity
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

data class PersonProfile(
    val id: Long,
    val tenantId: String,
    val firstName: String,
    val lastName: String,
    val status: String,
    val imageUrl: String?,
)

data class PersonUserGroup(val id: Long, val tenantId: String, val name: String, val memberIds: List<Long>)

data class People(val profiles: List<PersonProfile>, val userGroups: List<PersonUserGroup>)

@RestController
@RequestMapping("/people")
class PeopleService(
    private val kafkaTemplate: KafkaTemplate<String, String?>,
    private val objectMapper: ObjectMapper,
    @Value("\${stubs.people-file}") private val peopleFile: Path,
) {
    @EventListener(ApplicationReadyEvent::class)
    fun publishAll() {
        val people = objectMapper.readValue<People>(peopleFile.toFile())
        people.profiles.forEach { publishProfile(it) }
        people.userGroups.forEach { publishUserGroup(it) }
        LOG.info("Published {} profiles and {} user groups of {}", people.profiles.size, people.userGroups.size, peopleFile)
    }

    @PostMapping("/profiles")
    fun publishProfile(@RequestBody profile: PersonProfile): ResponseEntity<Void> =
        publish(StubsApplication.PEOPLE_PROFILES, "profile:${profile.id}", profile)

    @DeleteMapping("/profiles/{id}")
    fun deleteProfile(@PathVariable id: Long): ResponseEntity<Void> =
        publish(StubsApplication.PEOPLE_PROFILES, "profile:$id", null)

    @PostMapping("/userGroups")
    fun publishUserGroup(@RequestBody userGroup: PersonUserGroup): ResponseEntity<Void> =
        publish(StubsApplication.PEOPLE_USER_GROUPS, "usergroup:${userGroup.id}", userGroup)

    @DeleteMapping("/userGroups/{id}")
    fun deleteUserGroup(@PathVariable id: Long): ResponseEntity<Void> =
        publish(StubsApplication.PEOPLE_USER_GROUPS, "usergroup:$id", null)

    private fun publish(topic: String, key: String, value: Any?): ResponseEntity<Void> {
        kafkaTemplate.send(topic, key, value?.let { objectMapper.writeValueAsString(it) }).get(10, TimeUnit.SECONDS)
        return ResponseEntity.noContent().build()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PeopleService::class.java)
    }
}
