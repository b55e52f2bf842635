/*
 * Stores device push tokens keyed by token and platform together, so the same token string can
 * exist once for each platform. The remaining columns are mutable, which lets an existing row move
 * to another profile, tenant or locale. One converter turns a row into the business token, and the
 * other maps a business token id onto the nested key class for lookups.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id as JpaId
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.util.Locale

@Entity
@IdClass(DbMobilePushToken.Id::class)
@Table(name = "mobile_push_token")
class DbMobilePushToken(
    @JpaId
    @Column(length = 1024)
    val token: String,
    @JpaId
    @Enumerated(EnumType.STRING)
    val mobilePlatform: MobilePlatform,
    @Column(length = 4096)
    var publicKey: String?,
    var profileId: String,
    var tenantId: String,
    var locale: Locale,
    var iosSilenceAlerts: Boolean,
) {
    @Embeddable
    data class Id(
        val token: String,
        @Enumerated(EnumType.STRING)
        val mobilePlatform: MobilePlatform,
    ) : Serializable

    companion object {
        fun DbMobilePushToken.toMobilePushToken(): MobilePushToken = MobilePushToken(
            token = token,
            mobilePlatform = mobilePlatform,
            publicKey = publicKey,
            profileId = ProfileId.fromCanonicalId(profileId),
            tenantId = TenantId(tenantId),
            locale = locale,
            iosSilenceAlerts = iosSilenceAlerts,
        )

        fun MobilePushToken.Id.toDbMobilePushTokenId(): Id = Id(token, mobilePlatform)
    }
}
