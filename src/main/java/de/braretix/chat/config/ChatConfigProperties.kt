/*
 * Binds just.chat properties; cleanupAfter defaults to seven days when unset.
 */
package de.braretix.chat.config

import java.time.Duration
import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties("just.chat")
data class ChatConfigProperties(
  val cleanupAfter: Duration = Duration.ofDays(7),
)
