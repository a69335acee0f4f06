/*
 * Stand-in for libsu's Shell (com.github.topjohnwu.libsu, which Maven Central does not serve): on
 * a device it runs commands in the device's root shell. This machine has no such shell, and a
 * command such as `pkill` must never run here, so a job runs nothing and fails.
 * Only what the app calls: Shell.sh(...).exec().
 */
package com.topjohnwu.superuser

object Shell {

    class Job internal constructor(private val commands: List<String>) {
        /** Returns the exit code: always 1, nothing was run. */
        fun exec(): Int {
            System.err.println("Shell stand-in, not run: ${commands.joinToString("; ")}")
            return 1
        }
    }

    fun sh(vararg commands: String): Job = Job(commands.toList())
}
