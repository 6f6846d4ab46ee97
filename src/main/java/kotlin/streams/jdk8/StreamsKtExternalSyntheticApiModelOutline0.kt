/*
 * Overloads of m mostly forward one library call: wrapping an IOException as unchecked, reading a
 * Supplier, calling get with a Class, or building a Stream.
 */
@file:JvmName("StreamsKt\$\$ExternalSyntheticApiModelOutline0")

package kotlin.streams.jdk8

fun m() {
}

fun m(e: java.io.IOException): java.io.UncheckedIOException = java.io.UncheckedIOException(e)

fun m(supplier: java.util.function.Supplier<*>): Any? = supplier.get()

fun m(o: kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`, c: Class<*>): Any? = o.get(c)

/**
 * The spread operator makes each array element its own stream element, rather than one element
 * holding the whole array.
 */
fun m(os: Array<out Any?>): java.util.stream.Stream<*> = java.util.stream.Stream.of(*os)
