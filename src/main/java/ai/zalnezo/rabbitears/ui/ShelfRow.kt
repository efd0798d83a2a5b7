/*
 * Shelf row kinds: two fixed rows, plus categories with an id, a name and a pinned flag.
 */
package ai.zalnezo.rabbitears.ui

sealed interface ShelfRow {
    data object Search : ShelfRow
    data object New : ShelfRow
    data class Category(val id: String, val name: String, val pinned: Boolean) : ShelfRow
}
