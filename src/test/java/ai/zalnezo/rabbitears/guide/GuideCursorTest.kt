/*
 * Tests GuideCursor, the guide's key-driven focus state, on two channels and three categories with
 * the clock at 10 h. Each move returns a GuideStep that holds the new cursor and, at times, a
 * GuideAction. A move that cannot go further returns the same cursor with no action. The cases
 * cover the edges, the chips and gutter zones, OK either opening a drawer or playing, snapping
 * back to now, and keeping focus when the channel list changes.
 */
package ai.zalnezo.rabbitears.guide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GuideCursorTest {
    private val h = 3_600_000L
    /**
     * Channel a has an on-now slot from 9 h to 11 h and a later slot from 11 h to 12 h. Channel b
     * has only the on-now slot.
     */
    private val onNow = Slot(9 * h, 11 * h, "On now")
    private val later = Slot(11 * h, 12 * h, "Later")
    private val progs = mapOf("a" to listOf(onNow, later), "b" to listOf(onNow))
    private val start = GuideCursor.open(listOf("a", "b"), progs, categoryCount = 3, nowMs = 10 * h)
    /**
     * Right from the start moves to the later slot, so cursorMs becomes 11 h.
     */
    private val onLater = start.right().cursor

    @Test fun edgesHold() {
        val chips = start.up().cursor
        assertEquals(GuideStep(chips), chips.up())
        // Down by five stops at the last row, index 1.
        val last = start.down(5).cursor
        assertEquals(1, last.channelIndex)
        assertEquals(GuideStep(last), last.down())
        assertEquals(later.startMs, onLater.cursorMs)
        assertEquals(GuideStep(onLater), onLater.right())
        val gutter = start.left().cursor
        assertEquals(GuideZone.Gutter, gutter.zone)
        assertEquals(GuideStep(gutter), gutter.left())
    }

    @Test fun chipsKeepRowAndClampCategories() {
        // Going up twice from row 1 reaches the chips but keeps channelIndex 1.
        val chips = start.down().cursor.up(2).cursor
        assertEquals(GuideZone.Chips, chips.zone)
        assertEquals(1, chips.channelIndex)
        assertEquals(GuideStep(chips), chips.left())
        val second = chips.right()
        // Right on the chips changes the category, and with three categories it stops at index 2.
        assertEquals(GuideAction.CategoryChanged, second.action)
        val third = second.cursor.right().cursor
        assertEquals(2, third.categoryIndex)
        assertEquals(GuideStep(third), third.right())
    }

    @Test fun okInGutterPlaysEvenOffNow() {
        val gutter = onLater.copy(zone = GuideZone.Gutter)
        assertEquals(GuideStep(gutter, GuideAction.Play("a")), gutter.ok())
    }

    @Test fun okOpensDrawerOnlyOffNow() {
        // OK on a slot that is not on now opens its drawer. OK on the on-now slot plays the
        // channel.
        assertEquals(GuideStep(onLater, GuideAction.Drawer("a", later)), onLater.ok())
        assertEquals(GuideStep(start, GuideAction.Play("a")), start.ok())
    }

    @Test fun openDrawerOnlyCloses() {
        val open = onLater.copy(drawer = later)
        assertEquals(GuideStep(onLater), open.ok())
        assertEquals(GuideStep(onLater), open.back())
        assertEquals(GuideStep(start, GuideAction.Leave), start.back())
    }

    @Test fun snapToNowResets() {
        // snapToNow puts the zone, the drawer and the time back to the opening cursor.
        assertEquals(start, onLater.copy(zone = GuideZone.Gutter, drawer = later).snapToNow())
    }

    @Test fun withChannelsKeepsFocus() {
        val row1 = start.down().cursor
        assertEquals("b", row1.withChannels(listOf("x", "y", "b"), progs, "b").channelId)
        // When the focused id is not in the new list, focus falls back to index 0.
        assertEquals(0, row1.withChannels(listOf("x", "y"), progs, "b").channelIndex)
        val empty = row1.withChannels(emptyList(), emptyMap(), "b")
        assertEquals(0, empty.channelIndex)
        assertNull(empty.channelId)
        // With no channels, OK gives no action.
        assertEquals(GuideStep(empty), empty.ok())
    }
}
