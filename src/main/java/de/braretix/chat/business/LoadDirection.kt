package de.braretix.chat.business

enum class LoadDirection {
    OLDER,
    NEWER,
}
