/*
 * Sync cursor that mobile clients hand back to fetch changes since a point in time. It is encoded
 * as URL-safe Base64 without padding over semicolon-joined fields, and Jackson reads and writes it
 * in that string form. toChangeQuery turns a token, or its absence, into the query for the next
 * sync.
 */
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
    // The field order must match parse: version, createdAt, includedUncertainAt, versionCode
    // (empty when null), tenant id.
    val fields = listOf(version, createdAt, includedUncertainAt, versionCode ?: "", tenantId.value)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(fields.joinToString(SEPARATOR).toByteArray())
  }

  companion object {
    const val CURRENT_VERSION = 5

    private const val SEPARATOR = ";"
    /**
     * Changes newer than this window before now count as uncertain.
     */
    private val UNCERTAIN_CHANGES_INTERVAL = Duration.ofHours(1)

    @JvmStatic
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    fun parse(token: String): MobileSyncToken =
        try {
          // limit = 5 keeps any semicolons inside the tenant id. Bad Base64, fewer than five
          // parts, unparseable times or a non-numeric version all raise RuntimeExceptions that
          // become a 400 ValidationException.
          val (version, createdAt, includedUncertainAt, versionCode, tenantId) =
              Base64.getUrlDecoder().decode(token).decodeToString().split(SEPARATOR, limit = 5)
          MobileSyncToken(
              Instant.parse(createdAt),
              Instant.parse(includedUncertainAt),
              versionCode.toIntOrNull(),
              TenantId(tenantId),
              version.toInt(),
          )
        } catch (e: RuntimeException) {
          throw ValidationException("Invalid sync token")
        }

    fun MobileSyncToken?.toChangeQuery(now: Instant): ChangeQuery =
        if (this == null) {
          ChangeQuery.All
        } else {
          // Without a token, every change loads. Uncertain changes are included only when
          // includedUncertainAt lies more than an hour before now, e.g. 10:00 with now at 11:30
          // includes them but now at 10:30 does not.
          ChangeQuery.Changed(createdAt, includeUncertain = includedUncertainAt < now - UNCERTAIN_CHANGES_INTERVAL)
        }
  }
}
