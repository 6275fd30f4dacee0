/*
 * Part of the backend stand-in (see BackendServer): the in-memory store of documents with
 * revisions, attachments and a change sequence, from which the change feed is read.
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every change (create, update, delete, attachment change) gives the document a new revision and
 * the next sequence number; a feed asks for the documents whose sequence is above the one it last
 * saw. Deleted documents stay as tombstones so later feeds can show them. Not thread-safe: the
 * server calls it under its own lock.
 */
final class DocumentStore {

    static final class Attachment {
        final String name;
        String contentType;
        long rev;
        byte[] data;

        Attachment(String name, String contentType, long rev, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.rev = rev;
            this.data = data;
        }
    }

    static final class Doc {
        final String solution;
        final String id;
        String type;
        String launchable = "";
        /** Only this user sees the document; null means every user of the solution. */
        String owner;
        long rev;
        long seq;
        boolean deleted;
        JsonObject content = new JsonObject();
        final Map<String, Attachment> attachments = new LinkedHashMap<>();

        Doc(String solution, String id) {
            this.solution = solution;
            this.id = id;
        }
    }

    private final Map<String, Doc> docs = new LinkedHashMap<>();
    private long seq;

    private static String key(String solution, String id) {
        return solution + "\u0000" + id;
    }

    /** The document, deleted ones included, or null. */
    Doc get(String solution, String id) {
        return docs.get(key(solution, id));
    }

    /** The live document, or null when absent or deleted. */
    Doc live(String solution, String id) {
        Doc doc = get(solution, id);
        return doc == null || doc.deleted ? null : doc;
    }

    long lastSeq() {
        return seq;
    }

    /** Creates the document, or brings a deleted one back, at the revision after its tombstone. */
    Doc create(String solution, String id, String type, String launchable, String owner, JsonObject content) {
        Doc doc = get(solution, id);
        long rev = 1;
        if (doc != null) {
            rev = doc.rev + 1;
            doc.attachments.clear();
        } else {
            doc = new Doc(solution, id);
            docs.put(key(solution, id), doc);
        }
        doc.type = type;
        doc.launchable = launchable == null ? "" : launchable;
        doc.owner = owner;
        doc.deleted = false;
        doc.content = stripMetaData(content);
        doc.rev = rev;
        doc.seq = ++seq;
        return doc;
    }

    void update(Doc doc, String type, JsonObject content) {
        doc.type = type;
        doc.content = stripMetaData(content);
        touch(doc);
    }

    void delete(Doc doc) {
        doc.deleted = true;
        doc.attachments.clear();
        touch(doc);
    }

    /** A new revision and sequence for the document, e.g. after one of its attachments changed. */
    void touch(Doc doc) {
        doc.rev++;
        doc.seq = ++seq;
    }

    Attachment putAttachment(Doc doc, String name, String contentType, byte[] data) {
        Attachment attachment = doc.attachments.get(name);
        if (attachment == null) {
            attachment = new Attachment(name, contentType, 1, data);
            doc.attachments.put(name, attachment);
        } else {
            attachment.rev++;
            attachment.contentType = contentType;
            attachment.data = data;
        }
        touch(doc);
        return attachment;
    }

    void removeAttachment(Doc doc, String name) {
        doc.attachments.remove(name);
        touch(doc);
    }

    /**
     * Documents changed after sequence {@code since}, in sequence order, of the given solutions
     * and visible to the user, tombstones included (a device may hold what was deleted).
     */
    List<Doc> changedSince(long since, List<String> solutions, String user) {
        List<Doc> changed = new ArrayList<>();
        for (Doc doc : docs.values()) {
            if (doc.seq > since && solutions.contains(doc.solution)
                    && (doc.owner == null || doc.owner.equals(user))) {
                changed.add(doc);
            }
        }
        changed.sort((a, b) -> Long.compare(a.seq, b.seq));
        return changed;
    }

    List<Doc> all() {
        return new ArrayList<>(docs.values());
    }

    /** Keys starting with "_" are metadata (id, revision, status the app writes into content). */
    static JsonObject stripMetaData(JsonObject content) {
        JsonObject stripped = new JsonObject();
        if (content != null) {
            for (Map.Entry<String, JsonElement> entry : content.entrySet()) {
                if (!entry.getKey().startsWith("_")) {
                    stripped.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
        }
        return stripped;
    }
}
