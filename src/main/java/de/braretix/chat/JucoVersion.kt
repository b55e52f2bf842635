/*
 * Holds a fixed version string as a compile-time constant.
 */
package de.braretix.chat

object JucoVersion {

    const val VALUE = "25.12.5-4853"
}
