// Stand-in (test scope): the card holder whose card the camera and chip stand-ins carry, read from a
// holder file (stubs/holder.json format). The backend stand-in answers from it what it cannot compute.
package finos.stub.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class Holder {
    private final Map<String, Object> fields;

    private Holder(Map<String, Object> fields) {
        this.fields = fields;
    }

    public static Holder read(Path file) throws IOException {
        return new Holder(Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
    }

    /** A field of the holder file ("" when absent). */
    public String get(String name) {
        Object v = fields.get(name);
        return v == null ? "" : v.toString();
    }
}
