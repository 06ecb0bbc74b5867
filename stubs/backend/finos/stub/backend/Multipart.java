// Stand-in (test scope): reads a multipart/form-data request body for the eKYC backend stand-in.
package finos.stub.backend;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Multipart {
    /** One form part's bytes. */
    static final class Part {
        final byte[] bytes;

        Part(byte[] bytes) {
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** Parts by form name; throws IllegalArgumentException when the type is not multipart or has no boundary. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = unquote(p.substring(9));
            }
        }
        if (boundary == null) throw new IllegalArgumentException("multipart body expected");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            // The next part starts wherever "--" plus the boundary occurs, even mid-line, whereas
            // RFC 2046 counts a delimiter only when it follows a line break.
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0 || !line.substring(0, colon).trim().equalsIgnoreCase("content-disposition")) continue;
                for (String param : line.substring(colon + 1).split(";")) {
                    String p = param.trim();
                    if (p.startsWith("name=")) name = unquote(p.substring(5));
                }
            }
            byte[] bytes = new byte[Math.max(0, end - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, bytes, 0, bytes.length);
            // A later part with the same name replaces the earlier one, though RFC 7578 lets one
            // form name carry several parts.
            if (name != null) parts.put(name, new Part(bytes));
            pos = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static String unquote(String v) {
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
