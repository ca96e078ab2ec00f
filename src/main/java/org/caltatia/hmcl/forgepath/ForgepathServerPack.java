/*
 * Prefetches the server packs listed in config/forgepath-serverpacks.json before launch, so the
 * game finds them already on disk. prefetchTask reads up to MAX_PACKS valid records. A planning
 * task then runs plan, which calls currentSha1 for every record at once under one shared deadline.
 * Records whose file downloads/<uuid>/<sha1> already exists are settled right away, and the rest
 * become Jobs that get a SHA-1-checked download followed by settle. Each stage is flagged optional
 * and wrapped in NeverFails, so a failure only reaches report, which logs it and shows at most one
 * toast per prefetch through a shared AtomicBoolean.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.caltatia.hmcl.forgepath.intro.ForgepathIntro;
import org.caltatia.hmcl.task.FetchTask;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * 启动前预取 Forgepath server 包：把记录过的 server 包下载进 downloads/&lt;uuid&gt;/，
 * 并把 rpc-data.json 指过去。失败不影响启动，游戏联机时会自己下载。
 *
 * {@code -Dforgepath.serverpack.off=true} 可以整体关闭。
 */
public final class ForgepathServerPack {

    /** 启动器记录的 server 包列表。 */
    static final String RECORD_FILE = "forgepath-serverpacks.json";
    /** 游戏读取的 server 包路径指针。 */
    static final String RPC_FILE = "rpc-data.json";
    /** 合法 sha1;也是 downloads/<uuid>/ 里缓存文件的命名约定。 */
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");
    /** 只对前 4 条记录检查/缓存。 */
    static final int MAX_PACKS = 4;
    /** 整体关闭开关。 */
    static final boolean DISABLED = Boolean.getBoolean("forgepath.serverpack.off");

    /**
     * 任务属性键：标记"可选任务"，这些任务失败不影响启动。
     */
    public static final String OPTIONAL = "forgepath.optional";

    /**
     * 任务是否被标记为可选。
     */
    public static boolean optional(Task<?> task) {
        // Boolean.TRUE.equals treats a missing key or a non-Boolean value as not optional, so only
        // tasks passed through markOptional qualify.
        return Boolean.TRUE.equals(task.getProperties().get(OPTIONAL));
    }

    /**
     * Returns the same task so it can be flagged inline, inside the NeverFails constructor calls.
     */
    private static <T extends Task<?>> T markOptional(T task) {
        task.getProperties().put(OPTIONAL, Boolean.TRUE);
        return task;
    }

    private ForgepathServerPack() {
    }

    /** 一条 server 包记录。 */
    public record Entry(UUID uuid, String url, String sha1) {
    }

    /**
     * 需要下载的一条记录。target 是 downloads/<uuid>/<sha1>,见 {@link #cacheFile}。
     */
    record Job(Entry entry, String sha1, Path target) {
    }

    /**
     * 读记录：config/forgepath-serverpacks.json。uuid/url/sha1 缺一个或不合法的整条忽略、
     * 最多保留前 MAX_PACKS 条；文件不存在或读坏一律视作空。
     * 同时对每条有效 url 注册脱敏（见 {@link #protect(String)}）
     */
    static List<Entry> readRecords(Path runDirectory) {
        Path file = runDirectory.resolve("config").resolve(RECORD_FILE);
        List<Entry> out = new ArrayList<>();
        if (!Files.isRegularFile(file))
            return out;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // The file must be an object holding a "packs" array; any other shape gives an empty
            // list with no warning.
            if (!root.isJsonObject() || !(root.getAsJsonObject().get("packs") instanceof JsonArray packs))
                return out;
            for (JsonElement e : packs) {
                // The cap counts only accepted entries, so invalid records do not use up slots;
                // two bad records followed by five good ones yield the first four good ones.
                if (out.size() >= MAX_PACKS)
                    break;
                if (!e.isJsonObject())
                    continue;
                JsonObject o = e.getAsJsonObject();
                String id = str(o, "uuid");
                String url = str(o, "url");
                String sha1 = str(o, "sha1");
                // str trims but does not lowercase, so a record whose sha1 has uppercase hex fails
                // the pattern and is dropped.
                if (id == null || url == null || sha1 == null || !SHA1.matcher(sha1).matches()
                        || !httpUrl(url))
                    continue;
                try {
                    // UUID.fromString throws for a malformed id before add runs, so such a record
                    // is neither kept nor protected.
                    out.add(new Entry(UUID.fromString(id), url, sha1));
                    // 只对有效记录注册脱敏
                    protect(url);
                } catch (IllegalArgumentException ignored) {
                    // uuid 非法:整条忽略
                }
            }
        } catch (Exception e) {
            // Records accepted before an exception in the loop are still returned, because out is
            // returned below.
            Logger.LOG.warning("Cannot read " + RECORD_FILE + ": " + describe(e));
        }
        return out;
    }

    /** 为 url、url.sha1 以及 host 注册日志脱敏。 */
    static void protect(String url) {
        // The ".sha1" form is registered because currentSha1 fetches url + ".sha1" and exceptions
        // may carry that address.
        Logger.registerRedaction(url, "<pack url>");
        Logger.registerRedaction(url + ".sha1", "<pack url>.sha1");
        // host 单独脱敏；带端口的形式先注册
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host != null) {
                if (uri.getPort() >= 0)
                    Logger.registerRedaction(host + ":" + uri.getPort(), "<pack host>");
                Logger.registerRedaction(host, "<pack host>");
            }
        } catch (RuntimeException ignored) {
            // 格式非法的 url 取不出 host:跳过
        }
    }

    /**
     * 日志用的异常描述：沿 cause 链(最多 8 层)列出异常类名,
     * 并附上消息里第一个出现的 "HTTP nnn" 状态码;不带消息本身。
     */
    static String describe(@Nullable Throwable e) {
        // Returning "unknown" for null lets callers pass getCause() or getException() directly.
        if (e == null)
            return "unknown";
        StringBuilder names = new StringBuilder();
        String code = null;
        // The walk stops after 8 throwables or when one is its own cause, which bounds long or
        // self-referencing chains.
        for (int i = 0; e != null && i < 8; i++, e = e.getCause() == e ? null : e.getCause()) {
            if (names.length() > 0)
                names.append(" <- ");
            names.append(e.getClass().getSimpleName());
            // Only the first code found, searching from outer to inner, is kept; an IOException
            // "HTTP 404" wrapped in a RuntimeException gives "RuntimeException <- IOException
            // (HTTP 404)".
            if (code == null && e.getMessage() != null) {
                Matcher m = HTTP_CODE.matcher(e.getMessage());
                if (m.find())
                    code = m.group(1);
            }
        }
        return code == null ? names.toString() : names + " (HTTP " + code + ")";
    }

    /**
     * cause 链(最多 8 层)里有 CancellationException 或 InterruptedException 即视为取消。
     */
    static boolean cancelled(@Nullable Throwable e) {
        // Uses the same bounded walk as describe; report relies on it to log cancellations at info
        // instead of warning.
        for (int i = 0; e != null && i < 8; i++, e = e.getCause() == e ? null : e.getCause())
            if (e instanceof CancellationException || e instanceof InterruptedException)
                return true;
        return false;
    }

    /**
     * find is used with this pattern, so "HTTP " followed by three digits can appear anywhere in
     * the message.
     */
    private static final Pattern HTTP_CODE = Pattern.compile("HTTP (\\d{3})");

    /**
     * Any JSON primitive comes back as trimmed text, so numbers and booleans are read as strings;
     * a missing key, an object, an array or a blank value gives null.
     */
    private static @Nullable String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive())
            return null;
        String s = e.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    static boolean httpUrl(String url) {
        // Locale.ROOT keeps the scheme check independent of the default locale.
        String l = url.toLowerCase(Locale.ROOT);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    /**
     * 把 ETag 响应头规范化为裸 lowercase 值：
     * trim → 去 W/ 前缀 → 剥引号 → trim → lowercase；空串归一为 null。
     */
    static @Nullable String etagValue(@Nullable String etag) {
        if (etag == null)
            return null;
        String s = etag.trim();
        // W/ is removed before the quotes, so ` W/"AbC" ` becomes AbC and then abc; a bare ""
        // becomes empty and returns null.
        if (s.startsWith("W/"))
            s = s.substring(2);
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length() - 1);
        s = s.trim().toLowerCase(Locale.ROOT);
        return s.isEmpty() ? null : s;
    }

    /**
     * 校验 .sha1 响应体并规范化：trim 并转小写后须是 40 位 hex(大写允许),否则为 null。
     */
    static @Nullable String sha1Body(@Nullable String body) {
        if (body == null)
            return null;
        // Lowercasing before the match is what accepts uppercase hex; a body with a trailing
        // newline is also accepted because of the trim.
        String s = body.trim().toLowerCase(Locale.ROOT);
        return SHA1.matcher(s).matches() ? s : null;
    }

    /**
     * 取服务端当前 sha1:.sha1 与记录相同时直接采用；不同时还要求对 zip 的 HEAD 返回 2xx
     * 且 ETag(规范化后)等于该 sha1,否则为 null(本轮跳过)。
     */
    static @Nullable String currentSha1(Entry entry) {
        String sha1;
        try {
            // A body that is not a 40-hex sha1 turns into null through sha1Body and skips the
            // record below without a log line.
            sha1 = sha1Body(ForgepathRoutes.fetch(entry.url() + ".sha1", 5000));
        } catch (Exception e) {
            // .sha1 取不到:本轮跳过。url 只以 hostForLog 的形式进日志
            Logger.LOG.info("Server pack " + entry.uuid() + ": " + hostForLog(entry.url()) + " .sha1 unreachable ("
                    + describe(e) + ")");
            return null;
        }
        if (sha1 == null)
            return null;
        // An unchanged sha1 is accepted without a HEAD request.
        if (sha1.equals(entry.sha1()))
            return sha1;
        try {
            // readRecords admits only http and https URLs, so the connection is expected to be
            // HTTP; a failed cast would still land in the catch below.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) URI.create(entry.url()).toURL()
                    .openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setInstanceFollowRedirects(true);
            try {
                int code = c.getResponseCode();
                String etag = etagValue(c.getHeaderField("ETag"));
                // code / 100 == 2 accepts 200 to 299; a changed sha1 is taken only when the zip's
                // normalized ETag equals it, so servers whose ETag is not the sha1 never trigger a
                // pre-launch download.
                if (code / 100 == 2 && sha1.equals(etag))
                    return sha1;
                Logger.LOG.info("Server pack " + entry.uuid() + ": zip ETag does not match .sha1, skipping");
                return null;
            } finally {
                // Disconnecting in finally releases the connection on both the match and the
                // mismatch path.
                c.disconnect();
            }
        } catch (Exception e) {
            Logger.LOG.info("Server pack " + entry.uuid() + ": HEAD failed (" + describe(e) + ")");
            return null;
        }
    }

    /** 磁盘缓存文件：downloads/<uuid>/<sha1>。 */
    static Path cacheFile(Path runDirectory, UUID uuid, String sha1) {
        // plan uses this path to find cached files, Job.target uses it as the download
        // destination, and settle points rpc-data.json at it, so all three must agree.
        return runDirectory.resolve("downloads").resolve(uuid.toString()).resolve(sha1);
    }

    /**
     * 把 rpc-data.json 里 {@code uuid} 那条的 {@code path} 指向 {@code file}；不在则追加一条。
     * rpc-data.json 不存在或读坏时不动它。
     *
     * @return 之前指向的旧路径；已指向 {@code file}、原先没有该条或没有 path 时为 null
     */
    static synchronized @Nullable Path pointRpc(Path runDirectory, UUID uuid, Path file) throws IOException {
        Path rpc = runDirectory.resolve("config").resolve(RPC_FILE);
        // The pointer is written only into an existing rpc-data.json; this method never creates
        // the file.
        if (!Files.isRegularFile(rpc))
            return null;
        JsonObject root;
        try {
            JsonElement e = JsonParser.parseString(Files.readString(rpc, StandardCharsets.UTF_8));
            root = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            root = null;
        }
        if (root == null)
            return null;
        // A missing or non-array "packs" is replaced by a new array, which is stored back into
        // root before writing.
        JsonArray packs = root.get("packs") instanceof JsonArray a ? a : new JsonArray();
        String abs = file.toAbsolutePath().toString();
        Path before = null;
        boolean found = false;
        // Every entry with this uuid is rewritten, not just the first, and before keeps the old
        // path of the last one.
        for (JsonElement p : packs) {
            if (!p.isJsonObject())
                continue;
            JsonObject o = p.getAsJsonObject();
            if (!uuid.toString().equals(str(o, "uuid")))
                continue;
            found = true;
            String old = str(o, "path");
            // Exact string comparison against the absolute path; if any matching entry already
            // holds it, nothing is written at all.
            if (abs.equals(old))
                return null;
            if (old != null) {
                try {
                    before = Path.of(old);
                } catch (RuntimeException ignored) {
                    // 旧路径非法:不返回它
                }
            }
            o.addProperty("path", abs);
        }
        if (!found) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", uuid.toString());
            o.addProperty("path", abs);
            packs.add(o);
        }
        root.add("packs", packs);
        // 先写临时文件再原子替换
        Path tmp = rpc.resolveSibling(RPC_FILE + ".fp-tmp");
        Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, rpc, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return before;
    }

    /**
     * 删掉 downloads/<uuid> 下除 keepSha1 外、文件名是合法 sha1 的缓存；删不掉(占用)的留到下次。
     * 只清本 uuid、只删匹配 {@link #SHA1} 的文件。
     * @return 删掉几个
     */
    static int removeOlder(Path runDirectory, UUID uuid, String keepSha1) {
        Path dir = runDirectory.resolve("downloads").resolve(uuid.toString());
        int n = 0;
        if (!Files.isDirectory(dir))
            return 0;
        // The filter passes only regular files, so subdirectories are never touched.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, Files::isRegularFile)) {
            for (Path f : files) {
                String name = f.getFileName().toString();
                // Besides keepSha1, any name that is not 40 lowercase hex is left in place.
                if (!name.equals(keepSha1) && SHA1.matcher(name).matches()) {
                    try {
                        Files.deleteIfExists(f);
                        n++;
                    } catch (IOException e) {
                        // 删不掉(可能被占用)不致命;$name 是 sha1
                        Logger.LOG.info("Cannot delete old server pack " + name + " (in use?)");
                    }
                }
            }
        } catch (IOException e) {
            Logger.LOG.info("Cannot list " + dir + ": " + describe(e));
        }
        return n;
    }

    /**
     * 包落盘后或命中缓存时共用：把 rpc 指向该文件,再清理旧版本。
     */
    static void settle(Path runDirectory, Entry entry, String sha1) {
        // The pointer is moved to the new file before older versions are deleted, and cleanup runs
        // even when updating the pointer fails.
        Path file = cacheFile(runDirectory, entry.uuid(), sha1);
        try {
            pointRpc(runDirectory, entry.uuid(), file);
        } catch (IOException e) {
            Logger.LOG.warning("Cannot update " + RPC_FILE, e);
        }
        removeOlder(runDirectory, entry.uuid(), sha1);
    }

    /**
     * 并发询问每条记录当前的 sha1,在截止时间内按顺序收回答案；超时或失败的记录本轮跳过。
     * 命中磁盘缓存的直接收束,其余生成下载任务。
     *
     * @param current 给定记录,返回当前该下哪个 sha1(就是 {@link #currentSha1});
     *            null 表示该跳过本轮
     */
    static List<Job> plan(Path runDirectory, List<Entry> entries,
            java.util.function.Function<Entry, @Nullable String> current) {
        // Delegates with the default PLAN_DEADLINE_MS of 4000 ms.
        return plan(runDirectory, entries, current, PLAN_DEADLINE_MS);
    }

    /** 询问的默认截止时间(毫秒)。 */
    static final long PLAN_DEADLINE_MS = 4_000L;

    static List<Job> plan(Path runDirectory, List<Entry> entries,
            java.util.function.Function<Entry, @Nullable String> current, long deadlineMs) {
        List<Job> jobs = new ArrayList<>();
        // Returning early is needed because newFixedThreadPool rejects a pool size of zero.
        if (entries.isEmpty())
            return jobs;
        // One thread per entry, at most MAX_PACKS when fed by readRecords, so every check starts
        // at once; daemon threads do not keep the JVM alive.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(
                entries.size(),
                r -> {
                    Thread t = new Thread(r, "forgepath-serverpack-check");
                    t.setDaemon(true);
                    return t;
                });
        List<String> answers = new ArrayList<>();
        try {
            List<java.util.concurrent.Future<String>> asked = new ArrayList<>();
            for (Entry e : entries)
                asked.add(pool.submit(() -> current.apply(e)));
            // One deadline is shared by all entries: if the first answer arrives after 3000 ms of
            // a 4000 ms deadline, the next get waits at most about 1000 ms, and once time is up
            // Math.max(0, …) still collects answers that have already finished.
            long end = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(deadlineMs);
            // 答案按 entries 顺序回收,日志也按这个顺序写
            for (int i = 0; i < entries.size(); i++) {
                java.util.concurrent.Future<String> f = asked.get(i);
                String sha1 = null;
                try {
                    sha1 = f.get(Math.max(0, end - System.nanoTime()),
                            java.util.concurrent.TimeUnit.NANOSECONDS);
                } catch (java.util.concurrent.TimeoutException ex) {
                    f.cancel(true); // 取消超时未答的检查
                    Logger.LOG.info("Server pack " + entries.get(i).uuid() + ": no answer within " + deadlineMs
                            + " ms, the game downloads it on join");
                } catch (java.util.concurrent.ExecutionException ex) {
                    Logger.LOG.info("Server pack " + entries.get(i).uuid() + ": check failed ("
                            + describe(ex.getCause()) + ")");
                }
                // Timeouts and failures add null so that answers stay aligned index by index with
                // entries.
                answers.add(sha1);
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and the interruption becomes a CancellationException,
            // which cancelled recognizes.
            Thread.currentThread().interrupt();
            throw new CancellationException("server pack check cancelled");
        } finally {
            // 停掉仍在运行的检查
            pool.shutdownNow();
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            String sha1 = answers.get(i);
            if (sha1 != null) {
                // 命中磁盘缓存直接收束(指向 rpc + 清旧版)
                Path target = cacheFile(runDirectory, e.uuid(), sha1);
                // A cached file is settled synchronously on the planning thread, with no download
                // and no new hash check.
                if (Files.isRegularFile(target))
                    settle(runDirectory, e, sha1);
                else
                    jobs.add(new Job(e, sha1, target));
            }
        }
        return jobs;
    }

    /**
     * 启动前的预取任务；关闭或没有记录时返回 null。
     * 任务本身永不失败:失败只记日志并通知一次。
     */
    public static @Nullable Task<?> prefetchTask(Path runDirectory) {
        // DISABLED is read from the system property once, when the class is initialized.
        if (DISABLED)
            return null;
        List<Entry> entries = readRecords(runDirectory);
        if (entries.isEmpty())
            return null;
        // 先检查再下载,各阶段有自己的名字
        Task<List<Job>> planning = Task.supplyAsync(() -> plan(runDirectory, entries,
                ForgepathServerPack::currentSha1));
        // Each stage has its own name, so checking and downloading show up separately as progress.
        planning.setName(I18n.i18n("forgepath.serverpack.check"));
        markOptional(planning);
        // 同一次预取里的失败只通知一次
        AtomicBoolean noticed = new AtomicBoolean();
        // The outer wrapper covers both planning and the composed downloads; when no jobs are
        // left, the compose step returns null.
        return new NeverFails(noticed, markOptional(planning.thenComposeAsync(jobs -> {
            if (jobs.isEmpty())
                return null; // 没有需要下载的
            List<Task<?>> downloads = new ArrayList<>();
            for (Job job : jobs) {
                Logger.LOG.info("Server pack " + job.entry().uuid() + " changed on " + hostForLog(job.entry().url())
                        + "; downloading " + job.sha1() + " before launch");
                // The IntegrityCheck requires the downloaded file to hash to the sha1 that plan
                // chose for it.
                FileDownloadTask download = new FileDownloadTask(job.entry().url(), job.target(),
                        new FileDownloadTask.IntegrityCheck("SHA-1", job.sha1())) {
                    // plan decides whether to download and the SHA-1 check verifies the result, so
                    // FetchTask's ETag handling is turned off for this download.
                    @Override
                    protected FetchTask.EnumCheckETag shouldCheckETag() {
                        return FetchTask.EnumCheckETag.NOT_CHECK_E_TAG;
                    }
                };
                download.setName(I18n.i18n("forgepath.serverpack.download"));
                markOptional(download);
                followOnIntro(download);
                // 每个下载单独包一层,失败不影响启动;下载完成后再收束
                downloads.add(new NeverFails(noticed,
                    markOptional(download.thenRunAsync(() -> {
                        // settle runs after the download task, so the rpc pointer moves only to a
                        // file that the download step produced.
                        settle(runDirectory, job.entry(), job.sha1());
                        Logger.LOG.info("Server pack " + job.sha1() + " ready before launch");
                    }))));
            }
            // allOf combines wrappers that never fail, so one broken pack does not block the
            // others.
            return Task.allOf(downloads);
        })));
    }

    /** 把下载进度显示到 intro 的状态行,百分比不变时不更新。 */
    private static void followOnIntro(Task<?> download) {
        // A one-element array lets the lambda update the value, and -1 makes sure the first update
        // is shown even at 0%.
        final int[] last = { -1 };
        final javafx.beans.value.ChangeListener<Number> listener = (obs, oldV, newV) -> {
            // The value is clamped to 0..1 and floored, so progress 0.456 shows 45 and anything
            // above 1 shows 100.
            int pct = (int) Math.floor(Math.max(0, Math.min(1, newV.doubleValue())) * 100);
            if (pct == last[0])
                return;
            last[0] = pct;
            // last is updated even when no intro is showing, so a skipped percentage is not shown
            // later.
            ForgepathIntro intro = ForgepathIntro.current();
            if (intro != null)
                intro.status(I18n.i18n("forgepath.serverpack.intro", pct));
        };
        download.progressProperty().addListener(listener);
    }

    /** 预取失败时给用户的通知。 */
    static Consumer<String> notice = msg -> org.caltatia.hmcl.ui.FXUtils.runInFX(
            () -> org.caltatia.hmcl.ui.Controllers.showToast(msg));

    /**
     * 收束一段 prefetch 的失败：取消只记 info;否则记一条 WARNING,并且只通知一次。从不抛出。
     */
    static void report(@Nullable Exception e, AtomicBoolean noticed) {
        if (e == null)
            return;
        // The interrupted flag of the current thread also counts as a cancellation, even when the
        // exception itself is not one.
        if (cancelled(e) || Thread.currentThread().isInterrupted()) {
            Logger.LOG.info("Server pack prefetch cancelled (" + describe(e) + ")");
            return;
        }
        Logger.LOG.warning("Server pack prefetch failed; the game will download it on join (" + describe(e) + ")");
        // compareAndSet lets only the first failing wrapper show the toast when several downloads
        // fail together.
        if (noticed.compareAndSet(false, true))
            notice.accept(I18n.i18n("forgepath.serverpack.failed"));
    }

    /**
     * 日志用的 host 标识：host 的哈希;取不出时只写占位。
     */
    static String hostForLog(String url) {
        try {
            // A URL with no host makes getHost return null, and the NullPointerException falls
            // back to the placeholder; the hex hash lets log lines tell hosts apart without naming
            // them.
            return "<pack host:" + Integer.toHexString(URI.create(url).getHost().hashCode()) + ">";
        } catch (RuntimeException e) {
            return "<pack host>";
        }
    }

    /**
     * 包装任务：内部任务的失败不向上传递,只在执行时报告,并清掉 intro 的状态行。
     */
    static final class NeverFails extends Task<Void> {
        private final Task<?> inner;
        private final AtomicBoolean noticed;

        NeverFails(AtomicBoolean noticed, Task<?> inner) {
            this.noticed = noticed;
            this.inner = inner;
            // Copying the inner name keeps the stage label shown while the wrapper runs.
            setName(inner.getName());
            setSignificance(Task.TaskSignificance.MINOR);
        }

        @Override
        public Collection<Task<?>> getDependents() {
            // inner is returned as a dependent, not a dependency, and isRelyingOnDependents
            // returns false, so execute still runs after inner fails; this is how the failure is
            // absorbed.
            return List.of(inner);
        }

        @Override
        public boolean isRelyingOnDependents() {
            return false;
        }

        @Override
        public void execute() {
            ForgepathIntro intro = ForgepathIntro.current();
            // Clears the status line that followOnIntro may have filled with a download
            // percentage.
            if (intro != null)
                intro.status(null);
            // On success getException is null and report returns at once.
            report(inner.getException(), noticed);
        }
    }

}
