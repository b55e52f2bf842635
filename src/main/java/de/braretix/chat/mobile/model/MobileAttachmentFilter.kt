/*
 * Mobile attachment filter whose constant names must match AttachmentFilter's, because conversion
 * uses valueOf.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.AttachmentFilter

enum class MobileAttachmentFilter {
  IMAGE,
  VIDEO,
  FILE,
  ;

  companion object {
    fun toAttachmentFilter(filter: MobileAttachmentFilter) = AttachmentFilter.valueOf(filter.name)
  }
}
