/*
 * Exposes the mobile chat REST API as a Spring controller that maps HTTP parameters, path
 * variables and bodies onto calls to MobileApplicationService and returns the service's result as
 * the response. Every handler that takes an AuthorizationContext passes it straight to the
 * service, and the service's result is returned unchanged. The binary download endpoints work
 * differently: the service yields a URL or URI, and the controller fetches it with one shared
 * WebClient. It copies the incoming request's headers onto that outgoing GET and streams the
 * answer into the servlet response, blocking until the exchange finishes. The video endpoint
 * instead answers with a redirect built by redirectTo.
 */
package de.braretix.chat.mobile.controller

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.mobile.model.MobileAttachmentFilter
import de.braretix.chat.mobile.model.MobileChangeList
import de.braretix.chat.mobile.model.MobileChat
import de.braretix.chat.mobile.model.MobileChatList
import de.braretix.chat.mobile.model.MobileChatMessage
import de.braretix.chat.mobile.model.MobileChatMessageList
import de.braretix.chat.mobile.model.MobileChatSettings
import de.braretix.chat.mobile.model.MobileClientVersion
import de.braretix.chat.mobile.model.MobileIconSize
import de.braretix.chat.mobile.model.MobileMessageReaction
import de.braretix.chat.mobile.model.MobileMessageUpdate
import de.braretix.chat.mobile.model.MobileNewChat
import de.braretix.chat.mobile.model.MobileNewChatMessage
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.mobile.model.MobileSearchItemType
import de.braretix.chat.mobile.model.MobileSearchResultList
import de.braretix.chat.mobile.model.MobileSetting
import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.mobile.model.MobileThumbnailSize
import de.braretix.chat.mobile.model.MobileUser
import de.braretix.chat.mobile.model.MobileUserList
import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.redirectTo
import de.braretix.chat.util.addHeaders
import de.braretix.chat.util.exchangeToResponse
import de.braretix.chat.util.getHeaders

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.net.URI
import java.time.Instant

import org.springframework.core.io.Resource
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PatchMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RequestPart
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.reactive.function.client.WebClient

@RestController
@RequestMapping(MobileController.MOBILE_API_BASE_PATH)
class MobileController(private val mobileApplicationService: MobileApplicationService) {

    /**
     * Holds the base path and a private extension that only the download helpers use.
     */
    companion object {
        /**
         * The class-level RequestMapping uses this constant, so every route below is relative to
         * it; for example, "/chats" is served at "/api/mobile/chats".
         */
        const val MOBILE_API_BASE_PATH = "/api/mobile"

        /**
         * Headers come from the incoming servlet request via getHeaders and are added to this
         * outgoing request before the exchange writes into toResponse. blockLast subscribes to the
         * resulting Flux and holds the servlet thread until it completes. A Reactor Flux does
         * nothing until it is subscribed, and the handler would return before the body was
         * written, so dropping the blockLast call would leave the download unperformed.
         */
        private fun WebClient.RequestHeadersSpec<*>.copyHeadersAndDownload(
            fromRequest: HttpServletRequest,
            toResponse: HttpServletResponse
        ) {
            addHeaders(getHeaders(fromRequest))
                .exchangeToResponse(toResponse)
                .blockLast()
        }
    }

    /**
     * Created once per controller and shared by both download overloads; it has no base URL, so
     * each call must pass a complete address.
     */
    private val webClient: WebClient = WebClient.create()

    /**
     * Both paging values fall back to defaults when absent: a bare GET /api/mobile/chats calls the
     * service with offset 0 and limit 20.
     */
    @GetMapping("/chats")
    fun getRecentChats(
        @RequestParam(value = "offset", defaultValue = "0") offset: Int,
        @RequestParam(value = "limit", defaultValue = "20") limit: Int,
        authContext: AuthorizationContext
    ): MobileChatList {
        return mobileApplicationService.getRecentChats(offset, limit, authContext)
    }

    @GetMapping("/chats/{chatId}")
    fun getChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): MobileChat {
        return mobileApplicationService.getChat(chatId, authContext)
    }

    /**
     * Two POST /chats handlers are told apart by the params condition. A request with no parameter
     * named "chat" lands here and is read as a JSON body.
     */
    @PostMapping("/chats", params = ["!chat"])
    fun createChat(
        @RequestBody chat: MobileNewChat,
        authContext: AuthorizationContext
    ): MobileChat {
        // The named argument skips the service's icon parameter, so this path creates the chat
        // without passing any icon.
        return mobileApplicationService.createChat(chat, authContext = authContext)
    }

    /**
     * Selected when the request carries a "chat" parameter, as a multipart form with a "chat" part
     * does. The chat is read from that part, and the file from "icon".
     */
    @PostMapping("/chats", params = ["chat"])
    fun createChatWithIcon(
        @RequestPart("chat") chat: MobileNewChat,
        @RequestParam(value = "icon", required = false) icon: MultipartFile?,
        authContext: AuthorizationContext
    ): MobileChat {
        // icon is optional and arrives as null when the form has no "icon" part; the service
        // receives that null as is.
        return mobileApplicationService.createChat(chat, icon, authContext)
    }

    @PutMapping("/chats")
    fun updateChat(
        @RequestBody chat: MobileChat,
        authContext: AuthorizationContext
    ): MobileChat {
        return mobileApplicationService.updateChat(chat, authContext)
    }

    @DeleteMapping("/chats/{chatId}")
    fun deleteChat(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ) {
        mobileApplicationService.deleteChat(chatId, authContext)
    }

    /**
     * The read timestamp comes from the request body as an Instant, not from a query parameter.
     */
    @PutMapping("/chats/{chatId}/read")
    fun readChat(
        @PathVariable("chatId") chatId: ChatId,
        @RequestBody readDate: Instant,
        authContext: AuthorizationContext
    ): MobileChat {
        return mobileApplicationService.readChat(chatId, readDate, authContext)
    }

    @GetMapping("/chats/{chatId}/settings")
    fun getChatSettings(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): MobileChatSettings {
        return mobileApplicationService.getChatSettings(chatId, authContext)
    }

    @PutMapping("/chats/{chatId}/settings")
    fun updateChatSettings(
        @PathVariable("chatId") chatId: ChatId,
        @RequestBody chatSettings: MobileChatSettings,
        authContext: AuthorizationContext
    ): MobileChatSettings {
        return mobileApplicationService.updateChatSettings(chatId, chatSettings, authContext)
    }

    /**
     * size is bound as a plain String with a default of "SMALL" and converted by
     * MobileIconSize.toMobileIconSize before the service resolves the icon's location.
     */
    @GetMapping("/chats/{chatId}/icon")
    fun getChatIcon(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam(value = "size", defaultValue = "SMALL") size: String,
        request: HttpServletRequest,
        response: HttpServletResponse,
        authContext: AuthorizationContext
    ) {
        val uri = mobileApplicationService.downloadChatIconUri(chatId, MobileIconSize.toMobileIconSize(size), authContext)
        // The handler returns Unit, so the response content is only what the proxied download
        // writes into the servlet response.
        download(uri, request, response)
    }

    @PutMapping("/chats/{chatId}/icon")
    fun updateChatIcon(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam("icon") icon: MultipartFile,
        authContext: AuthorizationContext
    ): MobileChat {
        return mobileApplicationService.updateChatIcon(chatId, icon, authContext)
    }

    @DeleteMapping("/chats/{chatId}/icon")
    fun deleteChatIcon(
        @PathVariable("chatId") chatId: ChatId,
        authContext: AuthorizationContext
    ): MobileChat {
        return mobileApplicationService.deleteChatIcon(chatId, authContext)
    }

    /**
     * filter defaults to an empty string and is passed through without trimming; offset and limit
     * default to 0 and 20 as on /chats.
     */
    @GetMapping("/users")
    fun getUsers(
        @RequestParam(value = "filter", defaultValue = "") filter: String,
        @RequestParam(value = "offset", defaultValue = "0") offset: Int,
        @RequestParam(value = "limit", defaultValue = "20") limit: Int,
        authContext: AuthorizationContext
    ): MobileUserList {
        return mobileApplicationService.getUsers(filter, offset, limit, authContext)
    }

    @GetMapping("/users/{userId}")
    fun getUser(
        @PathVariable("userId") userId: ProfileId,
        authContext: AuthorizationContext
    ): MobileUser {
        return mobileApplicationService.getUser(userId, authContext)
    }

    @GetMapping("/messages/{messageId}")
    fun getMessage(
        @PathVariable("messageId") messageId: ChatMessageId,
        authContext: AuthorizationContext
    ): MobileChatMessage {
        return mobileApplicationService.getMessage(messageId, authContext)
    }

    /**
     * offsetId and attachmentFilter are optional and reach the service as null when omitted; limit
     * defaults to 20.
     */
    @GetMapping("/chats/{chatId}/messages")
    fun getMessages(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam(value = "offsetId", required = false) offsetMessageId: ChatMessageId?,
        @RequestParam(value = "limit", defaultValue = "20") limit: Int,
        @RequestParam(value = "attachmentFilter", required = false) attachmentFilter: MobileAttachmentFilter?,
        authContext: AuthorizationContext
    ): MobileChatMessageList {
        return mobileApplicationService.getMessages(chatId, offsetMessageId, limit, attachmentFilter, authContext)
    }

    @PatchMapping("/messages/{messageId}")
    fun updateMessage(
        @PathVariable("messageId") messageId: ChatMessageId,
        @RequestBody messageUpdate: MobileMessageUpdate,
        authContext: AuthorizationContext
    ) : MobileChatMessage {
        return mobileApplicationService.updateMessage(messageId, messageUpdate, authContext)
    }

    /**
     * markChatAsRead defaults to true, so a client must send markChatAsRead=false to post without
     * marking the chat read.
     */
    @PostMapping("/chats/{chatId}/messages")
    fun createTextMessage(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam(value = "markChatAsRead", defaultValue = "true") markChatAsRead: Boolean,
        @RequestBody message: MobileNewChatMessage,
        authContext: AuthorizationContext
    ): MobileChatMessage {
        return mobileApplicationService.createTextMessage(chatId, message, markChatAsRead, authContext)
    }

    /**
     * Expects a multipart request. The "message" part is deserialized into MobileNewChatMessage
     * and the "attachment" part is bound as the uploaded file; markChatAsRead defaults to true as
     * for text messages.
     */
    @PostMapping("/chats/{chatId}/attachments")
    fun createAttachmentMessage(
        @PathVariable("chatId") chatId: ChatId,
        @RequestParam(value = "markChatAsRead", defaultValue = "true") markChatAsRead: Boolean,
        @RequestPart("message") message: MobileNewChatMessage,
        @RequestParam("attachment") attachment: MultipartFile,
        authContext: AuthorizationContext
    ): MobileChatMessage {
        return mobileApplicationService.createAttachmentMessage(chatId, message, attachment, markChatAsRead, authContext)
    }

    /**
     * The "type" parameter may be repeated (for example, type=A&type=B) and is bound into a list;
     * when it is absent the service receives null rather than an empty list.
     */
    @GetMapping("/search/participants/name")
    fun searchParticipants(
        @RequestParam(value = "query", defaultValue = "") query: String,
        @RequestParam(value = "offset", defaultValue = "0") offset: Int,
        @RequestParam(value = "limit", defaultValue = "20") limit: Int,
        @RequestParam(value = "type", required = false) types: List<MobileSearchItemType>?,
        authContext: AuthorizationContext
    ): MobileSearchResultList {
        return mobileApplicationService.searchParticipants(query, offset, limit, types, authContext)
    }

    @GetMapping("/messages/{messageId}/attachment")
    fun downloadAttachment(
        @PathVariable("messageId") messageId: ChatMessageId,
        request: HttpServletRequest,
        response: HttpServletResponse,
        authContext: AuthorizationContext
    ) {
        val url = mobileApplicationService.downloadAttachmentUrl(messageId, authContext)
        download(url, request, response)
    }

    /**
     * The thumbnail size defaults to "MEDIUM" and is converted by
     * MobileThumbnailSize.toMobileThumbnailSize before the service builds the URI, which is then
     * proxied like the other downloads.
     */
    @GetMapping("/messages/{messageId}/attachment/thumbnail")
    fun downloadAttachmentThumbnail(
        @PathVariable("messageId") messageId: ChatMessageId,
        @RequestParam(value = "size", defaultValue = "MEDIUM") size: String,
        request: HttpServletRequest,
        response: HttpServletResponse,
        authContext: AuthorizationContext
    ) {
        val uri = mobileApplicationService.downloadAttachmentThumbnailUri(messageId, MobileThumbnailSize.toMobileThumbnailSize(size), authContext)
        download(uri, request, response)
    }

    @GetMapping("/messages/{messageId}/attachment/preview")
    fun downloadAttachmentPreview(
        @PathVariable("messageId") messageId: ChatMessageId,
        request: HttpServletRequest,
        response: HttpServletResponse,
        authContext: AuthorizationContext
    ) {
        val url = mobileApplicationService.downloadAttachmentPreviewUrl(messageId, authContext)
        download(url, request, response)
    }

    /**
     * Unlike the other attachment endpoints, this one does not proxy any bytes. It passes the
     * service's stream URL to redirectTo and returns that ResponseEntity, so the client fetches
     * the video from the target itself.
     */
    @GetMapping("/messages/{messageId}/attachment/video")
    fun downloadAttachmentVideoStream(
        @PathVariable("messageId") messageId: ChatMessageId,
        authContext: AuthorizationContext
    ): ResponseEntity<Resource> {
        return redirectTo(mobileApplicationService.getAttachmentVideoStreamUrl(messageId, authContext), true)
    }

    /**
     * Returns the URL as the response body string rather than redirecting, which leaves the client
     * free to hand the address to its own player.
     */
    @GetMapping("/messages/{messageId}/attachment/video/url")
    fun getUnauthorizedAttachmentVideoUrl(
        @PathVariable("messageId") messageId: ChatMessageId,
        authContext: AuthorizationContext
    ): String {
        return mobileApplicationService.getUnauthorizedAttachmentVideoUrl(messageId, authContext)
    }

    @GetMapping("/messages/{messageId}/reactions")
    fun getReactions(
        @PathVariable("messageId") messageId: ChatMessageId,
        authContext: AuthorizationContext
    ): List<MobileMessageReaction> {
        return mobileApplicationService.getReactions(messageId, authContext)
    }

    @PutMapping("/messages/{messageId}/reactions")
    fun react(
        @PathVariable("messageId") messageId: ChatMessageId,
        @RequestBody reaction: MobileMessageReaction,
        authContext: AuthorizationContext
    ): MobileMessageReaction {
        return mobileApplicationService.react(messageId, reaction, authContext)
    }

    @DeleteMapping("/messages/{messageId}/reactions")
    fun deleteReaction(
        @PathVariable("messageId") messageId: ChatMessageId,
        authContext: AuthorizationContext
    ) {
        mobileApplicationService.deleteReaction(messageId, authContext)
    }

    /**
     * The only handler without an AuthorizationContext parameter; the service is called with no
     * user information.
     */
    @GetMapping("/settings")
    fun getSettings(): List<MobileSetting> {
        return mobileApplicationService.getSettings()
    }

    /**
     * The token is the raw request body as a String, and trim('"') strips any number of leading
     * and trailing quote characters. For example, a body of "\"tok\"" registers tok. Android
     * passes null for the public key and omits silenceAlerts, so the service's own default for
     * that argument applies.
     */
    @PostMapping("/push/android")
    fun registerPushTokenAndroid(
        @RequestBody pushToken: String,
        authContext: AuthorizationContext
    ): MobilePushToken {
        // the token may arrive wrapped in double quotes
        return mobileApplicationService.registerPushToken(pushToken.trim('"'), MobilePlatform.ANDROID, null, authContext = authContext)
    }

    /**
     * Besides the quoted token body, iOS registration passes a publicKey query parameter and
     * silenceAlerts, which defaults to false when absent.
     */
    @PostMapping("/push/ios")
    fun registerPushTokenIos(
        @RequestParam("publicKey") publicKey: String?,
        @RequestParam(value = "silenceAlerts", defaultValue = "false") silenceAlerts: Boolean,
        @RequestBody pushToken: String,
        authContext: AuthorizationContext
    ): MobilePushToken {
        // the token may arrive wrapped in double quotes
        return mobileApplicationService.registerPushToken(pushToken.trim('"'), MobilePlatform.IOS, publicKey, silenceAlerts, authContext)
    }

    /**
     * The regex in the path variable limits the platform segment to "android" or "ios", so other
     * values never reach this handler. The token is taken from the path exactly as given.
     */
    @DeleteMapping("/push/{mobilePlatform:android|ios}/{token}")
    fun unregisterPushToken(
        @PathVariable("mobilePlatform") mobilePlatform: String,
        @PathVariable("token") pushToken: String,
        authContext: AuthorizationContext
    ) {
        mobileApplicationService.unregisterPushToken(pushToken, MobilePlatform.toMobilePlatform(mobilePlatform), authContext)
    }

    /**
     * token is optional and reaches the service as null when absent; the client version is derived
     * from the servlet request by MobileClientVersion.toClientVersion.
     */
    @GetMapping("/changes")
    fun getChanges(
        @RequestParam(value = "token", required = false) token: MobileSyncToken?,
        request: HttpServletRequest,
        authContext: AuthorizationContext
    ): MobileChangeList {
        return mobileApplicationService.getChanges(token, MobileClientVersion.toClientVersion(request), authContext)
    }

    /**
     * Used for service results typed as String. WebClient's uri(String) treats the value as a URI
     * template before building the GET.
     */
    private fun download(url: String, fromRequest: HttpServletRequest, toResponse: HttpServletResponse) {
        webClient
            .get()
            .uri(url)
            .copyHeadersAndDownload(fromRequest, toResponse)
    }

    /**
     * Used for service results typed as URI. WebClient's uri(URI) overload takes the URI as given,
     * with no template expansion; otherwise it follows the same shared copy-headers-and-stream
     * path as the String overload.
     */
    private fun download(uri: URI, fromRequest: HttpServletRequest, toResponse: HttpServletResponse) {
        webClient
            .get()
            .uri(uri)
            .copyHeadersAndDownload(fromRequest, toResponse)
    }
}
