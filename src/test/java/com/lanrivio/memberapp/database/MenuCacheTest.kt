/*
 * Checks the Room menu cache keyed by store code. Replacing the row for the same store twice
 * leaves only the later row. get returns that row and returns null for a store with no row.
 */
package com.lanrivio.memberapp.database

import com.lanrivio.memberapp.database.entity.Menu
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MenuCacheTest {
    @Test
    fun replaceOverwritesAStoresRowAndGetReadsIt() {
        // getInstance returns the application's database and menu() its menu DAO.
        val menu = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).menu()
        // Room refuses queries on the main thread
        Executors.newSingleThreadExecutor().submit {
            menu.replaceMenu(Menu("S01", "20261201000000", "{\"v\":1}"))
            menu.replaceMenu(Menu("S01", "20261217000000", "{\"v\":2}"))

            // The second replaceMenu overwrote the S01 row rather than adding one. A failing
            // assertion on the executor thread reaches the test through Future.get(), which
            // rethrows it wrapped in an ExecutionException.
            assertEquals(Menu("S01", "20261217000000", "{\"v\":2}"), menu.get("S01"))
            assertNull(menu.get("S02"))
        }.get()
    }
}
