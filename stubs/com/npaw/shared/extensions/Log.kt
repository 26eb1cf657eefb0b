// Stand-in for the analytics library's logger: each category writes its lines to standard output.
package com.npaw.shared.extensions

object Log {
    class Category(private val name: String) {
        fun debug(message: String) = println("[$name] $message")
    }
}
