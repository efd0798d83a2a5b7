/*
 * Checks placeHome and moveHome directly, without any UI. The rail helper moves with a three-jump
 * rail and bare with no rail, while at builds a cursor from a section and a jump.
 */
package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.HomeMove.Down
import ai.zalnezo.rabbitears.HomeMove.Left
import ai.zalnezo.rabbitears.HomeMove.Right
import ai.zalnezo.rabbitears.HomeMove.Up
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeFocusTest {
    private fun at(section: Int, jump: Int = 0) = HomeCursor(section, 0, jump)
    private fun rail(c: HomeCursor, m: HomeMove, steps: Int = 1) = moveHome(c, m, true, 3, steps)
    private fun bare(c: HomeCursor, m: HomeMove) = moveHome(c, m, false, 0)

    @Test fun placement() {
        assertEquals(HomePlacement(0, 2), placeHome(3, 2))
        assertEquals(HomePlacement(1, 0), placeHome(3, 3))
        assertEquals(HomePlacement(1, 0), placeHome(3, null))
        assertEquals(HomePlacement(0, 0), placeHome(0, 0))
    }

    @Test fun railClampsAndDownLeaves() {
        assertEquals(at(0, 0), rail(at(0, 0), Left))
        assertEquals(at(0, 2), rail(at(0, 2), Right))
        // Down from the rail lands on the first tile but keeps jump 2 in the cursor, which
        // tilesKeepJump relies on.
        assertEquals(at(1, 2), rail(at(0, 2), Down))
    }

    @Test fun gridEdges() {
        assertEquals(at(1), rail(at(1), Left))
        assertEquals(at(2), rail(at(2), Right))
        // With the rail, section 4 is Sports at bottom right, so Down stays; section 2 is Movies
        // on the top row, so Up reaches the rail at its kept jump 0.
        assertEquals(at(4), rail(at(4), Down))
        assertEquals(at(0), rail(at(2), Up))
        assertEquals(at(1), bare(at(1), Up))
    }

    @Test fun heldKeyStepsClampAndZeroMovesOne() {
        assertEquals(at(0, 2), rail(at(0, 0), Right, steps = 5))
        // Five steps Down from Live stop at TV Shows, section 3, one row below.
        assertEquals(at(3), rail(at(1), Down, steps = 5))
        // Zero steps still moves one place.
        assertEquals(at(0, 1), rail(at(0, 0), Right, steps = 0))
    }

    @Test fun tilesKeepJump() {
        assertEquals(at(0, 2), rail(rail(at(1, 2), Right), Up))
    }
}
