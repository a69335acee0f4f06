package top.minelix.lampa

import org.junit.After

/** A loopback server for the test's media; after each test, the screens it started and the server close. */
abstract class PlayerTestBase {
    protected val server = TestMedia.Server()

    @After
    fun closePlayersAndServer() {
        TestMedia.closeAll()
        server.close()
    }
}
