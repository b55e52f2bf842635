// Stand-in for the permission client library: the same API, backed by the permission stand-in server.
package de.braretix.permission.client.model

data class Role(val value: String) {

    companion object {
        fun tenantRole(tenantId: String): Role = Role("tenant:$tenantId")

        fun itemRole(name: String, itemId: String): Role = Role("item:$itemId:$name")
    }
}
