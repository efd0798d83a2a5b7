package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.guide.Slot

internal class SlotStartComparator : java.util.Comparator<Slot> {
    /**
     * Earliest start comes first, and equal starts compare as zero, so stable sorts keep input
     * order.
     */
    override fun compare(o1: Slot, o2: Slot): Int = compareValues(o1.startMs, o2.startMs)
}
