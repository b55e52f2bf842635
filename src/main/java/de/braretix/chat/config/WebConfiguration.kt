/*
 * Adjusts Spring MVC for the chat API. It registers String converters for the id types and the
 * sync token, so handler parameters of those types bind straight from request text. It also adds
 * the resolver that builds an AuthorizationContext from headers.
 */
package de.braretix.chat.config

import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.annotation.Configuration
import org.springframework.format.FormatterRegistry
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WebConfiguration(
  private val authorizationService: ObjectProvider<AuthorizationService>,
) : WebMvcConfigurer {

  /**
   * Each converter delegates to the type's own factory, so malformed input fails the way that
   * factory fails, e.g. MobileSyncToken.parse raising a 400 ValidationException.
   */
  override fun addFormatters(registry: FormatterRegistry) {
    registry.addConverter(String::class.java, ChatId::class.java) { ChatId.fromString(it) }
    registry.addConverter(String::class.java, ChatMessageId::class.java) { ChatMessageId.fromString(it) }
    registry.addConverter(String::class.java, ProfileId::class.java) { ProfileId.fromString(it) }
    registry.addConverter(String::class.java, UserGroupId::class.java) { UserGroupId.fromString(it) }
    registry.addConverter(String::class.java, MobileSyncToken::class.java) { MobileSyncToken.parse(it) }
  }

  override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
    // Adding the resolver here lets any controller method declare an AuthorizationContext
    // parameter.
    resolvers.add(AuthorizationContextArgumentResolver(authorizationService))
  }
}
