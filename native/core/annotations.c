/* annotations.c - the annotation sidecar document: rows, change log, edits, undo/restore,
 * anchors and glyph addresses. Every call takes the stored document and returns a new one. */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define LOG_CAP 500

cJSON *ann_load_doc(in_t in, int32_t len) {
    cJSON *d = parse(in, len);
    if (!cJSON_IsObject(d)) { cJSON_Delete(d); return NULL; }
    cJSON *rows = jarr(d, "annotations");
    for (cJSON *r = rows->child, *nx; r; r = nx) { nx = r->next; if (!cJSON_IsObject(r)) cJSON_Delete(cJSON_DetachItemViaPointer(rows, r)); }
    jarr(d, "changeLog");
    jarr(d, "suppressedRemoteAnnotationIDs");
    if (!cJSON_IsString(jget(d, "fileId"))) jset_str(d, "fileId", "");
    return d;
}

static cJSON *rows_of(cJSON *doc) { return jarr(doc, "annotations"); }
static cJSON *row_by_id(cJSON *doc, const char *id) { return find_by(rows_of(doc), "id", id); }

static int first_page(const cJSON *row) {
    cJSON *p = jget(row, "positions");
    return cJSON_IsArray(p) && p->child ? (int)jnum(p->child, "page", 0) : 0;
}

/* UTF-8 safe cut to at most n bytes */
static char *cut(const char *s, size_t n) {
    size_t l = strlen(s);
    if (l > n) { l = n; while (l > 0 && ((unsigned char)s[l] & 0xC0) == 0x80) l--; }
    char *o = malloc(l + 1); memcpy(o, s, l); o[l] = 0; return o;
}

void ann_log(cJSON *doc, const char *action, const cJSON *row, const cJSON *before, const char *actor) {
    cJSON *log = jarr(doc, "changeLog"), *e = cJSON_CreateObject();
    char id[27], at[32];
    ulid_new(id); now_iso(at, 1);
    jset_str(e, "id", id);
    jset_str(e, "at", at);
    jset_str(e, "action", action);
    const cJSON *src = row ? row : before;
    if (src) {
        if (jstr(src, "kind")) jset_str(e, "kind", jstr(src, "kind"));
        int pg = first_page(src);
        if (pg > 0) jset_num(e, "page", pg);
        const char *t = jstr(src, "text");
        if (str_empty(t)) t = jstr(src, "comment");
        if (!str_empty(t)) { char *c = cut(t, 280); jset_str(e, "summary", c); free(c); }
    }
    jset_str(e, "actorDisplayName", actor ? actor : "");
    if (before) jset(e, "before", jdup(before));
    cJSON_AddItemToArray(log, e);
    while (cJSON_GetArraySize(log) > LOG_CAP) cJSON_DeleteItemFromArray(log, 0);
}

/* A local edit: stamp the row and decide what the next push owes. */
static void mark_edited(cJSON *row) {
    char now[32]; now_iso(now, 1);
    jset_str(row, "lastModified", now);
    const char *op = jstrd(row, "pendingOp");
    if (!strcmp(op, "create") || !strcmp(op, "update") || !strcmp(op, "conflict") || !strcmp(op, "delete")) return;
    jset_str(row, "pendingOp", str_empty(jstr(row, "mendeleyId")) ? "create" : "update");
}

static int live(const cJSON *row) {
    cJSON *t = jget(row, "tombstonedAt");
    return (!t || cJSON_IsNull(t)) && strcmp(jstrd(row, "pendingOp"), "delete") != 0;
}

/* ---- call plumbing ---- */
typedef void (*op2_t)(cJSON *doc, const cJSON *params);
static uint8_t *run2(in_t d, int32_t dl, in_t p, int32_t pl, op2_t f, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *params = parse(p, pl);
    if (!doc || !cJSON_IsObject(params)) { cJSON_Delete(doc); cJSON_Delete(params); return NULL; }
    f(doc, params);
    cJSON_Delete(params);
    return emit(doc, out_len);
}
#define OP2(name, fn) API uint8_t *name(in_t d, int32_t dl, in_t p, int32_t pl, int32_t *out_len) { return run2(d, dl, p, pl, fn, out_len); }

/* An edit on one row: snapshot it, change it, and log it only when it really changed. */
typedef int (*edit_t)(cJSON *row, const cJSON *params);
static void edit_row(cJSON *doc, const cJSON *params, edit_t f, const char *action) {
    cJSON *row = row_by_id(doc, jstr(params, "localId"));
    if (!row) return;
    cJSON *before = jdup(row);
    f(row, params);
    if (!json_equal(before, row)) {
        mark_edited(row);
        ann_log(doc, action, row, before, jstr(params, "actorDisplayName"));
    }
    cJSON_Delete(before);
}

/* ---- exported: document ---- */
API uint8_t *bradania_annotations_empty(in_t f, int32_t fl, int32_t *out_len) {
    cJSON *d = cJSON_CreateObject();
    char *id = malloc(fl + 1); if (fl > 0) memcpy(id, f, fl); id[fl > 0 ? fl : 0] = 0;
    jset_str(d, "fileId", id); free(id);
    jarr(d, "annotations"); jarr(d, "changeLog"); jarr(d, "suppressedRemoteAnnotationIDs");
    return emit(d, out_len);
}

API uint8_t *bradania_annotations_load(in_t d, int32_t dl, int32_t *out_len) {
    return emit(ann_load_doc(d, dl), out_len);
}

static void op_add(cJSON *doc, const cJSON *p) {
    cJSON *row = cJSON_CreateObject();
    char id[27], now[32];
    ulid_new(id); now_iso(now, 1);
    jset_str(row, "id", id);
    jset_str(row, "kind", jstr(p, "kind") ? jstr(p, "kind") : "highlight");
    jset(row, "positions", cJSON_IsArray(jget(p, "positions")) ? jdup(jget(p, "positions")) : cJSON_CreateArray());
    static const char *copy[] = {"text", "color", "anchor", "fontSize", "rotation", "comment"};
    for (size_t i = 0; i < sizeof copy / sizeof *copy; i++) {
        cJSON *v = jget(p, copy[i]);
        if (v && !cJSON_IsNull(v)) jset(row, copy[i], jdup(v));
    }
    jset_str(row, "createdAt", now);
    jset_str(row, "lastModified", now);
    jset_str(row, "pendingOp", "create");
    cJSON_AddItemToArray(rows_of(doc), row);
    ann_log(doc, "created", row, NULL, jstr(p, "actorDisplayName"));
}
OP2(bradania_annotations_add, op_add)

static void op_delete(cJSON *doc, const cJSON *p) {
    cJSON *row = row_by_id(doc, jstr(p, "localId"));
    if (!row || jget(row, "tombstonedAt")) return;
    cJSON *before = jdup(row);
    char now[32]; now_iso(now, 1);
    jset_str(row, "tombstonedAt", now);
    jset_str(row, "lastModified", now);
    jdel(row, "conflictKind");
    /* only a row the remote knows owes a delete; a never-pushed row is simply gone */
    jset_str(row, "pendingOp", str_empty(jstr(row, "mendeleyId")) ? "none" : "delete");
    ann_log(doc, "deleted", NULL, before, jstr(p, "actorDisplayName"));
    cJSON_Delete(before);
}
OP2(bradania_annotations_delete, op_delete)

static int e_color(cJSON *row, const cJSON *p) { if (cJSON_IsObject(jget(p, "color"))) jset(row, "color", jdup(jget(p, "color"))); return 0; }
static void op_set_color(cJSON *doc, const cJSON *p) { edit_row(doc, p, e_color, "updated"); }
OP2(bradania_annotations_set_color, op_set_color)

/* A markup's (highlight, underline) text is its quote, so a note written to it goes to its comment. */
static int e_text(cJSON *row, const cJSON *p) {
    const char *k = jstr(row, "kind");
    int markup = k && (!strcmp(k, "highlight") || !strcmp(k, "underline"));
    if (jstr(p, "text")) jset_str(row, markup ? "comment" : "text", jstr(p, "text"));
    return 0;
}
static void op_update_text(cJSON *doc, const cJSON *p) { edit_row(doc, p, e_text, "updated"); }
OP2(bradania_annotations_update_text, op_update_text)

/* A sticky note keeps its size; its first rectangle moves so its top-left is (x, y) on page. */
static int e_move(cJSON *row, const cJSON *p) {
    cJSON *pos = jget(row, "positions");
    if (!cJSON_IsArray(pos) || !pos->child) return 0;
    double x = jnum(p, "x", 0), y = jnum(p, "y", 0);
    int page = (int)jnum(p, "page", first_page(row));
    cJSON *q0 = pos->child;
    double dx = x - jnum(jget(q0, "top_left"), "x", 0), dy = y - jnum(jget(q0, "top_left"), "y", 0);
    for (cJSON *q = pos->child; q; q = q->next) {
        cJSON *tl = jobj(q, "top_left"), *br = jobj(q, "bottom_right");
        jset_num(tl, "x", jnum(tl, "x", 0) + dx); jset_num(tl, "y", jnum(tl, "y", 0) + dy);
        jset_num(br, "x", jnum(br, "x", 0) + dx); jset_num(br, "y", jnum(br, "y", 0) + dy);
        jset_num(q, "page", page);
    }
    return 0;
}
static void op_move_sticky(cJSON *doc, const cJSON *p) { edit_row(doc, p, e_move, "updated"); }
OP2(bradania_annotations_move_sticky, op_move_sticky)

static int e_geom(cJSON *row, const cJSON *p) {
    if (cJSON_IsArray(jget(p, "positions"))) jset(row, "positions", jdup(jget(p, "positions")));
    if (cJSON_IsNumber(jget(p, "rotation"))) jset_num(row, "rotation", jnum(p, "rotation", 0));
    return 0;
}
static void op_update_geometry(cJSON *doc, const cJSON *p) { edit_row(doc, p, e_geom, "updated"); }
OP2(bradania_annotations_update_geometry, op_update_geometry)

/* Put back the before-state of a change-log entry. */
static void op_restore(cJSON *doc, const cJSON *p) {
    cJSON *entry = find_by(jget(doc, "changeLog"), "id", jstr(p, "entryId"));
    cJSON *before = jget(entry, "before");
    if (!cJSON_IsObject(before) || !jstr(before, "id")) return;
    cJSON *row = jdup(before), *cur = row_by_id(doc, jstr(before, "id"));
    jdel(row, "tombstonedAt"); jdel(row, "conflictKind");
    const char *mid = jstr(cur ? cur : row, "mendeleyId");
    if (!str_empty(mid) && !arr_has_str(jget(doc, "suppressedRemoteAnnotationIDs"), mid)) {
        jset_str(row, "mendeleyId", mid);
        if (cur && jstr(cur, "ackedRemoteModified")) jset_str(row, "ackedRemoteModified", jstr(cur, "ackedRemoteModified"));
        jset_str(row, "pendingOp", "update");
    } else {
        /* the remote copy is gone: the row comes back as a new one */
        jdel(row, "mendeleyId"); jdel(row, "ackedRemoteModified");
        jset_str(row, "pendingOp", "create");
    }
    char now[32]; now_iso(now, 1);
    jset_str(row, "lastModified", now);
    cJSON *old = cur ? jdup(cur) : NULL;
    if (cur) cJSON_ReplaceItemViaPointer(rows_of(doc), cur, row);
    else cJSON_AddItemToArray(rows_of(doc), row);
    ann_log(doc, "restored", row, old, jstr(p, "actorDisplayName"));
    cJSON_Delete(old);
}
OP2(bradania_annotations_restore, op_restore)

/* Row-level revert to a snapshot document. Rows the snapshot lacks are removed (a delete is
 * owed for rows the remote knows); changed rows take the snapshot's content. */
API uint8_t *bradania_annotations_revert(in_t d, int32_t dl, in_t s, int32_t sl, in_t p, int32_t pl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *snap = ann_load_doc(s, sl), *params = parse(p, pl);
    if (!doc || !snap) { cJSON_Delete(doc); cJSON_Delete(snap); cJSON_Delete(params); return NULL; }
    cJSON *rows = rows_of(doc), *srows = rows_of(snap), *out = cJSON_CreateArray();
    int changed = 0;
    char now[32]; now_iso(now, 1);
    for (cJSON *r = rows->child; r; r = r->next) {
        cJSON *sr = find_by(srows, "id", jstr(r, "id"));
        if (sr && json_equal(sr, r)) { cJSON_AddItemToArray(out, jdup(r)); continue; }
        changed = 1;
        if (!sr) {
            if (str_empty(jstr(r, "mendeleyId")) || jget(r, "tombstonedAt")) {
                if (!str_empty(jstr(r, "mendeleyId"))) cJSON_AddItemToArray(out, jdup(r));
                continue;
            }
            cJSON *t = jdup(r);
            jset_str(t, "tombstonedAt", now); jset_str(t, "pendingOp", "delete");
            cJSON_AddItemToArray(out, t);
            continue;
        }
        cJSON *t = jdup(sr);
        const char *mid = jstr(r, "mendeleyId");
        if (!str_empty(mid)) {
            jset_str(t, "mendeleyId", mid);
            if (jstr(r, "ackedRemoteModified")) jset_str(t, "ackedRemoteModified", jstr(r, "ackedRemoteModified"));
            jset_str(t, "pendingOp", jget(t, "tombstonedAt") ? "delete" : "update");
        } else {
            jdel(t, "mendeleyId");
            jset_str(t, "pendingOp", jget(t, "tombstonedAt") ? "none" : "create");
        }
        jset_str(t, "lastModified", now);
        cJSON_AddItemToArray(out, t);
    }
    for (cJSON *sr = srows->child; sr; sr = sr->next) {
        if (find_by(rows, "id", jstr(sr, "id"))) continue;
        changed = 1;
        cJSON *t = jdup(sr);
        jset_str(t, "pendingOp", str_empty(jstr(t, "mendeleyId")) ? "create" : "update");
        jdel(t, "tombstonedAt");
        cJSON_AddItemToArray(out, t);
    }
    if (changed) {
        jset(doc, "annotations", out);
        ann_log(doc, jstr(params, "action") ? jstr(params, "action") : "reverted", NULL, NULL, jstr(params, "actorDisplayName"));
    } else cJSON_Delete(out);
    cJSON_Delete(snap); cJSON_Delete(params);
    return emit(doc, out_len);
}

static void op_rename(cJSON *doc, const cJSON *p) {
    cJSON *rn = jget(p, "renames");
    if (!cJSON_IsArray(rn)) return;
    for (cJSON *e = rn->child; e; e = e->next) {
        const char *from = jstr(e, "from"), *to = jstr(e, "to");
        if (str_empty(from) || str_empty(to) || row_by_id(doc, to)) continue;
        cJSON *row = row_by_id(doc, from);
        if (row) jset_str(row, "id", to);
    }
}
OP2(bradania_annotations_rename, op_rename)

API uint8_t *bradania_annotations_anchors(in_t d, int32_t dl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl);
    if (!doc) return NULL;
    cJSON *out = cJSON_CreateArray();
    for (cJSON *r = rows_of(doc)->child; r; r = r->next) {
        if (!live(r) || !jstr(r, "id")) continue;
        cJSON *a = cJSON_CreateObject();
        jset_str(a, "localId", jstr(r, "id"));
        jset_str(a, "kind", jstrd(r, "kind"));
        jset(a, "positions", jget(r, "positions") ? jdup(jget(r, "positions")) : cJSON_CreateArray());
        if (cJSON_IsObject(jget(r, "anchor"))) {
            jset(a, "anchor", jdup(jget(r, "anchor")));
            if (jget(jget(r, "anchor"), "glyphs")) jset(a, "glyphs", jdup(jget(jget(r, "anchor"), "glyphs")));
        }
        if (jstr(r, "text")) jset_str(a, "text", jstr(r, "text"));
        cJSON_AddItemToArray(out, a);
    }
    cJSON_Delete(doc);
    return emit(out, out_len);
}

/* Backfill: anchors are derived data, so no push and no log entry. */
static void op_set_anchors(cJSON *doc, const cJSON *p) {
    cJSON *list = jget(p, "anchors");
    if (!cJSON_IsArray(list)) return;
    for (cJSON *e = list->child; e; e = e->next) {
        cJSON *row = row_by_id(doc, jstr(e, "localId")), *a = jget(e, "anchor");
        if (!row || !cJSON_IsObject(a)) continue;
        cJSON *na = jdup(a), *old = jget(row, "anchor");
        /* glyph addresses made for the same content survive a re-anchor without them */
        if (!jget(na, "glyphs") && jget(old, "glyphs") &&
            !strcmp(jstrd(old, "sourceContentSha1"), jstrd(na, "sourceContentSha1")))
            jset(na, "glyphs", jdup(jget(old, "glyphs")));
        jset(row, "anchor", na);
    }
}
OP2(bradania_annotations_set_anchors, op_set_anchors)

static void op_set_glyphs(cJSON *doc, const cJSON *p) {
    cJSON *list = jget(p, "glyphs");
    const char *sha = jstr(p, "sourceContentSha1");
    if (!cJSON_IsArray(list)) return;
    for (cJSON *e = list->child; e; e = e->next) {
        cJSON *row = row_by_id(doc, jstr(e, "localId"));
        if (!row) continue;
        /* addresses were made for these positions; a row that moved meanwhile is left alone */
        if (jget(e, "positions") && !json_equal(jget(e, "positions"), jget(row, "positions"))) continue;
        cJSON *a = jobj(row, "anchor"), *g = jget(e, "glyphs");
        if (sha) jset_str(a, "sourceContentSha1", sha);
        if (!g || cJSON_IsNull(g)) jdel(a, "glyphs");
        else jset(a, "glyphs", jdup(g));
    }
}
OP2(bradania_annotations_set_glyphs, op_set_glyphs)

static void op_reanchor(cJSON *doc, const cJSON *p) {
    cJSON *moves = jget(p, "moves");
    if (!cJSON_IsArray(moves)) return;
    for (cJSON *m = moves->child; m; m = m->next) {
        cJSON *row = row_by_id(doc, jstr(m, "localId"));
        if (!row || !live(row)) continue;
        cJSON *before = jdup(row);
        int moved = 0;
        if (cJSON_IsArray(jget(m, "positions")) && !json_equal(jget(m, "positions"), jget(row, "positions"))) {
            jset(row, "positions", jdup(jget(m, "positions"))); moved = 1;
        }
        if (cJSON_IsObject(jget(m, "anchor"))) jset(row, "anchor", jdup(jget(m, "anchor")));
        if (moved) { mark_edited(row); ann_log(doc, "reanchored", row, before, jstr(p, "actorDisplayName")); }
        cJSON_Delete(before);
    }
}
OP2(bradania_annotations_reanchor, op_reanchor)

/* Remove every occurrence of stamp texts from s, then tidy the spaces left behind. */
static char *strip_stamps(const char *s, const cJSON *texts) {
    char *o = strdup(s);
    for (cJSON *t = texts ? texts->child : NULL; t; t = t->next) {
        if (!cJSON_IsString(t) || !*t->valuestring) continue;
        size_t tl = strlen(t->valuestring);
        char *hit;
        while ((hit = strstr(o, t->valuestring))) memmove(hit, hit + tl, strlen(hit + tl) + 1);
    }
    /* collapse runs of spaces and trim */
    char *w = o; int sp = 1;
    for (char *r = o; *r; r++) {
        if (*r == ' ') { if (!sp) *w++ = ' '; sp = 1; } else { *w++ = *r; sp = (*r == '\n'); }
    }
    while (w > o && (w[-1] == ' ' || w[-1] == '\n')) w--;
    *w = 0;
    return o;
}

static int row_on_page(const cJSON *row, int page1) {
    cJSON *pos = jget(row, "positions");
    for (cJSON *q = pos ? pos->child : NULL; q; q = q->next) if ((int)jnum(q, "page", 0) == page1) return 1;
    return 0;
}

static int strip_field(cJSON *o, const char *k, const cJSON *texts) {
    const char *s = jstr(o, k);
    if (str_empty(s)) return 0;
    char *n = strip_stamps(s, texts);
    int ch = strcmp(n, s) != 0;
    if (ch) jset_str(o, k, n);
    free(n);
    return ch;
}

static void op_take_out_margin_stamps(cJSON *doc, const cJSON *p) {
    cJSON *stamps = jget(p, "stamps");
    if (!cJSON_IsObject(stamps)) return;
    for (cJSON *pg = stamps->child; pg; pg = pg->next) {
        int page1 = atoi(pg->string) + 1;
        for (cJSON *r = rows_of(doc)->child; r; r = r->next) {
            const char *k = jstrd(r, "kind");
            if ((strcmp(k, "highlight") && strcmp(k, "underline")) || !row_on_page(r, page1)) continue;
            cJSON *before = jdup(r);
            if (strip_field(r, "text", pg)) {
                if (jbool(p, "markPending") && live(r)) mark_edited(r);
                ann_log(doc, "updated", r, before, jstr(p, "actorDisplayName"));
            }
            cJSON_Delete(before);
        }
        for (cJSON *e = jarr(doc, "changeLog")->child; e; e = e->next) {
            cJSON *b = jget(e, "before");
            if (cJSON_IsObject(b) && row_on_page(b, page1)) strip_field(b, "text", pg);
            int ep = (int)jnum(e, "page", 0);
            if (ep == page1 || ep == page1 + 1) strip_field(e, "summary", pg);
        }
    }
}
OP2(bradania_annotations_take_out_margin_stamps, op_take_out_margin_stamps)
