package org.caltatia.hmcl.game;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What the launch needs to start an instance, merged from its game components and stored as
 * {@code versions/<id>/<id>.json}.
 */
public final class GameInstanceManifest {
    private final String id;
    @Nullable
    private final String mainClass;
    @Nullable
    private final Artifact client;
    private final List<Library> libraries;
    private final List<String> jvmArguments;
    private final List<String> gameArguments;
    private final List<Component> components;
    private final boolean isolated;

    public GameInstanceManifest(String id, @Nullable String mainClass, @Nullable Artifact client,
                                List<Library> libraries, List<String> jvmArguments, List<String> gameArguments,
                                List<Component> components, boolean isolated) {
        this.id = id;
        this.mainClass = mainClass;
        this.client = client;
        // List.copyOf stores unmodifiable copies and throws NullPointerException for a null list
        // or null element, so callers must pass non-null lists.
        this.libraries = List.copyOf(libraries);
        this.jvmArguments = List.copyOf(jvmArguments);
        this.gameArguments = List.copyOf(gameArguments);
        this.components = List.copyOf(components);
        this.isolated = isolated;
    }

    /** An empty manifest for the instance {@code id}. */
    public static GameInstanceManifest empty(String id) {
        // No main class, no client jar, not isolated.
        return new GameInstanceManifest(id, null, null, List.of(), List.of(), List.of(), List.of(), false);
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getMainClass() {
        return mainClass;
    }

    /** The game jar's download; the jar itself lies at {@link GameRepositoryLayout#getClientJar}. */
    @Nullable
    public Artifact getClient() {
        return client;
    }

    public List<Library> getLibraries() {
        return orEmpty(libraries);
    }

    public List<String> getJvmArguments() {
        return orEmpty(jvmArguments);
    }

    public List<String> getGameArguments() {
        return orEmpty(gameArguments);
    }

    /** The components this manifest was merged from, in order. */
    public List<Component> getComponents() {
        return orEmpty(components);
    }

    /** Whether the game runs in the instance root rather than in the repository's base directory. */
    public boolean isIsolated() {
        return isolated;
    }

    /**
     * Everything but the id is kept, including the recorded components.
     */
    public GameInstanceManifest withId(String newId) {
        return new GameInstanceManifest(newId, mainClass, client, getLibraries(), getJvmArguments(),
                getGameArguments(), getComponents(), isolated);
    }

    public GameInstanceManifest withIsolation(boolean isolated) {
        return new GameInstanceManifest(id, mainClass, client, getLibraries(), getJvmArguments(),
                getGameArguments(), getComponents(), isolated);
    }

    /**
     * This manifest with {@code component} merged in: a main class or client jar it names replaces
     * the earlier one, its libraries and arguments are appended.
     */
    public GameInstanceManifest merge(Component component) {
        // Libraries are appended without removing duplicates, so one named by two components
        // appears twice.
        List<Library> mergedLibraries = new ArrayList<>(getLibraries());
        // A list the server left out (null) merges as empty.
        mergedLibraries.addAll(orEmpty(component.libraries()));
        List<String> jvm = new ArrayList<>(getJvmArguments());
        jvm.addAll(orEmpty(component.jvmArguments()));
        List<String> game = new ArrayList<>(getGameArguments());
        game.addAll(orEmpty(component.gameArguments()));
        List<Component> merged = new ArrayList<>(getComponents());
        // Only id and version are recorded, so the component's libraries and arguments are not
        // stored a second time.
        merged.add(new Component(component.id(), component.version(), null, null, null, null, null));
        // A non-null main class or client replaces the current one, so the last component naming
        // one wins. Merging B's main class over A gives B, and a later component with none keeps
        // B.
        return new GameInstanceManifest(id,
                component.mainClass() != null ? component.mainClass() : mainClass,
                component.client() != null ? component.client() : client,
                mergedLibraries, jvm, game, merged, isolated);
    }

    /** A downloadable file with its SHA-1 and size. */
    public record Artifact(String url, String sha1, long size) {
    }

    /** A library jar, stored as {@code libraries/<path>}. */
    public record Library(String name, String path, @Nullable String url, @Nullable String sha1, long size) {
    }

    /**
     * A game component as the components server describes it; inside a merged manifest only its
     * id and version are kept. Lists the server leaves out are null.
     */
    public record Component(String id, String version, @Nullable String mainClass, @Nullable Artifact client,
                            @Nullable List<Library> libraries, @Nullable List<String> jvmArguments,
                            @Nullable List<String> gameArguments) {
    }

    /**
     * Null becomes an empty immutable list.
     */
    private static <T> List<T> orEmpty(@Nullable List<T> list) {
        return list == null ? List.of() : list;
    }
}
