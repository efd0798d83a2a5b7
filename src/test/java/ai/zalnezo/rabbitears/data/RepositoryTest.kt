package ai.zalnezo.rabbitears.data

import ai.zalnezo.rabbitears.Tv
import ai.zalnezo.rabbitears.stubs.HouseApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @Test fun syncMapsTheCatalogAndGuideIntoRows() {
        val tv = Tv().pair()
        val repo = tv.model.repo
        runBlocking {
            assertEquals(listOf("News", "Sports", "Movies"), repo.categories("live").map { it.name })
            val local = repo.channel("102")!!
            assertEquals(listOf("Local 5", "local5.us", "News"), listOf(local.name, local.epgChannelId, local.categoryName))
            assertNull(repo.channel("303")!!.epgChannelId)
            assertEquals(8, repo.titles("movie").size)
            assertEquals("mkv", repo.titleExt("movie", "501"))
            assertEquals(listOf("701", "702"), repo.titles("series").map { it.id }.sorted())
            val now = System.currentTimeMillis()
            val guide = repo.programs(now - 86_400_000L, now + 3 * 86_400_000L).groupBy { it.streamId }
            assertTrue(guide.getValue("101").any { it.title == "Evening News" && it.description == "The day's top stories." })
            // Local 5's generic XMLTV titles gave way to the fill; Family Flix has no guide at all.
            assertTrue(guide.getValue("102").none { it.title == "Program" || it.title == "TBA" })
            assertTrue(guide.getValue("102").any { it.title == "Local 5 News at Noon" })
            assertNull(guide["303"])
        }
        tv.close()
    }

    @Test fun aSyncThatFailsPartWayKeepsTheStoredRows() {
        val tv = Tv().pair()
        val repo = tv.model.repo
        runBlocking {
            repo.setFavorite("101", true)
            for (path in listOf("/api/catalog/live/streams", "/api/catalog/vod/streams")) {
                tv.house.outage = path
                assertTrue(runCatching { repo.sync {} }.isFailure)
                assertEquals(listOf(11, 8), listOf(repo.channels().size, repo.titles("movie").size))
                assertEquals(listOf("101"), repo.favoriteChannels().map { it.streamId })
            }
        }
        tv.close()
    }

    @Test fun apiErrorsCarryTheServersMessageOrItsStatus() {
        val house = HouseApi().start()
        val unpaired = ApiClient(house.base) { null }
        assertEquals("This TV is not paired.", assertThrows(ApiException::class.java) { unpaired.getObject("/api/favorites") }.message)
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // This bare server sends 502 with a body that is not JSON, so the message falls back to
        // naming the status.
        plain.createContext("/") { it.sendResponseHeaders(502, 3); it.responseBody.use { body -> body.write("bad".toByteArray()) } }
        plain.start()
        val client = ApiClient("http://127.0.0.1:${plain.address.port}/") { "token" }
        assertEquals("The house API returned 502.", assertThrows(ApiException::class.java) { client.getObject("/x") }.message)
        plain.stop(0)
        house.stop()
    }
}
