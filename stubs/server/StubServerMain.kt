// Stand-in for the app's member server, for local runs and tests: command-line entry point.
package stubserver

/**
 * Starts the server on 127.0.0.1 with the port from -Dserver.port (a free one when unset), prints
 * its base URL and keeps running until the process is stopped. -Dserver.seed names another seed file.
 */
object StubServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = System.getProperty("server.port")?.toIntOrNull() ?: 0
        val server = MemberServer()
        val url = server.start(port)
        Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
        println("Member server stand-in at $url (app apiPath: $url/app/)")
        Thread.currentThread().join()
    }
}
