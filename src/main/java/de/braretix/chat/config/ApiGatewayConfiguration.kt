/*
 * Builds the outgoing HTTP clients: one RestTemplate and three RestClient beans, each on
 * SimpleClientHttpRequestFactory. Every RestClient bean gets the same request-scoped initializer,
 * which copies the "just-token" header from the current incoming request onto each outgoing
 * request. The gateway client converts bodies only through the application's ObjectMapper. The
 * upload client streams bodies in chunks and has its own converter list, ending with a private
 * mapper that ignores unknown fields.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.addDeserializer
import de.braretix.chat.util.addSerializer
import jakarta.servlet.http.HttpServletRequest
import java.nio.charset.StandardCharsets
import javax.xml.transform.Source
import org.springframework.boot.autoconfigure.web.client.RestTemplateBuilderConfigurer
import org.springframework.boot.web.client.RestClientCustomizer
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestInitializer
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.http.converter.ByteArrayHttpMessageConverter
import org.springframework.http.converter.ResourceHttpMessageConverter
import org.springframework.http.converter.StringHttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter
import org.springframework.http.converter.xml.SourceHttpMessageConverter
import org.springframework.web.client.RestClient
import org.springframework.web.client.RestTemplate

@Configuration
class ApiGatewayConfiguration {
  companion object {
    private const val ONE_KB = 1024
    /**
     * 4 * 1024 = 4096 bytes, passed to setChunkSize by the upload client.
     */
    private const val CHUNK_SIZE = 4 * ONE_KB

    // Forwards the caller's auth token to the outgoing request
    private fun HttpRequest.withAuthHeadersFrom(from: HttpServletRequest): HttpRequest {
      // add appends a value rather than replacing, so an existing "just-token" header would end up
      // with two values; returning this lets the initializer pass the same request on.
      headers.add("just-token", from.getHeader("just-token"))
      return this
    }
  }

  /**
   * Boot's configurer settings are applied first, and then the request factory is replaced, so
   * templates from this builder use the JDK HttpURLConnection.
   */
  @Bean
  fun restTemplateBuilder(restTemplateBuilderConfigurer: RestTemplateBuilderConfigurer): RestTemplateBuilder =
      restTemplateBuilderConfigurer
          .configure(RestTemplateBuilder())
          .requestFactory { -> SimpleClientHttpRequestFactory() }

  /**
   * Only this bean's builder supplies the simple factory; no auth initializer is attached, so no
   * token is forwarded.
   */
  @Bean fun internalApiRestTemplate(builder: RestTemplateBuilder): RestTemplate = builder.build()

  /**
   * Boot applies RestClientCustomizer beans to the RestClient.Builder it injects, so the builders
   * below default to this factory.
   */
  @Bean
  fun restClientRequestFactoryCustomizer(): RestClientCustomizer = RestClientCustomizer { builder ->
    builder.requestFactory(SimpleClientHttpRequestFactory())
  }

  /**
   * Keeps the builder's default converters and only adds token forwarding.
   */
  @Bean
  fun internalApiRestClient(
      apiGatewayAuthInitializer: ClientHttpRequestInitializer,
      builder: RestClient.Builder
  ): RestClient =
      builder
          .requestInitializer(apiGatewayAuthInitializer)
          .build()

  /**
   * The list is cleared before adding JSON, so this client can read and write only what the shared
   * ObjectMapper handles; plain text or byte bodies have no converter.
   */
  @Bean
  fun apiGatewayRestClient(
      apiGatewayAuthInitializer: ClientHttpRequestInitializer,
      builder: RestClient.Builder,
      objectMapper: ObjectMapper
  ): RestClient =
      builder
          .requestInitializer(apiGatewayAuthInitializer)
          .messageConverters { converters ->
            converters.clear()
            converters.add(MappingJackson2HttpMessageConverter(objectMapper))
          }
          .build()

  @Bean
  fun driveFileUploadRestClient(
      apiGatewayAuthInitializer: ClientHttpRequestInitializer,
      builder: RestClient.Builder
  ): RestClient =
      builder
          .requestFactory(
              SimpleClientHttpRequestFactory().apply {
                // A positive chunk size makes HttpURLConnection send in chunked mode, so a large
                // upload is not buffered whole in memory.
                setChunkSize(CHUNK_SIZE)
              })
          .requestInitializer(apiGatewayAuthInitializer)
          .messageConverters { converters ->
            converters.clear()
            // Converters are tried in list order, so raw bytes, strings and resources are matched
            // before the JSON converter at the end.
            converters.add(ByteArrayHttpMessageConverter())
            converters.add(StringHttpMessageConverter(StandardCharsets.UTF_8))
            converters.add(ResourceHttpMessageConverter())
            converters.add(SourceHttpMessageConverter<Source>())
            converters.add(
                AllEncompassingFormHttpMessageConverter().apply {
                  // Sets UTF-8 for form fields and for multipart part headers such as file names.
                  setCharset(StandardCharsets.UTF_8)
                  setMultipartCharset(StandardCharsets.UTF_8)
                })
            converters.add(MappingJackson2HttpMessageConverter(DriveApiObjectMapper()))
          }
          .build()

  /**
   * With a class proxy, the singleton clients hold a proxy that resolves to the current request's
   * initializer on each call; using them outside a web request fails when that scope is looked up.
   */
  @Bean
  @Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
  fun apiGatewayAuthInitializer(request: HttpServletRequest): ClientHttpRequestInitializer =
      ClientHttpRequestInitializer { httpRequest ->
        httpRequest.withAuthHeadersFrom(request)
      }

  /**
   * Kept apart from the application mapper: ProfileId(42) is written as "42" and read back via
   * toLong, so a non-numeric id fails to deserialize.
   */
  private class DriveApiObjectMapper : ObjectMapper() {
    init {
      registerModule(JavaTimeModule())
      registerModule(
          SimpleModule().apply {
            addSerializer { id: ProfileId -> id.value.toString() }
            addDeserializer { stringValue: String -> ProfileId(stringValue.toLong()) }
          })
      registerModule(KotlinModule.Builder().build())
      // Unknown response fields are skipped, not treated as errors.
      configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
  }
}
