/*
 * Boots the Spring application, scanning both the chat packages and the permission client package,
 * with scheduled tasks and binding of configuration-properties classes turned on.
 */
package de.braretix.chat

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationPropertiesScan
import org.springframework.boot.runApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication(scanBasePackages = ["de.braretix.chat", "de.braretix.permission.client"])
@EnableScheduling
@ConfigurationPropertiesScan
class ChatApplication

fun main(args: Array<String>) {
    runApplication<ChatApplication>(*args)
}
