/*
 * Supplies a UTC system clock bean to code that takes an injected Clock.
 */
package de.braretix.chat.config

import java.time.Clock
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class ClockConfiguration {

  @Bean fun clock(): Clock = Clock.systemUTC()
}
