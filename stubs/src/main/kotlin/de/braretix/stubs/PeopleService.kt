// Stand-in for the people service: publishes the profiles and user groups of people.json at start, and each change posted here.
package de.braretix.stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.http.HttpStatus
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.web.bind.annotation.*

@RestController
@RequestMapping("/people")
@ResponseStatus(HttpStatus.NO_CONTENT)
class PeopleService(private val kafkaTemplate: KafkaTemplate<String, String?>, private val objectMapper: ObjectMapper) {
    @EventListener(ApplicationReadyEvent::class)
    fun publishAll() {
        val people = objectMapper.readTree(File("people.json"))
        people["profiles"].forEach { publishProfile(it) }
        people["userGroups"].forEach { publishUserGroup(it) }
        LOG.info("Published people.json")
    }

    @PostMapping("/profiles")
    fun publishProfile(@RequestBody profile: JsonNode) = publish("just.people.profiles", "profile:${profile["id"]}", profile)

    @DeleteMapping("/profiles/{id}")
    fun deleteProfile(@PathVariable id: Long) = publish("just.people.profiles", "profile:$id", null)

    @PostMapping("/userGroups")
    fun publishUserGroup(@RequestBody userGroup: JsonNode) = publish("just.people.userGroups", "usergroup:${userGroup["id"]}", userGroup)

    @DeleteMapping("/userGroups/{id}")
    fun deleteUserGroup(@PathVariable id: Long) = publish("just.people.userGroups", "usergroup:$id", null)

    private fun publish(topic: String, key: String, value: JsonNode?) {
        kafkaTemplate.send(topic, key, value?.toString()).get()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PeopleService::class.java)
    }
}
