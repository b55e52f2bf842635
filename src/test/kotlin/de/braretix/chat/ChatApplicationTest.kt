package de.braretix.chat

import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

class ChatApplicationTest : ChatTestBase() {
    @Test
    fun `settings answers the five server settings`() {
        call(HttpMethod.GET, "/settings")
            .andExpect(status().isOk)
            .andExpect(jsonPath("$.length()").value(5))
    }
}
