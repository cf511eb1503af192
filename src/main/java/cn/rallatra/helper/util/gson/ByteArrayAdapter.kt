package cn.rallatra.helper.util.gson

import cn.rallatra.helper.util.HexUtil
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Writes a byte array as hex text ("0AFF") and reads it back; null stays null.
 */
class ByteArrayAdapter : TypeAdapter<ByteArray>() {
    override fun write(out: JsonWriter, value: ByteArray?) {
        out.value(HexUtil.byteArray2HexStr(value))
    }

    override fun read(reader: JsonReader): ByteArray? {
        // The null token is consumed, so the reader moves past it before returning null.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return HexUtil.str2HexArray(reader.nextString())
    }
}
