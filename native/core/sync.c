/* sync.c - annotation sync against a remote list (Mendeley /annotations rows, or Zotero items
 * decoded by zotero_annotations_decode into the same shape), request bodies in both dialects,
 * conflict resolution, and the Zotero item codecs for annotations and ink. */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <math.h>
#include <ctype.h>

static cJSON *rows_of(cJSON *doc) { return jarr(doc, "annotations"); }

static cJSON *remote_list(cJSON *in, int *paired) {
    *paired = 0;
    if (cJSON_IsArray(in)) return in;
    if (cJSON_IsObject(in)) { *paired = jbool(in, "answeredByPairedPC"); return cJSON_IsArray(jget(in, "remotes")) ? jget(in, "remotes") : NULL; }
    return NULL;
}

/* ---- colours ---- */
static void hex_to_rgb(const char *h, cJSON *color) {
    unsigned r = 0, g = 0, b = 0;
    if (h && *h == '#') h++;
    if (h && sscanf(h, "%2x%2x%2x", &r, &g, &b) == 3) { jset_num(color, "r", r); jset_num(color, "g", g); jset_num(color, "b", b); }
}
static void rgb_to_hex(const cJSON *color, char out[8]) {
    int r = (int)jnum(color, "r", 255), g = (int)jnum(color, "g", 212), b = (int)jnum(color, "b", 0);
    snprintf(out, 8, "#%02x%02x%02x", r & 255, g & 255, b & 255);
}

/* Content fields a remote row carries, in row form. */
cJSON *ann_row_from_remote(const cJSON *r) {
    cJSON *o = cJSON_CreateObject();
    const char *type = jstrd(r, "type");
    jset_str(o, "kind", !strcmp(type, "note") ? "sticky_note" : type);
    jset(o, "positions", cJSON_IsArray(jget(r, "positions")) ? jdup(jget(r, "positions")) : cJSON_CreateArray());
    if (cJSON_IsObject(jget(r, "color"))) {
        cJSON *c = cJSON_CreateObject();
        jset_num(c, "r", jnum(jget(r, "color"), "r", 0)); jset_num(c, "g", jnum(jget(r, "color"), "g", 0)); jset_num(c, "b", jnum(jget(r, "color"), "b", 0));
        jset(o, "color", c);
    }
    static const char *copy[] = {"text", "comment", "fontSize", "rotation", "authorDisplayName"};
    for (size_t i = 0; i < sizeof copy / sizeof *copy; i++) {
        cJSON *v = jget(r, copy[i]);
        if (v && !cJSON_IsNull(v) && !(cJSON_IsString(v) && !*v->valuestring)) jset(o, copy[i], jdup(v));
    }
    if (!str_empty(jstr(r, "profile_id"))) jset_str(o, "authorProfileId", jstr(r, "profile_id"));
    return o;
}

static const char *CONTENT[] = {"kind", "positions", "color", "text", "comment", "fontSize", "rotation"};
static int same_content(const cJSON *row, const cJSON *fields) {
    for (size_t i = 0; i < sizeof CONTENT / sizeof *CONTENT; i++) {
        cJSON *a = jget(row, CONTENT[i]), *b = jget(fields, CONTENT[i]);
        if (!a && !b) continue;
        if (!a || !b || !json_equal(a, b)) return 0;
    }
    return 1;
}
static void take_content(cJSON *row, const cJSON *fields) {
    for (size_t i = 0; i < sizeof CONTENT / sizeof *CONTENT; i++) {
        cJSON *b = jget(fields, CONTENT[i]);
        if (b) jset(row, CONTENT[i], jdup(b)); else jdel(row, CONTENT[i]);
    }
    static const char *extra[] = {"authorDisplayName", "authorProfileId"};
    for (int i = 0; i < 2; i++) if (jget(fields, extra[i])) jset(row, extra[i], jdup(jget(fields, extra[i])));
}
static const char *remote_modified(const cJSON *r) {
    const char *m = jstr(r, "last_modified");
    return m ? m : jstrd(r, "lastModified");
}
static int usable_remote(const cJSON *r) {
    if (str_empty(jstr(r, "id"))) return 0;
    cJSON *p = jget(r, "positions");
    return cJSON_IsArray(p) && cJSON_GetArraySize(p) > 0; /* a document-level note has no place */
}
static int is_tomb(const cJSON *row) { cJSON *t = jget(row, "tombstonedAt"); return t && !cJSON_IsNull(t); }

/* ---- merge_remote ---- */
API uint8_t *bradania_sync_merge_remote(in_t d, int32_t dl, in_t l, int32_t ll, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *in = parse(l, ll);
    int paired;
    cJSON *list = remote_list(in, &paired);
    if (!doc || !list) { cJSON_Delete(doc); cJSON_Delete(in); return NULL; }
    cJSON *rows = rows_of(doc), *supp = jarr(doc, "suppressedRemoteAnnotationIDs");
    int merged = 0, conflicts = 0, distrusted = 0, held = 0;
    char now[32]; now_iso(now, 1);

    for (cJSON *r = list->child; r; r = r->next) {
        if (!usable_remote(r)) continue;
        const char *rid = jstr(r, "id");
        if (arr_has_str(supp, rid)) continue;
        cJSON *row = find_by(rows, "mendeleyId", rid), *fields = ann_row_from_remote(r);
        const char *mod = remote_modified(r);
        if (!row) {
            row = cJSON_CreateObject();
            char id[27]; ulid_new(id);
            jset_str(row, "id", id);
            take_content(row, fields);
            jset_str(row, "createdAt", jstr(r, "created") ? jstr(r, "created") : now);
            jset_str(row, "lastModified", *mod ? mod : now);
            jset_str(row, "ackedRemoteModified", mod);
            jset_str(row, "mendeleyId", rid);
            jset_str(row, "pendingOp", "none");
            cJSON_AddItemToArray(rows, row);
            ann_log(doc, "syncedFromRemote", row, NULL, "");
            merged++;
        } else if (strcmp(mod, jstrd(row, "ackedRemoteModified")) != 0) {
            const char *op = jstrd(row, "pendingOp");
            if (same_content(row, fields) || is_tomb(row) || !strcmp(op, "delete")) {
                jset_str(row, "ackedRemoteModified", mod);
            } else if (!strcmp(op, "update") || !strcmp(op, "conflict")) {
                jset_str(row, "pendingOp", "conflict");
                jset_str(row, "conflictKind", "editedOnBoth");
                conflicts++;
            } else {
                cJSON *before = jdup(row);
                take_content(row, fields);
                jset_str(row, "ackedRemoteModified", mod);
                jset_str(row, "lastModified", *mod ? mod : now);
                jset_str(row, "pendingOp", "none");
                ann_log(doc, "syncedFromRemote", row, before, "");
                cJSON_Delete(before);
                merged++;
            }
        }
        cJSON_Delete(fields);
    }

    /* rows the remote no longer lists were deleted there, unless the listing looks truncated */
    int synced = 0, vanished = 0;
    for (cJSON *row = rows->child; row; row = row->next) {
        const char *mid = jstr(row, "mendeleyId");
        if (str_empty(mid) || is_tomb(row) || !strcmp(jstrd(row, "pendingOp"), "delete")) continue;
        synced++;
        if (!find_by(list, "id", mid)) vanished++;
    }
    if (vanished > 0 && (cJSON_GetArraySize(list) == 0 || (synced >= 10 && vanished * 2 >= synced))) distrusted = 1;
    if (vanished > 0 && paired) held = 1;
    if (vanished > 0 && !distrusted && !held) {
        for (cJSON *row = rows->child; row; row = row->next) {
            const char *mid = jstr(row, "mendeleyId");
            if (str_empty(mid) || is_tomb(row) || !strcmp(jstrd(row, "pendingOp"), "delete") || find_by(list, "id", mid)) continue;
            const char *op = jstrd(row, "pendingOp");
            if (!strcmp(op, "update") || !strcmp(op, "conflict")) {
                jset_str(row, "pendingOp", "conflict");
                jset_str(row, "conflictKind", "deletedRemotely");
                conflicts++;
                continue;
            }
            cJSON *before = jdup(row);
            jset_str(row, "tombstonedAt", now);
            jset_str(row, "pendingOp", "none");
            arr_add_str_sorted_unique(supp, mid);
            ann_log(doc, "deletedRemotely", NULL, before, "");
            cJSON_Delete(before);
            merged++;
        }
    }

    cJSON *out = cJSON_CreateObject();
    char *s = canon(doc, NULL);
    jset_str(out, "doc", s); free(s);
    jset_num(out, "merged", merged);
    jset_num(out, "conflicts", conflicts);
    jset_bool(out, "pullDistrusted", distrusted);
    if (held) jset_bool(out, "pullFromPairedPCHeld", 1);
    cJSON_Delete(doc); cJSON_Delete(in);
    return emit(out, out_len);
}

API uint8_t *bradania_sync_plan_deletes(in_t d, int32_t dl, in_t l, int32_t ll, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *in = parse(l, ll);
    int paired;
    cJSON *list = remote_list(in, &paired);
    if (!doc) { cJSON_Delete(in); return NULL; }
    cJSON *out = cJSON_CreateArray();
    for (cJSON *row = rows_of(doc)->child; row; row = row->next) {
        if (strcmp(jstrd(row, "pendingOp"), "delete") || str_empty(jstr(row, "id"))) continue;
        cJSON *t = cJSON_CreateObject(), *ids = cJSON_CreateArray();
        jset_str(t, "localId", jstr(row, "id"));
        const char *mid = jstr(row, "mendeleyId");
        if (!str_empty(mid) && find_by(list, "id", mid)) cJSON_AddItemToArray(ids, cJSON_CreateString(mid));
        jset(t, "remoteIds", ids);
        cJSON_AddItemToArray(out, t);
    }
    cJSON_Delete(doc); cJSON_Delete(in);
    return emit(out, out_len);
}

API uint8_t *bradania_sync_pending_pushes(in_t d, int32_t dl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl);
    if (!doc) return NULL;
    cJSON *out = cJSON_CreateArray();
    for (cJSON *row = rows_of(doc)->child; row; row = row->next) {
        const char *op = jstrd(row, "pendingOp"), *mid = jstr(row, "mendeleyId");
        if (is_tomb(row) || str_empty(jstr(row, "id"))) continue;
        if (strcmp(op, "create") && strcmp(op, "update")) continue;
        cJSON *t = cJSON_CreateObject();
        jset_str(t, "localId", jstr(row, "id"));
        /* an update with no remote copy yet is still a create */
        jset_str(t, "op", (!strcmp(op, "update") && !str_empty(mid)) ? "update" : "create");
        if (!str_empty(mid)) { jset_str(t, "mendeleyId", mid); jset_str(t, "remoteKey", mid); }
        cJSON_AddItemToArray(out, t);
    }
    cJSON_Delete(doc);
    return emit(out, out_len);
}

/* ---- Zotero position codec: rects are [x1, y1, x2, y2] in PDF points, y up ---- */
static cJSON *zotero_position(const cJSON *row) {
    cJSON *pos = jget(row, "positions"), *rects = cJSON_CreateArray(), *o = cJSON_CreateObject();
    int page = 1;
    for (cJSON *q = pos ? pos->child : NULL; q; q = q->next) {
        if (q == pos->child) page = (int)jnum(q, "page", 1);
        if ((int)jnum(q, "page", 1) != page) continue; /* Zotero keeps one page per annotation */
        cJSON *tl = jget(q, "top_left"), *br = jget(q, "bottom_right");
        double x1 = jnum(tl, "x", 0), y1 = jnum(tl, "y", 0), x2 = jnum(br, "x", 0), y2 = jnum(br, "y", 0);
        double v[4] = {fmin(x1, x2), fmin(y1, y2), fmax(x1, x2), fmax(y1, y2)};
        cJSON_AddItemToArray(rects, cJSON_CreateDoubleArray(v, 4));
    }
    jset_num(o, "pageIndex", page - 1 < 0 ? 0 : page - 1);
    jset(o, "rects", rects);
    if (!strcmp(jstrd(row, "kind"), "text")) {
        if (cJSON_IsNumber(jget(row, "fontSize"))) jset_num(o, "fontSize", jnum(row, "fontSize", 12));
        if (cJSON_IsNumber(jget(row, "rotation"))) jset_num(o, "rotation", jnum(row, "rotation", 0));
    }
    return o;
}
static void put_string_json(cJSON *o, const char *k, cJSON *v) { char *s = canon(v, NULL); jset_str(o, k, s); free(s); cJSON_Delete(v); }
static int body_text_in_comment(const char *kind) { return !strcmp(kind, "sticky_note") || !strcmp(kind, "text"); }
static const char *zotero_type(const char *kind) { return !strcmp(kind, "sticky_note") ? "note" : kind; }

static void zotero_fields(cJSON *b, const cJSON *row, const char *remoteText, int create) {
    const char *kind = jstrd(row, "kind");
    char hex[8]; rgb_to_hex(jget(row, "color"), hex);
    if (create) jset_str(b, "annotationType", zotero_type(kind));
    if (body_text_in_comment(kind)) {
        jset_str(b, "annotationComment", jstrd(row, "text"));
        if (create) jset_str(b, "annotationText", "");
    } else {
        const char *t = jstrd(row, "text");
        if (!*t && remoteText) t = remoteText;
        if (create || strcmp(kind, "image")) jset_str(b, "annotationText", t);
        jset_str(b, "annotationComment", jstrd(row, "comment"));
    }
    jset_str(b, "annotationColor", hex);
    cJSON *pos = zotero_position(row);
    char label[16]; snprintf(label, sizeof label, "%d", (int)jnum(pos, "pageIndex", 0) + 1);
    jset_str(b, "annotationPageLabel", label);
    put_string_json(b, "annotationPosition", pos);
}

static void mendeley_fields(cJSON *b, const cJSON *row, int create) {
    const char *kind = jstrd(row, "kind");
    if (create) jset_str(b, "type", kind);
    jset(b, "positions", jget(row, "positions") ? jdup(jget(row, "positions")) : cJSON_CreateArray());
    cJSON *c = jget(row, "color");
    if (cJSON_IsObject(c)) jset(b, "color", jdup(c));
    else { c = cJSON_CreateObject(); jset_num(c, "r", 255); jset_num(c, "g", 212); jset_num(c, "b", 0); jset(b, "color", c); }
    const char *t = jstrd(row, "text");
    if (!*t) t = jstrd(row, "comment");
    jset_str(b, "text", t);
}

/* Zotero item keys are 8 characters from its own alphabet; Mendeley ids are UUIDs. */
static int zotero_key(const char *k) {
    if (!k || strlen(k) != 8) return 0;
    for (int i = 0; i < 8; i++) if (!isupper((unsigned char)k[i]) && !isdigit((unsigned char)k[i])) return 0;
    return 1;
}

API uint8_t *bradania_sync_create_body(in_t d, int32_t dl, in_t p, int32_t pl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *params = parse(p, pl);
    cJSON *row = doc ? find_by(rows_of(doc), "id", jstr(params, "localId")) : NULL;
    if (!row) { cJSON_Delete(doc); cJSON_Delete(params); return NULL; }
    cJSON *b = cJSON_CreateObject();
    if (jget(params, "filehash")) { /* Mendeley: the caller names the file by hash */
        jset_str(b, "document_id", jstrd(params, "documentId"));
        if (!str_empty(jstr(params, "filehash"))) jset_str(b, "filehash", jstr(params, "filehash"));
        jset_str(b, "privacy_level", "private");
        mendeley_fields(b, row, 1);
    } else {                           /* Zotero: a child item of the attachment */
        jset_str(b, "itemType", "annotation");
        jset_str(b, "parentItem", jstrd(params, "documentId"));
        jset(b, "tags", cJSON_CreateArray());
        zotero_fields(b, row, NULL, 1);
    }
    cJSON_Delete(doc); cJSON_Delete(params);
    return emit(b, out_len);
}

API uint8_t *bradania_sync_update_body(in_t d, int32_t dl, in_t p, int32_t pl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *params = parse(p, pl);
    cJSON *row = doc ? find_by(rows_of(doc), "id", jstr(params, "localId")) : NULL;
    if (!row) { cJSON_Delete(doc); cJSON_Delete(params); return NULL; }
    cJSON *b = cJSON_CreateObject();
    if (jget(params, "remoteText") || zotero_key(jstr(row, "mendeleyId"))) zotero_fields(b, row, jstr(params, "remoteText"), 0);
    else mendeley_fields(b, row, 0);
    cJSON_Delete(doc); cJSON_Delete(params);
    return emit(b, out_len);
}

API uint8_t *bradania_sync_apply(in_t d, int32_t dl, in_t p, int32_t pl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *op = parse(p, pl);
    if (!doc || !cJSON_IsObject(op)) { cJSON_Delete(doc); cJSON_Delete(op); return NULL; }
    const char *kind = jstrd(op, "op"), *rid = jstr(op, "remoteId");
    cJSON *row = find_by(rows_of(doc), "id", jstr(op, "localId"));
    cJSON *supp = jarr(doc, "suppressedRemoteAnnotationIDs");
    if (!strcmp(kind, "markSynced") && row) {
        if (!str_empty(rid)) jset_str(row, "mendeleyId", rid);
        const char *lm = jstr(op, "lastModified");
        if (!str_empty(lm)) { jset_str(row, "lastModified", lm); jset_str(row, "ackedRemoteModified", lm); }
        if (strcmp(jstrd(row, "pendingOp"), "delete")) jset_str(row, "pendingOp", "none");
        jdel(row, "conflictKind");
    } else if (!strcmp(kind, "markDeletePushed") && row) {
        char now[32]; now_iso(now, 1);
        if (!is_tomb(row)) jset_str(row, "tombstonedAt", now);
        jset_str(row, "pendingOp", "none");
        arr_add_str_sorted_unique(supp, jstr(row, "mendeleyId"));
    } else if (!strcmp(kind, "adoptRemoteID") && row && !str_empty(rid)) {
        jset_str(row, "mendeleyId", rid);
    } else if (!strcmp(kind, "suppressRemoteID") && !str_empty(rid)) {
        arr_add_str_sorted_unique(supp, rid);
    }
    cJSON *out = cJSON_CreateObject();
    char *s = canon(doc, NULL);
    jset_str(out, "doc", s); free(s);
    cJSON_Delete(doc); cJSON_Delete(op);
    return emit(out, out_len);
}

/* Keep the local or the remote version of a conflicting row. */
API uint8_t *bradania_annotations_resolve(in_t d, int32_t dl, in_t p, int32_t pl, in_t l, int32_t ll, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *params = parse(p, pl), *in = parse(l, ll);
    int paired;
    cJSON *list = remote_list(in, &paired);
    if (!doc || !cJSON_IsObject(params)) { cJSON_Delete(doc); cJSON_Delete(params); cJSON_Delete(in); return NULL; }
    cJSON *row = find_by(rows_of(doc), "id", jstr(params, "localId"));
    if (row) {
        const char *mid = jstr(row, "mendeleyId");
        cJSON *remote = str_empty(mid) ? NULL : find_by(list, "id", mid);
        cJSON *before = jdup(row);
        char now[32]; now_iso(now, 1);
        jdel(row, "conflictKind");
        if (!strcmp(jstrd(params, "choice"), "keepRemote")) {
            if (remote) {
                cJSON *f = ann_row_from_remote(remote);
                take_content(row, f); cJSON_Delete(f);
                jset_str(row, "ackedRemoteModified", remote_modified(remote));
                jset_str(row, "lastModified", *remote_modified(remote) ? remote_modified(remote) : now);
            } else {
                jset_str(row, "tombstonedAt", now);
                if (!str_empty(mid)) arr_add_str_sorted_unique(jarr(doc, "suppressedRemoteAnnotationIDs"), mid);
            }
            jset_str(row, "pendingOp", "none");
            ann_log(doc, "conflictKeptRemote", remote ? row : NULL, before, jstr(params, "actorDisplayName"));
        } else {
            if (remote) {
                jset_str(row, "ackedRemoteModified", remote_modified(remote));
                jset_str(row, "pendingOp", "update");
            } else {
                if (!str_empty(mid)) arr_add_str_sorted_unique(jarr(doc, "suppressedRemoteAnnotationIDs"), mid);
                jdel(row, "mendeleyId"); jdel(row, "ackedRemoteModified");
                jset_str(row, "pendingOp", "create");
            }
            jset_str(row, "lastModified", now);
            ann_log(doc, "conflictKeptLocal", row, before, jstr(params, "actorDisplayName"));
        }
        cJSON_Delete(before);
    }
    cJSON_Delete(params); cJSON_Delete(in);
    return emit(doc, out_len);
}

/* ---- Zotero item codecs ---- */
static cJSON *position_of(const cJSON *data) {
    const char *s = jstr(data, "annotationPosition");
    if (s) return parse((in_t)s, (int32_t)strlen(s));
    cJSON *o = jget(data, "annotationPosition");
    return cJSON_IsObject(o) ? jdup(o) : NULL;
}

API uint8_t *bradania_zotero_annotations_decode(in_t l, int32_t ll, int32_t *out_len) {
    cJSON *in = parse(l, ll);
    if (!cJSON_IsArray(in)) { cJSON_Delete(in); return NULL; }
    cJSON *out = cJSON_CreateArray();
    for (cJSON *it = in->child; it; it = it->next) {
        cJSON *data = jget(it, "data");
        const char *key = jstr(it, "key");
        if (!key) key = jstr(data, "key");
        const char *type = jstrd(data, "annotationType");
        if (str_empty(key) || !*type || !strcmp(type, "ink") || jbool(data, "deleted")) continue;
        cJSON *pos = position_of(data);
        if (!pos) continue;
        cJSON *r = cJSON_CreateObject(), *positions = cJSON_CreateArray();
        int page = (int)jnum(pos, "pageIndex", 0) + 1;
        cJSON *rects = jget(pos, "rects");
        for (cJSON *q = rects ? rects->child : NULL; q; q = q->next) {
            if (cJSON_GetArraySize(q) < 4) continue;
            double v[4];
            for (int i = 0; i < 4; i++) v[i] = cJSON_GetArrayItem(q, i)->valuedouble;
            cJSON *p = cJSON_CreateObject(), *tl = cJSON_CreateObject(), *br = cJSON_CreateObject();
            jset_num(tl, "x", v[0]); jset_num(tl, "y", v[3]);
            jset_num(br, "x", v[2]); jset_num(br, "y", v[1]);
            jset(p, "top_left", tl); jset(p, "bottom_right", br); jset_num(p, "page", page);
            cJSON_AddItemToArray(positions, p);
        }
        const char *kind = !strcmp(type, "note") ? "sticky_note" : type;
        jset_str(r, "id", key);
        jset_str(r, "type", kind);
        jset(r, "positions", positions);
        if (body_text_in_comment(kind)) jset_str(r, "text", jstrd(data, "annotationComment"));
        else {
            jset_str(r, "text", jstrd(data, "annotationText"));
            if (!str_empty(jstr(data, "annotationComment"))) jset_str(r, "comment", jstr(data, "annotationComment"));
        }
        cJSON *c = cJSON_CreateObject();
        hex_to_rgb(jstr(data, "annotationColor"), c);
        if (c->child) jset(r, "color", c); else cJSON_Delete(c);
        if (cJSON_IsNumber(jget(pos, "fontSize"))) jset_num(r, "fontSize", jnum(pos, "fontSize", 0));
        if (cJSON_IsNumber(jget(pos, "rotation"))) jset_num(r, "rotation", jnum(pos, "rotation", 0));
        jset_str(r, "created", jstrd(data, "dateAdded"));
        jset_str(r, "last_modified", jstrd(data, "dateModified"));
        jset_num(r, "version", jnum(it, "version", jnum(data, "version", 0)));
        if (!str_empty(jstr(data, "annotationSortIndex"))) jset_str(r, "sortIndex", jstr(data, "annotationSortIndex"));
        if (!str_empty(jstr(data, "annotationAuthorName"))) jset_str(r, "authorDisplayName", jstr(data, "annotationAuthorName"));
        cJSON_AddItemToArray(out, r);
        cJSON_Delete(pos);
    }
    cJSON_Delete(in);
    return emit(out, out_len);
}

API uint8_t *bradania_zotero_ink_decode(in_t l, int32_t ll, int32_t *out_len) {
    cJSON *in = parse(l, ll);
    if (!cJSON_IsArray(in)) { cJSON_Delete(in); return NULL; }
    cJSON *out = cJSON_CreateArray();
    for (cJSON *it = in->child; it; it = it->next) {
        cJSON *data = jget(it, "data");
        const char *key = jstr(it, "key");
        if (!key) key = jstr(data, "key");
        if (str_empty(key) || strcmp(jstrd(data, "annotationType"), "ink") || jbool(data, "deleted")) continue;
        cJSON *pos = position_of(data);
        if (!pos) continue;
        cJSON *r = cJSON_CreateObject();
        jset_str(r, "key", key);
        jset_num(r, "version", jnum(it, "version", jnum(data, "version", 0)));
        jset_num(r, "pageIndex", jnum(pos, "pageIndex", 0));
        if (!str_empty(jstr(data, "annotationColor"))) jset_str(r, "colorHex", jstr(data, "annotationColor"));
        jset_num(r, "width", jnum(pos, "width", 2));
        jset(r, "paths", cJSON_IsArray(jget(pos, "paths")) ? jdup(jget(pos, "paths")) : cJSON_CreateArray());
        cJSON_AddItemToArray(out, r);
        cJSON_Delete(pos);
    }
    cJSON_Delete(in);
    return emit(out, out_len);
}

static cJSON *ink_position(const cJSON *p) {
    cJSON *o = cJSON_CreateObject();
    jset_num(o, "pageIndex", jnum(p, "pageIndex", 0));
    jset(o, "paths", cJSON_IsArray(jget(p, "paths")) ? jdup(jget(p, "paths")) : cJSON_CreateArray());
    jset_num(o, "width", jnum(p, "width", 2));
    return o;
}

API uint8_t *bradania_zotero_ink_write(in_t p, int32_t pl, int32_t *out_len) {
    cJSON *params = parse(p, pl);
    if (!cJSON_IsObject(params)) { cJSON_Delete(params); return NULL; }
    cJSON *b = cJSON_CreateObject();
    jset_str(b, "itemType", "annotation");
    jset_str(b, "parentItem", jstrd(params, "parentItem"));
    jset_str(b, "annotationType", "ink");
    jset_str(b, "annotationComment", "");
    char hex[8] = "#000000";
    const char *c = jstr(params, "colorHex");
    if (c && strlen(c) >= 7) { memcpy(hex, c, 7); hex[7] = 0; }
    jset_str(b, "annotationColor", hex);
    char label[16]; snprintf(label, sizeof label, "%d", (int)jnum(params, "pageIndex", 0) + 1);
    jset_str(b, "annotationPageLabel", label);
    put_string_json(b, "annotationPosition", ink_position(params));
    jset(b, "tags", cJSON_CreateArray());
    cJSON_Delete(params);
    return emit(b, out_len);
}

API uint8_t *bradania_zotero_ink_patch(in_t p, int32_t pl, int32_t *out_len) {
    cJSON *params = parse(p, pl);
    if (!cJSON_IsObject(params)) { cJSON_Delete(params); return NULL; }
    cJSON *b = cJSON_CreateObject();
    put_string_json(b, "annotationPosition", ink_position(params));
    cJSON_Delete(params);
    return emit(b, out_len);
}
