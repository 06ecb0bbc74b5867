/*
 * Parses a BER-TLV encoded DG13 from a stream into holder fields, all inside the constructor. init
 * reads the whole stream and checks the outer tag, then parseElements walks the content. Every
 * SEQUENCE or SET is first tried as a field by parseField, and if it does not start with an
 * INTEGER it is recursed into. readTag and readValue do the TLV decoding for both, and their
 * IllegalArgumentException on truncated input escapes the constructor. Fields are set only by
 * parseField, so each keeps the last value met for its index and stays null otherwise.
 */
package finos.sdk.core.model.response.nfc

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * DG13 of the chip ID card: the holder's personal data. The group (tag 0x6D) holds one SEQUENCE
 * per field, `{INTEGER index, UTF8String value}`; index 13 carries two values, father then
 * mother. Nested constructed elements are walked as well.
 */
class DG13File(inputStream: InputStream) {

    /** The DG13 bytes as read; null when nothing was read. */
    val data: Encoded?

    var cardNumber: String? = null
        private set
    var name: String? = null
        private set
    var dateOfBirth: String? = null
        private set
    var sex: String? = null
        private set
    var nationality: String? = null
        private set
    var nation: String? = null
        private set
    var religion: String? = null
        private set
    var hometown: String? = null
        private set
    var address: String? = null
        private set
    var character: String? = null
        private set
    var issueDate: String? = null
        private set
    var expiredDate: String? = null
        private set
    var fatherName: String? = null
        private set
    var motherName: String? = null
        private set
    var partnerName: String? = null
        private set
    var previousNumber: String? = null
        private set

    /** Raw bytes of the data group. */
    class Encoded(val encoded: ByteArray)

    init {
        val bytes = inputStream.readBytes()
        /**
         * An empty stream is not an error: data and every field stay null.
         */
        data = if (bytes.isEmpty()) null else Encoded(bytes)
        if (bytes.isNotEmpty()) {
            val input = ByteArrayInputStream(bytes)
            val tag = readTag(input)
            // A wrong outer tag throws IllegalArgumentException out of the constructor.
            require(tag == DG13_TAG) { "Not a DG13 (tag 0x${Integer.toHexString(tag)})" }
            parseElements(readValue(input))
        }
    }

    private fun parseElements(content: ByteArray) {
        val input = ByteArrayInputStream(content)
        while (input.available() > 0) {
            val tag = readTag(input)
            val value = readValue(input)
            // Primitive elements and other tags at this level are skipped whole, because readValue
            // has already consumed their bytes.
            if (tag == SEQUENCE_TAG || tag == SET_TAG) {
                // A SEQUENCE or SET that is not a field is treated as a container, so fields
                // nested at any depth are still found.
                if (!parseField(value)) parseElements(value)
            }
        }
    }

    /** Reads `{INTEGER index, UTF8String...}`; false when [content] does not start with an INTEGER. */
    private fun parseField(content: ByteArray): Boolean {
        val input = ByteArrayInputStream(content)
        if (input.available() == 0 || readTag(input) != INTEGER_TAG) return false
        // The index is the INTEGER's bytes read big-endian, each byte unsigned, so 0x01 gives 1
        // and 0x00 0x0D gives 13. Indexes outside 1 to 15 are read but set nothing.
        val index = readValue(input).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
        val values = mutableListOf<String>()
        while (input.available() > 0) {
            val tag = readTag(input)
            val value = readValue(input)
            // Values that are not UTF8String are skipped, so they do not shift the father and
            // mother positions.
            if (tag == UTF8_STRING_TAG) values.add(String(value, Charsets.UTF_8))
        }
        // An empty string is stored as null, and so is a field with no UTF8String.
        val first = values.firstOrNull()?.takeIf { it.isNotEmpty() }
        when (index) {
            1 -> cardNumber = first
            2 -> name = first
            3 -> dateOfBirth = first
            4 -> sex = first
            5 -> nationality = first
            6 -> nation = first
            7 -> religion = first
            8 -> hometown = first
            9 -> address = first
            10 -> character = first
            11 -> issueDate = first
            12 -> expiredDate = first
            // Only index 13 uses a second value; extra values under the other indexes are dropped.
            13 -> {
                fatherName = first
                motherName = values.getOrNull(1)?.takeIf { it.isNotEmpty() }
            }
            14 -> partnerName = first
            15 -> previousNumber = first
        }
        return true
    }

    private fun readTag(input: InputStream): Int {
        var tag = input.read()
        if (tag < 0) throw IllegalArgumentException("Truncated DG13")
        // A first byte whose low five bits are all set means the tag number continues in further
        // bytes. All tag bytes are packed into one Int, so 0x5F 0x1F becomes 0x5F1F.
        if (tag and 0x1F == 0x1F) {
            // Multi-byte tag number: continuation bytes have bit 8 set.
            var b: Int
            do {
                b = input.read()
                if (b < 0) throw IllegalArgumentException("Truncated DG13")
                tag = (tag shl 8) or b
            } while (b and 0x80 != 0)
        }
        return tag
    }

    private fun readValue(input: InputStream): ByteArray {
        val first = input.read()
        if (first < 0) throw IllegalArgumentException("Truncated DG13")
        // In the short form a first byte below 0x80 is the length itself. In the long form the low
        // seven bits count the length bytes that follow, so 0x82 0x01 0x00 gives 256.
        val length = if (first and 0x80 == 0) {
            first
        } else {
            var len = 0
            repeat(first and 0x7F) {
                val b = input.read()
                if (b < 0) throw IllegalArgumentException("Truncated DG13")
                len = (len shl 8) or b
            }
            len
        }
        val value = ByteArray(length)
        var read = 0
        // An InputStream read may return fewer bytes than asked, so the loop runs until the value
        // is full; an early end throws.
        while (read < length) {
            val n = input.read(value, read, length - read)
            if (n < 0) throw IllegalArgumentException("Truncated DG13")
            read += n
        }
        return value
    }

    /**
     * Single-byte tags compared against readTag's packed result.
     */
    private companion object {
        const val DG13_TAG = 0x6D
        const val SEQUENCE_TAG = 0x30
        const val SET_TAG = 0x31
        const val INTEGER_TAG = 0x02
        const val UTF8_STRING_TAG = 0x0C
    }
}
