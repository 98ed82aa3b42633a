package unnamed

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A FlatBuffers table of the emoji metadata: the list (field 6) of entries, each with an id (field 4)
 * and codepoints (field 16).
 */
class GlyphTable(buffer: ByteBuffer, position: Int) : Table() {

    init {
        __reset(position, buffer)
    }

    val position: Int
        get() = bb_pos

    val buffer: ByteBuffer
        get() = bb

    fun fieldOffset(vtableOffset: Int): Int = __offset(vtableOffset)

    /** The start of the vector in the given field, past its length. */
    fun vectorStart(vtableOffset: Int): Int {
        val start = fieldOffset(vtableOffset) + position
        return buffer.getInt(start) + start + 4
    }
}

/** The index-th entry of a controller's metadata table. */
class GlyphEntry(private val controller: TimerAlarmController, private val index: Int) {

    fun record(): GlyphTable {
        val element = (controller.source as GlyphTable).vectorStart(6) + index * 4
        val buffer = (controller.source as GlyphTable).buffer
        return GlyphTable(buffer, element + buffer.getInt(element))
    }

    fun codepointAt(position: Int): Int {
        val record = record()
        return record.buffer.getInt(record.vectorStart(16) + position * 4)
    }
}

/** A trie node: its children by codepoint and the entry whose codepoints end here. */
class CodepointNode(capacity: Int) {

    val children = HashMap<Int, CodepointNode>(capacity)

    var entry: GlyphEntry? = null

    fun insert(entry: GlyphEntry, start: Int, end: Int) {
        val child = children.getOrPut(entry.codepointAt(start)) { CodepointNode(1) }
        if (start < end) child.insert(entry, start + 1, end) else child.entry = entry
    }
}
