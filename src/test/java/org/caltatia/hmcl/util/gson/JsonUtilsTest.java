package org.caltatia.hmcl.util.gson;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import org.caltatia.hmcl.util.PortablePath;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonUtilsTest {
    @Test
    void readsLocalRecordsAndRejectsBadJson() {
        record Reply(boolean success, String country_code) {
        }
        Reply reply = JsonUtils.fromNonNullJson("{\"success\":true,\"country_code\":\"TW\"}", Reply.class);
        assertEquals("TW", reply.country_code());
        assertThrows(JsonParseException.class, () -> JsonUtils.fromNonNullJson("null", Reply.class));
        assertNull(JsonUtils.fromMaybeMalformedJson("{oops", Reply.class));
    }

    @Test
    void portablePathsAreStoredAsStrings() {
        List<PortablePath> paths = List.of(PortablePath.fromPath(Path.of("/games/forgepath")));
        String json = JsonUtils.GSON.toJson(paths);
        assertEquals("[\"/games/forgepath\"]", json.replaceAll("\\s", ""));
        List<PortablePath> back = JsonUtils.GSON.fromJson(json, new TypeToken<List<PortablePath>>() {}.getType());
        assertEquals(Path.of("/games/forgepath"), back.get(0).toPath());
    }
}
