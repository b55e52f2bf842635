package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.TenantId

import java.time.Duration
import java.time.Instant
import java.util.Base64

data class MobileSyncToken(
  val createdAt: Instant,
  val includedUncertainAt: Instant,
  val versionCode: Int?,
  val tenantId: TenantId,
  val version: Int = CURRENT_VERSION,
) {
  @JsonValue
  fun toTokenString(): String {
    val fields = listOf(
        version.toString(),
        createdAt.toString(),
        includedUncertainAt.toString(),
        versionCode?.toString().orEmpty(),
        tenantId.value,
    )
    return ENCODER.encodeToString(fields.joinToString(SEPARATOR).toByteArray(Charsets.UTF_8))
  }

  companion object {
    const val CURRENT_VERSION = 5

    val UNCERTAIN_CHANGES_INTERVAL: Duration = Duration.ofHours(1)

    private const val SEPARATOR = ";"
    private const val FIELD_COUNT = 5
    private val ENCODER = Base64.getUrlEncoder().withoutPadding()
    private val DECODER = Base64.getUrlDecoder()

    @JvmStatic
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    fun parse(token: String): MobileSyncToken {
      val fields = try {
        String(DECODER.decode(token.trim()), Charsets.UTF_8).split(SEPARATOR, limit = FIELD_COUNT)
      } catch (e: IllegalArgumentException) {
        throw ValidationException("Invalid sync token")
      }
      if (fields.size != FIELD_COUNT) {
        throw ValidationException("Invalid sync token")
      }
      return try {
        MobileSyncToken(
            createdAt = Instant.parse(fields[1]),
            includedUncertainAt = Instant.parse(fields[2]),
            versionCode = fields[3].takeIf { it.isNotEmpty() }?.toInt(),
            tenantId = TenantId(fields[4]),
            version = fields[0].toInt(),
        )
      } catch (e: RuntimeException) {
        throw ValidationException("Invalid sync token")
      }
    }

    fun MobileSyncToken?.toChangeQuery(now: Instant): ChangeQuery {
      if (this == null) {
        return ChangeQuery.All
      }
      return ChangeQuery.Changed(
          since = createdAt,
          includeUncertain = includedUncertainAt < now.minus(UNCERTAIN_CHANGES_INTERVAL),
      )
    }
  }
}
