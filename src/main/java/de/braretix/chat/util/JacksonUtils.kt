/*
 * Registers Jackson serializers and deserializers that write a type as a single JSON string, built
 * only from conversion lambdas. The reified type parameter supplies the class to register, so the
 * call site names the type once.
 */
package de.braretix.chat.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer

inline fun <reified T : Any> SimpleModule.addSerializer(crossinline toJsonString: (T) -> String): SimpleModule =
    addSerializer(
        T::class.java,
        object : StdSerializer<T>(T::class.java) {
            override fun serialize(value: T, gen: JsonGenerator, provider: SerializerProvider) {
                gen.writeString(toJsonString(value))
            }
        },
    )

inline fun <reified T : Any> SimpleModule.addDeserializer(crossinline fromJsonString: (String) -> T): SimpleModule =
    addDeserializer(
        T::class.java,
        object : StdDeserializer<T>(T::class.java) {
            // Passes the current token's text to the lambda, so any conversion error comes from
            // that lambda.
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T = fromJsonString(p.valueAsString)
        },
    )
