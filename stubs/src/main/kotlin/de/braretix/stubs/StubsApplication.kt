// Stand-in for the hosts' Kafka broker (embedded KRaft on localhost:9092); also starts the other stand-ins on :8090.
package de.braretix.stubs

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker

@SpringBootApplication
class StubsApplication {
    // kafkaPorts(9092) is ignored by the KRaft broker (spring-kafka#2916), so the listener gets the port
    @Bean
    fun kafkaBroker(): EmbeddedKafkaBroker =
        EmbeddedKafkaKraftBroker(1, 1, PUB_SUB_OPERATIONS, DRIVE_ITEMS_DELETE, PEOPLE_PROFILES, PEOPLE_USER_GROUPS)
            .brokerProperty("listeners", "EXTERNAL://localhost:9092,CONTROLLER://localhost:0")

    companion object {
        const val PUB_SUB_OPERATIONS = "just.chat.pubSub.operations"
        const val DRIVE_ITEMS_DELETE = "just.drive.items.delete"
        const val PEOPLE_PROFILES = "just.people.profiles"
        const val PEOPLE_USER_GROUPS = "just.people.userGroups"
    }
}

fun main(args: Array<String>) {
    runApplication<StubsApplication>(*args)
}
