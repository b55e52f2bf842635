// Stand-in for the hosts' Kafka broker (embedded KRaft on localhost:9092); also starts the other stand-ins on :8090.
package de.braretix.stubs

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker

@SpringBootApplication(proxyBeanMethods = false)
class StubsApplication {
    // kafkaPorts(9092) is ignored by the KRaft broker (spring-kafka#2916), so the listener gets the port
    @Bean
    fun kafkaBroker() = EmbeddedKafkaKraftBroker(
        1,
        1,
        "just.chat.pubSub.operations",
        "just.drive.items.delete",
        "just.people.profiles",
        "just.people.userGroups",
    ).brokerProperty("listeners", "EXTERNAL://localhost:9092,CONTROLLER://localhost:0")
}

fun main(args: Array<String>) {
    runApplication<StubsApplication>(*args)
}
