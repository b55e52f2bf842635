/*
 * Resolves an AuthorizationContext handler parameter from two request headers. The profile id
 * header must parse as a Long, the tenant header must be present, and the AuthorizationService
 * must confirm that the profile belongs to that tenant. Any failure throws NotAllowedException,
 * which is answered as HTTP 403. The context that results carries both ids, the request locale and
 * the service.
 */
package de.braretix.chat.config

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.authorization.AuthorizationService
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import org.springframework.beans.factory.ObjectProvider
import org.springframework.core.MethodParameter
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

class AuthorizationContextArgumentResolver(
  private val authorizationService: ObjectProvider<AuthorizationService>,
) : HandlerMethodArgumentResolver {

  /**
   * Matches only parameters declared with exactly the AuthorizationContext type.
   */
  override fun supportsParameter(parameter: MethodParameter): Boolean =
      parameter.parameterType == AuthorizationContext::class.java

  override fun resolveArgument(
    parameter: MethodParameter,
    mavContainer: ModelAndViewContainer?,
    webRequest: NativeWebRequest,
    binderFactory: WebDataBinderFactory?,
  ): AuthorizationContext {
    // A missing header or one that does not parse as a number, e.g. 'abc', gives the same 403
    // error as a missing one.
    val profileId = webRequest.getHeader(PROFILE_ID_HEADER)?.toLongOrNull()?.let(::ProfileId)
        ?: throw NotAllowedException("Missing or invalid header $PROFILE_ID_HEADER")
    val tenantId = webRequest.getHeader(TENANT_ID_HEADER)?.let(::TenantId)
        ?: throw NotAllowedException("Missing header $TENANT_ID_HEADER")
    // The service is looked up through the provider on each request instead of being injected
    // directly.
    val service = authorizationService.getObject()
    // The headers come from the client, so tenant membership is checked before any context is
    // built.
    if (!service.isMemberOfTenant(tenantId, profileId)) {
      throw NotAllowedException("Profile ${profileId.value} is not a member of tenant ${tenantId.value}")
    }
    return AuthorizationContext(profileId, tenantId, webRequest.locale, service)
  }

  companion object {
    private const val PROFILE_ID_HEADER = "just-profile-id"
    private const val TENANT_ID_HEADER = "just-tenant-id"
  }
}
