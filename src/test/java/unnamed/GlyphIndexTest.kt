/*
 * Builds a FlatBuffers metadata table in memory and checks how TimerAlarmController indexes its
 * entries when given a Typeface and that table. primary becomes a CodepointNode trie keyed by
 * successive codepoints, with each entry stored at the node its codepoint sequence reaches. holder
 * becomes a CharArray of the entry ids. An entry without a codepoint vector is refused with an
 * IllegalArgumentException.
 */
package unnamed

import android.graphics.Typeface
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlyphIndexTest {

    /** A metadata table whose list holds one entry per pair of id and codepoints. */
    private fun table(vararg entries: Pair<Int, IntArray?>): GlyphTable {
        val builder = FlatBufferBuilder()
        val offsets = entries.map { (id, codepoints) ->
            val vector = codepoints?.let {
                // A vector of 4-byte ints with 4-byte alignment, one slot per codepoint.
                builder.startVector(4, it.size, 4)
                // FlatBuffers builds vectors back to front, so the codepoints are added reversed
                // in order to read back in their given order.
                it.reversed().forEach(builder::addInt)
                builder.endVector()
            }
            // Each entry is a table with seven field slots. The id goes in slot 0 and the
            // codepoints in slot 6, which is left out when null, producing the entry the refusal
            // test needs.
            builder.startTable(7)
            builder.addInt(0, id, 0)
            if (vector != null) builder.addOffset(6, vector, 0)
            builder.endTable()
        }
        val list = builder.createVectorOfTables(offsets.toIntArray())
        // The root table has three slots, with the entry list in slot 1.
        builder.startTable(3)
        builder.addOffset(1, list, 0)
        builder.finish(builder.endTable())
        val buf = builder.dataBuffer()
        // A finished buffer starts with the root table's offset relative to its position, so
        // adding the position gives the root's absolute index.
        return GlyphTable(buf, buf.getInt(buf.position()) + buf.position())
    }

    /**
     * Field offset 4 is the vtable entry for slot 0, where the id was written.
     */
    private fun id(entry: GlyphEntry?): Int = entry!!.record().let { it.buffer.getInt(it.position + it.fieldOffset(4)) }

    @Test
    fun `entries are indexed by codepoints in a trie and by id in chars`() {
        val controller = TimerAlarmController(
            Typeface.DEFAULT,
            table(0x41 to intArrayOf(0x1F44B), 0x1F600 to intArrayOf(0x1F44B, 0x1F3FB))
        )

        val root = controller.primary as CodepointNode
        // The second entry begins with the same codepoint, so it becomes a child of the first
        // entry's node rather than a second root key.
        assertEquals(setOf(0x1F44B), root.children.keys)
        val first = root.children.getValue(0x1F44B)
        assertEquals(0x41, id(first.entry))
        assertEquals(setOf(0x1F3FB), first.children.keys)
        assertEquals(0x1F600, id(first.children.getValue(0x1F3FB).entry))
        // Each id takes two chars: 0x41 is followed by a zero char, and 0x1F600 is stored as its
        // surrogate pair.
        assertArrayEquals(charArrayOf('A', '\u0000', '\uD83D', '\uDE00'), controller.holder as CharArray)
    }

    @Test
    fun `an entry with no codepoints is refused`() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            TimerAlarmController(Typeface.DEFAULT, table(0x41 to null))
        }
        assertEquals("invalid metadata codepoint length", e.message)
    }
}
