/*
 * Stand-in for the app's web service, for tests and local runs: the script store and its feeds (list pages,
 * create, download, update with merge, rename, delete with tombstones) and comments, kept in memory.
 * Called by StubServer with its lock held.
 */
package com.taldevik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Scripts {

    static final String FULL = "/feeds/default/private/full";
    static final String TYPE = "application/x-taldevik-script+xml; taldevikType=";
    static final int DEFAULT_PAGE_SIZE = 5;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    static int pageSize = DEFAULT_PAGE_SIZE;
    static final Map<String, Entry> byId = new LinkedHashMap<>();
    private static long seq, lastId, lastComment;

    static final class Entry {
        final String id, owner, published;
        String title, type, text, etag, updated;
        long seq, updatedSeconds;
        boolean deleted;
        final Map<String, Boolean> shares = new HashMap<>();   // email -> read only
        final Map<String, String> history = new HashMap<>();   // etag -> text, the bases of later merges
        final List<JSONObject> comments = new ArrayList<>();

        Entry(String id, String owner) {
            this.id = id;
            this.owner = owner;
            this.published = ISO.format(Instant.now());
        }
    }

    static void reset() {
        byId.clear();
        pageSize = DEFAULT_PAGE_SIZE;
    }

    static Entry create(String owner, String title, String type, String text) {
        Entry e = new Entry("s" + (++lastId) + Long.toString(System.nanoTime() % 1000000, 36), owner);
        e.title = title;
        e.type = TYPE + shortType(type, "screenplay");
        setText(e, text);
        byId.put(e.id, e);
        return e;
    }

    static void share(String id, String email, boolean readOnly) {
        Entry e = byId.get(id);
        e.shares.put(email, readOnly);
        touch(e);
    }

    static JSONObject comment(Entry e, String author, String body) {
        JSONObject c = StubServer.obj("id", "c" + (++lastComment), "author", author, "body", body,
                "published", ISO.format(Instant.now()), "deleted", 0);
        e.comments.add(c);
        return c;
    }

    /** Everything under /feeds/default/private/full, for a signed-in user. */
    static void handle(StubServer.Req r) throws Exception {
        String rest = r.path.substring(FULL.length()), m = r.method;
        if ((rest.isEmpty() || rest.equals("/")) && m.equals("POST")) {
            String title = StubServer.percentDecode(r.header("Slug") == null ? "" : r.header("Slug")).trim();
            Entry e = create(r.user, title.isEmpty() ? "Untitled" : title, r.header("Content-Type"),
                    r.text(StandardCharsets.UTF_8));
            StubServer.json(r.ex, 201, record(e, r, false));
            return;
        }
        if (rest.equals("/-/script") && m.equals("GET")) {
            list(r);
            return;
        }
        String[] parts = rest.substring(1).split("/");
        Entry e = byId.get(parts[0]);
        String sub = parts.length == 2 ? parts[1] : parts.length == 1 ? "" : "?";
        if (e == null || !canSee(e, r.user) || (e.deleted && !(sub.isEmpty() && m.equals("DELETE")))) {
            StubServer.json(r.ex, 404, StubServer.obj("status", "0", "error", "No such script"));
        } else if (sub.isEmpty() && m.equals("GET")) {
            StubServer.json(r.ex, 200, record(e, r, false));
        } else if (sub.isEmpty() && m.equals("PUT")) {
            JSONObject in = r.json();
            if (!canWrite(e, r.user)) StubServer.error(r.ex, 403, "This script is read only");
            else if (in == null || !in.has("title")) StubServer.error(r.ex, 400, "A title is required");
            else {
                e.title = StubServer.percentDecode(in.getString("title"));
                touch(e);
                StubServer.json(r.ex, 200, record(e, r, false));
            }
        } else if (sub.isEmpty() && m.equals("DELETE")) {
            if (!e.owner.equals(r.user)) {
                StubServer.json(r.ex, 403, StubServer.obj("status", "0", "error", "Only the owner can delete"));
                return;
            }
            if (!e.deleted) {
                e.deleted = true;
                touch(e);
            }
            StubServer.json(r.ex, 200, StubServer.obj("status", "1"));
        } else if (sub.equals("media") && m.equals("GET")) {
            r.ex.getResponseHeaders().set("ETag", e.etag);
            StubServer.send(r.ex, 200, "application/xhtml+xml; charset=UTF-8", e.text.getBytes(StandardCharsets.UTF_8));
        } else if (sub.equals("media") && m.equals("PUT")) {
            update(r, e);
        } else if (sub.equals("comments") && m.equals("GET")) {
            StubServer.json(r.ex, 200, StubServer.obj("items", new JSONArray(e.comments)));
        } else if (sub.equals("comments") && m.equals("POST")) {
            JSONObject in = r.json();
            if (in == null || !in.has("body")) StubServer.error(r.ex, 400, "A comment body is required");
            else StubServer.json(r.ex, 201, comment(e, r.user, in.getString("body")));
        } else {
            StubServer.error(r.ex, 404, "Not found");
        }
    }

    /**
     * The user's own and shared scripts changed at or after modified-since (tombstones too), oldest change
     * first, a page at a time. The next-key token "sinceSeconds_lastSeq" carries the filter and the position.
     */
    private static void list(StubServer.Req r) throws Exception {
        long since = 0, after = 0;
        String token = r.query.get("next-key");
        if (token != null) {
            Matcher t = Pattern.compile("(\\d+)_(\\d+)").matcher(token);
            if (!t.matches()) {
                StubServer.error(r.ex, 404, "Unknown next-key");
                return;
            }
            since = Long.parseLong(t.group(1));
            after = Long.parseLong(t.group(2));
        } else if (r.query.get("modified-since") != null) {
            since = parseTime(r.query.get("modified-since"));
        }
        List<Entry> hits = new ArrayList<>();
        for (Entry e : byId.values())
            if (canSee(e, r.user) && e.seq > after && e.updatedSeconds >= since) hits.add(e);
        hits.sort((a, b) -> Long.compare(a.seq, b.seq));
        JSONArray items = new JSONArray();
        for (Entry e : hits.subList(0, Math.min(pageSize, hits.size()))) items.put(record(e, r, true));
        JSONObject out = StubServer.obj("items", items);
        if (hits.size() > pageSize) out.put("next_key", since + "_" + hits.get(pageSize - 1).seq);
        StubServer.json(r.ex, 200, out);
    }

    /** Replace, or merge into the current text when the client's base (its etag) is not the current one. */
    private static void update(StubServer.Req r, Entry e) throws Exception {
        if (!canWrite(e, r.user)) {
            StubServer.error(r.ex, 403, "This script is read only");
            return;
        }
        String base = r.header("X-Taldevik-Original-SHA1"), text = r.text(StandardCharsets.UTF_8);
        boolean merged = base != null && !base.isEmpty() && !base.equals(e.etag);
        if (merged) text = merge(e.history.get(base), e.text, text);
        e.type = TYPE + shortType(r.header("Content-Type"), shortType(e.type, "screenplay"));
        setText(e, text);
        JSONObject out = record(e, r, false);
        if (merged) out.put("updateResult", "merged");
        StubServer.json(r.ex, 200, out);
    }

    /** The script record; readonly and deleted (integers) only in list items. */
    private static JSONObject record(Entry e, StubServer.Req r, boolean listItem) throws Exception {
        String self = r.base() + FULL + "/" + e.id;
        StubServer.Account owner = StubServer.accounts.get(e.owner);
        String author = owner == null || owner.displayName().isEmpty() ? e.owner : owner.displayName();
        JSONObject o = StubServer.obj("id", e.id, "title", e.title, "content", self + "/media", "self", self,
                "author", author, "edit", self, "size", e.text.getBytes(StandardCharsets.UTF_8).length,
                "kind", "script", "updated", e.updated, "owner", e.owner, "parent", "", "published", e.published,
                "xattr", "", "etag", e.etag, "editMedia", self + "/media", "type", e.type, "parentTitle", "");
        if (listItem) {
            o.put("readonly", canWrite(e, r.user) ? 0 : 1);
            o.put("deleted", e.deleted ? 1 : 0);
        }
        return o;
    }

    private static boolean canSee(Entry e, String user) {
        return e.owner.equals(user) || e.shares.containsKey(user);
    }

    private static boolean canWrite(Entry e, String user) {
        return e.owner.equals(user) || Boolean.FALSE.equals(e.shares.get(user));
    }

    private static void setText(Entry e, String text) {
        e.text = text;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            e.etag = hex.toString();
        } catch (java.security.NoSuchAlgorithmException x) {
            throw new IllegalStateException(x);
        }
        e.history.put(e.etag, text);
        touch(e);
    }

    private static void touch(Entry e) {
        e.seq = ++seq;
        e.updatedSeconds = Instant.now().getEpochSecond();
        e.updated = ISO.format(Instant.ofEpochSecond(e.updatedSeconds));
    }

    /** "screenplay" from "...; taldevikType=screenplay" (or a bare short type); else the fallback. */
    private static String shortType(String type, String fallback) {
        if (type == null || type.trim().isEmpty() || type.contains("/") && !type.contains("taldevikType="))
            return fallback;
        int at = type.indexOf("taldevikType=");
        String t = (at >= 0 ? type.substring(at + 13) : type).split(";")[0].trim();
        return t.isEmpty() ? fallback : t;
    }

    /** Seconds since the epoch of the client's ISO time; 0 (everything) when it cannot be read. */
    private static long parseTime(String s) {
        for (DateTimeFormatter f : new DateTimeFormatter[]{DateTimeFormatter.ISO_OFFSET_DATE_TIME,
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]XX")}) {
            try {
                return OffsetDateTime.parse(s.trim(), f).toEpochSecond();
            } catch (Exception ignored) {
            }
        }
        try {
            return LocalDateTime.parse(s.trim()).toEpochSecond(ZoneOffset.UTC);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- merge ------------------------------------------------------------------------------------------------

    private static final Pattern PARA = Pattern.compile("<p\\b[^>]*?(?:/>|>.*?</p>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern ID = Pattern.compile("\\sid\\s*=\\s*[\"']([^\"']*)[\"']");

    /** The <p> elements by id (by position when without one), in text order. */
    private static Map<String, String> paragraphs(String text) {
        Map<String, String> ps = new LinkedHashMap<>();
        if (text == null) return ps;
        Matcher p = PARA.matcher(text);
        while (p.find()) {
            Matcher id = ID.matcher(p.group().substring(0, p.group().indexOf('>') + 1));
            ps.put(id.find() ? id.group(1) : "#" + ps.size(), p.group());
        }
        return ps;
    }

    /**
     * Paragraph-wise three-way merge of the client's text into the server's, against the base the client
     * started from (null when unknown, then nothing counts as unchanged). A paragraph changed on one side only
     * takes that change; changed on both sides, both versions are kept (the client's without its id); deleted on
     * one side and unchanged on the other, it goes; new client paragraphs go after their predecessor. The result
     * keeps the client's document around the paragraphs.
     */
    static String merge(String base, String server, String client) {
        Map<String, String> b = paragraphs(base), s = paragraphs(server), c = paragraphs(client);
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, String> se : s.entrySet()) {
            String id = se.getKey(), sv = se.getValue(), cv = c.get(id), bv = b.get(id);
            if (cv == null) {
                if (!sv.equals(bv)) out.add(new String[]{id, sv});
            } else if (cv.equals(sv) || cv.equals(bv)) {
                out.add(new String[]{id, sv});
            } else if (sv.equals(bv)) {
                out.add(new String[]{id, cv});
            } else {
                out.add(new String[]{id, sv});
                out.add(new String[]{id + "'", ID.matcher(cv).replaceFirst("")});
            }
        }
        int at = 0;
        for (Map.Entry<String, String> ce : c.entrySet()) {
            String id = ce.getKey(), cv = ce.getValue();
            int i = 0;
            while (i < out.size() && !out.get(i)[0].equals(id)) i++;
            if (i < out.size()) at = i + 1;
            else if (!s.containsKey(id) && !cv.equals(b.get(id))) out.add(at++, new String[]{id, cv});
        }
        String doc = c.isEmpty() ? server : client;
        Matcher p = PARA.matcher(doc);
        if (!p.find()) return client;
        int start = p.start(), end = p.end();
        while (p.find()) end = p.end();
        StringBuilder merged = new StringBuilder(doc.substring(0, start));
        for (String[] para : out) merged.append(para[1]);
        return merged.append(doc.substring(end)).toString();
    }
}
