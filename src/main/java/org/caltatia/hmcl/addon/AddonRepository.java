package org.caltatia.hmcl.addon;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.jetbrains.annotations.Nullable;

/** Client of the addon repository, a server with Modrinth's v2 API ({@code -Dforgepath.addons.url}). */
public final class AddonRepository {
    public static final String DEFAULT_URL = "https://api.modrinth.com";

    private final String baseUrl;
    private final RemoteAddon.Source source = new RemoteAddon.Source(this);

    public AddonRepository(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** The repository at {@code -Dforgepath.addons.url}, read on each call. */
    public static AddonRepository fromProperty() {
        return new AddonRepository(System.getProperty("forgepath.addons.url", DEFAULT_URL));
    }

    /** Projects of {@code projectType} ("mod", "resourcepack", "shader") matching the query, best first. */
    public List<RemoteAddon> search(DownloadProvider provider, String projectType, String query, int limit) throws IOException {
        String facets = "[[\"project_type:" + projectType + "\"]]";
        JsonObject result = get(provider, "/v2/search?query=" + encode(query)
                + "&facets=" + encode(facets) + "&limit=" + limit).getAsJsonObject();
        List<RemoteAddon> addons = new ArrayList<>();
        for (JsonElement hit : result.getAsJsonArray("hits")) {
            addons.add(addon(hit.getAsJsonObject()));
        }
        return addons;
    }

    /** The project with this id or slug. */
    public RemoteAddon getAddon(DownloadProvider provider, String idOrSlug) throws IOException {
        return addon(get(provider, "/v2/project/" + encode(idOrSlug)).getAsJsonObject());
    }

    /** Every version of the project that has a file; in the repository's order (newest first). */
    public Stream<RemoteAddon.Version> getRemoteVersionsById(DownloadProvider provider, String id) throws IOException {
        List<RemoteAddon.Version> versions = new ArrayList<>();
        for (JsonElement e : get(provider, "/v2/project/" + encode(id) + "/version").getAsJsonArray()) {
            @Nullable RemoteAddon.Version v = version(e.getAsJsonObject());
            if (v != null) {
                versions.add(v);
            }
        }
        return versions.stream();
    }

    /** GETs the path from the first candidate URL that answers. */
    private JsonElement get(DownloadProvider provider, String path) throws IOException {
        IOException failure = null;
        for (URI uri : provider.getDownloadCandidates(baseUrl + path)) {
            try {
                return JsonParser.parseString(NetworkUtils.doGet(uri.toString()));
            } catch (IOException e) {
                failure = e;
            } catch (JsonParseException | IllegalStateException e) {
                failure = new IOException("Bad answer from " + uri, e);
            }
        }
        throw failure != null ? failure : new IOException("No URL for " + baseUrl + path);
    }

    private static RemoteAddon addon(JsonObject o) {
        String id = o.has("project_id") ? o.get("project_id").getAsString() : o.get("id").getAsString();
        return new RemoteAddon(id, o.get("slug").getAsString(), o.get("title").getAsString(), string(o, "description", ""));
    }

    /** A version with its primary file (else its first one); null when it has no file. */
    @Nullable
    private RemoteAddon.Version version(JsonObject o) {
        JsonArray files = o.getAsJsonArray("files");
        if (files == null || files.isEmpty()) {
            return null;
        }
        JsonObject file = files.get(0).getAsJsonObject();
        for (JsonElement e : files) {
            JsonElement primary = e.getAsJsonObject().get("primary");
            if (primary != null && primary.isJsonPrimitive() && primary.getAsBoolean()) {
                file = e.getAsJsonObject();
                break;
            }
        }
        @Nullable JsonObject hashes = file.has("hashes") ? file.getAsJsonObject("hashes") : null;
        RemoteAddon.File remoteFile = new RemoteAddon.File(file.get("filename").getAsString(),
                file.get("url").getAsString(), hashes == null ? null : string(hashes, "sha1", null));

        List<AddonLoader> loaders = new ArrayList<>();
        for (String name : strings(o.getAsJsonArray("loaders"))) {
            loaders.add(AddonLoader.of(name));
        }
        List<RemoteAddon.Dependency> dependencies = new ArrayList<>();
        if (o.has("dependencies")) {
            for (JsonElement e : o.getAsJsonArray("dependencies")) {
                JsonObject d = e.getAsJsonObject();
                dependencies.add(new RemoteAddon.Dependency(
                        RemoteAddon.DependencyType.valueOf(d.get("dependency_type").getAsString().toUpperCase(Locale.ROOT)),
                        string(d, "project_id", null), source));
            }
        }
        return new RemoteAddon.Version(o.get("id").getAsString(), string(o, "name", ""), string(o, "version_number", ""), strings(o.getAsJsonArray("game_versions")),
                loaders, Instant.parse(o.get("date_published").getAsString()), remoteFile, dependencies);
    }

    private static List<String> strings(@Nullable JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            array.forEach(e -> list.add(e.getAsString()));
        }
        return list;
    }

    /** A string member; {@code fallback} when it is missing or JSON null. */
    private static String string(JsonObject o, String key, @Nullable String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
