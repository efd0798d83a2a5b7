/*
 * Tests the library shelf rules. shelfRows orders a kind's category shelves after the fixed Search
 * and New rows, and titlesFor picks the titles for the Search and New shelves. Pins and hides are
 * keyed as kind:categoryId.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.data.CategoryEntity
import ai.zalnezo.rabbitears.data.TitleEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class LibraryRulesTest {
    private fun category(id: String) = CategoryEntity(id, "C$id", "movie")
    private fun title(id: String, category: String, added: Long, name: String = "T$id") =
        TitleEntity("movie", id, name, null, category, "C$category", added, null, null, null, null)

    @Test fun pinnedShelvesComeFirstInPinOrderAndHiddenOnesGo() {
        // series:1 belongs to another kind, so it does not pin movie category 1. movie:4 is both
        // pinned and hidden, and it is dropped.
        val rows = shelfRows("movie", listOf(category("1"), category("2"), category("3"), category("4")),
            pinned = listOf("movie:3", "series:1", "movie:2", "movie:4"), hidden = listOf("movie:4"))
        assertEquals(listOf(ShelfRow.Search, ShelfRow.New, ShelfRow.Category("3", "C3", true),
            ShelfRow.Category("2", "C2", true), ShelfRow.Category("1", "C1", false)), rows)
    }

    @Test fun searchNeedsTwoLettersAndLeavesHiddenCategoriesOut() {
        val titles = listOf(title("a", "1", 0, "Steel Harbor"), title("b", "2", 0, "Stone"))
        // The query is trimmed to one letter, which is too short for a search.
        assertEquals(emptyList<TitleEntity>(), titlesFor(ShelfRow.Search, titles, " s ", emptyList(), "movie"))
        assertEquals(listOf("a"), titlesFor(ShelfRow.Search, titles, "st", listOf("movie:2"), "movie").map { it.id })
    }

    @Test fun newHoldsFourteenDaysInSecondsOrMillis() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // added may be epoch seconds or millis. A title 13 days old counts as new either way,
        // while 15 days old and zero do not.
        val titles = listOf(title("s", "1", (now - 13 * day) / 1000), title("m", "1", now - 13 * day),
            title("old", "1", (now - 15 * day) / 1000), title("unknown", "1", 0))
        assertEquals(listOf("s", "m"), titlesFor(ShelfRow.New, titles, "", emptyList(), "movie").map { it.id })
    }
}
