/* ink.c - the ink document: pen strokes on PDF pages, reading-view strokes per bucket, note
 * strokes, tombstones, reading state per device, paper card; edits, merges and comparisons. */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define CURRENT_SCHEMA 2
#define EPOCH "1970-01-01T00:00:00Z"

/* ---- normalising ---- */
static cJSON *norm_points(const cJSON *pts) {
    cJSON *out = cJSON_CreateArray();
    for (cJSON *p = pts ? pts->child : NULL; p; p = p->next) {
        if (cJSON_IsObject(p)) { cJSON_AddItemToArray(out, jdup(p)); continue; }
        if (!cJSON_IsArray(p) || cJSON_GetArraySize(p) < 2) continue;
        cJSON *o = cJSON_CreateObject();
        jset_num(o, "x", cJSON_GetArrayItem(p, 0)->valuedouble);
        jset_num(o, "y", cJSON_GetArrayItem(p, 1)->valuedouble);
        cJSON *t = cJSON_GetArrayItem(p, 2), *pr = cJSON_GetArrayItem(p, 3);
        jset_num(o, "t", cJSON_IsNumber(t) ? t->valuedouble : 0);
        jset_num(o, "p", cJSON_IsNumber(pr) ? pr->valuedouble : 1);
        cJSON_AddItemToArray(out, o);
    }
    return out;
}
static void norm_strokes(cJSON *holder) {
    cJSON *s = jarr(holder, "strokes");
    for (cJSON *st = s->child; st; st = st->next)
        if (cJSON_IsArray(jget(st, "points")) && jget(st, "points")->child && cJSON_IsArray(jget(st, "points")->child))
            jset(st, "points", norm_points(jget(st, "points")));
}

cJSON *ink_load_doc(in_t in, int32_t len) {
    cJSON *d = parse(in, len);
    if (!cJSON_IsObject(d)) { cJSON_Delete(d); return NULL; }
    if (!cJSON_IsNumber(jget(d, "schema"))) jset_num(d, "schema", 1);
    if (!cJSON_IsString(jget(d, "fileId"))) jset_str(d, "fileId", "");
    if (!cJSON_IsString(jget(d, "updatedAt"))) jset_str(d, "updatedAt", EPOCH);
    jobj(d, "tombstones");
    static const char *lists[] = {"pdf", "reading", "notes"};
    for (int i = 0; i < 3; i++) {
        if (i == 2 && !jget(d, "notes")) continue;
        cJSON *a = jarr(d, lists[i]);
        for (cJSON *e = a->child; e; e = e->next) if (cJSON_IsObject(e)) norm_strokes(e);
    }
    return d;
}

static cJSON *text_json(const char *s) {       /* a JSON value given as text, kept as the value */
    cJSON *v = s ? parse((in_t)s, (int32_t)strlen(s)) : NULL;
    return v ? v : cJSON_CreateString(s ? s : "");
}

static cJSON *new_stroke(const cJSON *p) {
    cJSON *s = cJSON_CreateObject();
    char id[27];
    if (!str_empty(jstr(p, "id"))) jset_str(s, "id", jstr(p, "id"));
    else { ulid_new(id); jset_str(s, "id", id); }
    jset_str(s, "tool", jstr(p, "tool") ? jstr(p, "tool") : "pen");
    jset_str(s, "color", jstr(p, "color") ? jstr(p, "color") : "#000000ff");
    jset_num(s, "width", jnum(p, "width", 2));
    jset(s, "points", norm_points(jget(p, "points")));
    if (!str_empty(jstr(p, "documentId"))) jset_str(s, "documentId", jstr(p, "documentId"));
    if (!str_empty(jstr(p, "zoteroKey"))) jset_str(s, "zoteroKey", jstr(p, "zoteroKey"));
    return s;
}

static void tombstone(cJSON *doc, const char *id) {
    char now[32]; now_iso(now, 0);
    if (!str_empty(id)) jset_str(jobj(doc, "tombstones"), id, now);
}

/* Remove a stroke by id from every layer; returns 1 when found. */
static int drop_stroke(cJSON *doc, const char *id) {
    static const char *lists[] = {"pdf", "reading", "notes"};
    int found = 0;
    for (int i = 0; i < 3; i++) {
        cJSON *a = jget(doc, lists[i]);
        for (cJSON *e = a ? a->child : NULL, *nx; e; e = nx) {
            nx = e->next;
            cJSON *s = jget(e, "strokes"), *hit = find_by(s, "id", id);
            if (!hit) continue;
            cJSON_Delete(cJSON_DetachItemViaPointer(s, hit));
            found = 1;
            if (!cJSON_GetArraySize(s)) cJSON_Delete(cJSON_DetachItemViaPointer(a, e));
        }
    }
    return found;
}

static cJSON *find_bucket(cJSON *reading, const cJSON *bucket) {
    if (!bucket) return NULL;
    char *want = canon(bucket, NULL);
    cJSON *hit = NULL;
    for (cJSON *e = reading ? reading->child : NULL; e && !hit; e = e->next) {
        char *b = canon(jget(e, "bucket"), NULL);
        if (!strcmp(b, want)) hit = e;
        free(b);
    }
    free(want);
    return hit;
}

/* ---- call plumbing: a change stamps updatedAt; a no-op returns the same bytes ---- */
typedef void (*inkop_t)(cJSON *doc, const cJSON *params);
static uint8_t *run_stamp(in_t d, int32_t dl, in_t p, int32_t pl, inkop_t f, int stamp, int32_t *out_len) {
    cJSON *doc = ink_load_doc(d, dl), *params = parse(p, pl);
    if (!doc || !cJSON_IsObject(params)) { cJSON_Delete(doc); cJSON_Delete(params); return NULL; }
    char *before = canon(doc, NULL);
    f(doc, params);
    char *after = canon(doc, NULL);
    if (stamp && strcmp(before, after)) { char now[32]; now_iso(now, 0); jset_str(doc, "updatedAt", now); }
    free(before); free(after); cJSON_Delete(params);
    return emit(doc, out_len);
}
#define INKOP(name, fn) API uint8_t *name(in_t d, int32_t dl, in_t p, int32_t pl, int32_t *out_len) { return run_stamp(d, dl, p, pl, fn, 1, out_len); }

/* ---- exported: document ---- */
API uint8_t *bradania_ink_empty(in_t f, int32_t fl, int32_t *out_len) {
    cJSON *d = cJSON_CreateObject();
    char *id = malloc(fl + 1); if (fl > 0) memcpy(id, f, fl); id[fl > 0 ? fl : 0] = 0;
    jset_str(d, "fileId", id); free(id);
    jarr(d, "pdf"); jarr(d, "reading");
    jset_num(d, "schema", 1);
    jobj(d, "tombstones");
    jset_str(d, "updatedAt", EPOCH);
    return emit(d, out_len);
}
API uint8_t *bradania_ink_load(in_t d, int32_t dl, int32_t *out_len) { return emit(ink_load_doc(d, dl), out_len); }
API uint8_t *bradania_ink_schema(int32_t *out_len) {
    cJSON *o = cJSON_CreateObject(); jset_num(o, "currentSchema", CURRENT_SCHEMA); return emit(o, out_len);
}

static int page_cmp(const void *a, const void *b) {
    double x = jnum(*(cJSON *const *)a, "pageIndex", 0), y = jnum(*(cJSON *const *)b, "pageIndex", 0);
    return x < y ? -1 : x > y;
}
static void sort_pages(cJSON *doc) {
    cJSON *pdf = jarr(doc, "pdf");
    int n = cJSON_GetArraySize(pdf), k = 0;
    if (n < 2) return;
    cJSON **v = malloc(sizeof(cJSON *) * n);
    while (pdf->child) v[k++] = cJSON_DetachItemViaPointer(pdf, pdf->child);
    qsort(v, n, sizeof(cJSON *), page_cmp);
    for (int i = 0; i < n; i++) cJSON_AddItemToArray(pdf, v[i]);
    free(v);
}
static cJSON *page_of(cJSON *doc, int page) {
    cJSON *pdf = jarr(doc, "pdf");
    for (cJSON *e = pdf->child; e; e = e->next) if ((int)jnum(e, "pageIndex", -1) == page) return e;
    cJSON *e = cJSON_CreateObject();
    jset_num(e, "pageIndex", page);
    jarr(e, "strokes");
    cJSON_AddItemToArray(pdf, e);
    sort_pages(doc);
    for (e = pdf->child; e; e = e->next) if ((int)jnum(e, "pageIndex", -1) == page) return e;
    return NULL;
}

static void op_add_stroke(cJSON *doc, const cJSON *p) {
    cJSON *page = page_of(doc, (int)jnum(p, "pageIndex", 0));
    cJSON *s = new_stroke(p);
    jdel(jobj(doc, "tombstones"), jstr(s, "id"));
    cJSON_AddItemToArray(jarr(page, "strokes"), s);
}
INKOP(bradania_ink_add_stroke, op_add_stroke)

static void op_remove_stroke(cJSON *doc, const cJSON *p) {
    const char *id = jstr(p, "strokeId");
    if (!str_empty(id) && drop_stroke(doc, id)) tombstone(doc, id);
}
INKOP(bradania_ink_remove_stroke, op_remove_stroke)

static cJSON *bucket_of(cJSON *doc, const cJSON *p) {
    cJSON *reading = jarr(doc, "reading"), *b = find_bucket(reading, jget(p, "bucket"));
    if (!b) {
        b = cJSON_CreateObject();
        jset(b, "bucket", jdup(jget(p, "bucket")));
        jarr(b, "strokes");
        cJSON_AddItemToArray(reading, b);
    }
    if (jstr(p, "space")) jset_str(b, "space", jstr(p, "space"));
    if (cJSON_IsNumber(jget(p, "anchorWidth"))) jset_num(b, "anchorWidth", jnum(p, "anchorWidth", 0));
    return b;
}

static void op_add_reading_stroke(cJSON *doc, const cJSON *p) {
    if (!jget(p, "bucket")) return;
    cJSON *b = bucket_of(doc, p);
    if (jget(p, "identity")) jset(b, "identity", cJSON_IsString(jget(p, "identity")) ? text_json(jstr(p, "identity")) : jdup(jget(p, "identity")));
    if (jget(p, "basis") && !cJSON_IsNull(jget(p, "basis")))
        jset(b, "basis", cJSON_IsString(jget(p, "basis")) ? text_json(jstr(p, "basis")) : jdup(jget(p, "basis")));
    cJSON_AddItemToArray(jarr(b, "strokes"), new_stroke(p));
}
INKOP(bradania_ink_add_reading_stroke, op_add_reading_stroke)

static void op_rewrite_reading_bucket(cJSON *doc, const cJSON *p) {
    if (!jget(p, "bucket")) return;
    cJSON *b = bucket_of(doc, p), *olds = jdup(jget(b, "strokes")), *ns = cJSON_CreateArray(), *list = jget(p, "strokes");
    cJSON *model = olds ? olds->child : NULL;
    for (cJSON *e = list ? list->child : NULL; e; e = e->next) {
        const char *id = jstr(e, "id");
        cJSON *prev = str_empty(id) ? NULL : find_by(olds, "id", id), *s;
        if (prev) {
            s = jdup(prev);
            jset_num(s, "width", jnum(e, "width", jnum(prev, "width", 2)));
            jset(s, "points", norm_points(jget(e, "points")));
        } else {
            cJSON *spec = jdup(e);
            if (model) {
                if (!jget(spec, "tool")) jset_str(spec, "tool", jstrd(model, "tool"));
                if (!jget(spec, "color")) jset_str(spec, "color", jstrd(model, "color"));
                if (!jget(spec, "documentId") && jstr(model, "documentId")) jset_str(spec, "documentId", jstr(model, "documentId"));
            }
            s = new_stroke(spec);
            cJSON_Delete(spec);
        }
        cJSON_AddItemToArray(ns, s);
    }
    for (cJSON *o = olds ? olds->child : NULL; o; o = o->next)
        if (!find_by(ns, "id", jstr(o, "id"))) tombstone(doc, jstr(o, "id"));
    cJSON_Delete(olds);
    if (!cJSON_GetArraySize(ns)) { cJSON_Delete(ns); cJSON_Delete(cJSON_DetachItemViaPointer(jget(doc, "reading"), b)); return; }
    jset(b, "strokes", ns);
}
INKOP(bradania_ink_rewrite_reading_bucket, op_rewrite_reading_bucket)

static void op_set_reading_state(cJSON *doc, const cJSON *p) {
    const char *dev = jstr(p, "deviceId");
    if (str_empty(dev) || !cJSON_IsObject(jget(p, "state"))) return;
    jset(jobj(doc, "readingState"), dev, jdup(jget(p, "state")));
}
INKOP(bradania_ink_set_reading_state, op_set_reading_state)

/* Reading state of all devices as one entry: pages seen since the latest reset, the latest
 * opening, mark and position. */
static const char *later(const char *a, const char *b) { return !a ? b : !b ? a : strcmp(a, b) >= 0 ? a : b; }
static cJSON *fold_entries(cJSON **e, int n) {
    if (!n) return NULL;
    const char *reset = NULL, *opened = NULL, *marked = NULL, *updated = NULL;
    double pages = 0;
    for (int i = 0; i < n; i++) {
        reset = later(reset, jstr(e[i], "resetAt"));
        marked = later(marked, jstr(e[i], "markedReadAt"));
        updated = later(updated, jstr(e[i], "updatedAt"));
        if (jnum(e[i], "pageCount", 0) > pages) pages = jnum(e[i], "pageCount", 0);
    }
    if (marked && reset && strcmp(marked, reset) < 0) marked = NULL;
    char seen[4096] = {0};
    cJSON *last = NULL;
    for (int i = 0; i < n; i++) {
        const char *u = jstr(e[i], "updatedAt");
        if (reset && u && strcmp(u, reset) < 0) continue;   /* read before the reset */
        cJSON *v = jget(e[i], "visitedPages");
        for (cJSON *x = v ? v->child : NULL; x; x = x->next)
            if (cJSON_IsNumber(x) && x->valuedouble >= 0 && x->valuedouble < 4096) seen[(int)x->valuedouble] = 1;
        const char *o = jstr(e[i], "lastOpenedAt");
        if (o && (!opened || strcmp(o, opened) > 0)) { opened = o; if (jget(e[i], "lastPageIndex")) last = jget(e[i], "lastPageIndex"); }
        else if (!last && jget(e[i], "lastPageIndex")) last = jget(e[i], "lastPageIndex");
    }
    cJSON *out = cJSON_CreateObject(), *vis = cJSON_CreateArray();
    for (int i = 0; i < 4096; i++) if (seen[i]) cJSON_AddItemToArray(vis, cJSON_CreateNumber(i));
    jset_num(out, "pageCount", pages);
    jset(out, "visitedPages", vis);
    if (last) jset(out, "lastPageIndex", jdup(last));
    if (opened) jset_str(out, "lastOpenedAt", opened);
    if (marked) jset_str(out, "markedReadAt", marked);
    if (reset) jset_str(out, "resetAt", reset);
    jset_str(out, "updatedAt", updated ? updated : EPOCH);
    return out;
}

API uint8_t *bradania_ink_fold_reading_state(in_t d, int32_t dl, in_t p, int32_t pl, int32_t *out_len) {
    cJSON *doc = ink_load_doc(d, dl), *params = parse(p, pl);
    if (!doc) { cJSON_Delete(params); return NULL; }
    cJSON *rs = jget(doc, "readingState"), *e[256];
    int n = 0;
    for (cJSON *x = rs ? rs->child : NULL; x && n < 255; x = x->next) if (cJSON_IsObject(x)) e[n++] = x;
    if (cJSON_IsObject(jget(params, "local"))) e[n++] = jget(params, "local");
    cJSON *out = cJSON_CreateObject(), *st = fold_entries(e, n);
    if (st) jset(out, "state", st);
    cJSON_Delete(doc); cJSON_Delete(params);
    return emit(out, out_len);
}

static void op_set_paper_card(cJSON *doc, const cJSON *p) {
    jset(doc, "paperCard", jdup(p));
    if (jnum(doc, "schema", 1) < CURRENT_SCHEMA) jset_num(doc, "schema", CURRENT_SCHEMA);
}
INKOP(bradania_ink_set_paper_card, op_set_paper_card)

/* ---- notes (sticky-note ink) ---- */
static cJSON *note_of(cJSON *doc, const char *key, int create) {
    cJSON *notes = jget(doc, "notes"), *n = find_by(notes, "note", key);
    if (n || !create) return n;
    n = cJSON_CreateObject();
    jset_str(n, "note", key);
    jarr(n, "strokes");
    cJSON_AddItemToArray(jarr(doc, "notes"), n);
    return n;
}
static void tidy_notes(cJSON *doc) {
    cJSON *notes = jget(doc, "notes");
    if (!notes) return;
    for (cJSON *n = notes->child, *nx; n; n = nx) { nx = n->next; if (!cJSON_GetArraySize(jget(n, "strokes"))) cJSON_Delete(cJSON_DetachItemViaPointer(notes, n)); }
    if (!cJSON_GetArraySize(notes)) jdel(doc, "notes");
}

static void op_set_note_strokes(cJSON *doc, const cJSON *p) {
    const char *key = jstr(p, "note");
    if (str_empty(key)) return;
    cJSON *n = note_of(doc, key, 1), *s = jarr(n, "strokes");
    static const char *gone[] = {"erased", "from"};
    for (int g = 0; g < 2; g++) {
        cJSON *ids = jget(p, gone[g]);
        for (cJSON *x = ids ? ids->child : NULL; x; x = x->next) {
            if (!cJSON_IsString(x)) continue;
            cJSON *hit = find_by(s, "id", x->valuestring);
            if (hit) { cJSON_Delete(cJSON_DetachItemViaPointer(s, hit)); tombstone(doc, x->valuestring); }
        }
    }
    cJSON *add = jget(p, "strokes");
    for (cJSON *x = add ? add->child : NULL; x; x = x->next) {
        cJSON *st = new_stroke(x), *old = find_by(s, "id", jstr(st, "id"));
        if (old) cJSON_ReplaceItemViaPointer(s, old, st); else cJSON_AddItemToArray(s, st);
        jdel(jobj(doc, "tombstones"), jstr(st, "id"));
    }
    tidy_notes(doc);
}
INKOP(bradania_ink_set_note_strokes, op_set_note_strokes)

static void remove_notes(cJSON *doc, const cJSON *p, int retire) {
    cJSON *keys = jget(p, "notes");
    for (cJSON *k = keys ? keys->child : NULL; k; k = k->next) {
        if (!cJSON_IsString(k)) continue;
        cJSON *n = note_of(doc, k->valuestring, 0);
        if (!n) continue;
        if (retire) for (cJSON *s = jget(n, "strokes") ? jget(n, "strokes")->child : NULL; s; s = s->next) tombstone(doc, jstr(s, "id"));
        cJSON_Delete(cJSON_DetachItemViaPointer(jget(doc, "notes"), n));
    }
    tidy_notes(doc);
}
static void op_retire_notes(cJSON *doc, const cJSON *p) { remove_notes(doc, p, 1); }
static void op_without_notes(cJSON *doc, const cJSON *p) { remove_notes(doc, p, 0); }
INKOP(bradania_ink_retire_notes, op_retire_notes)
/* the wire form of a document: a projection, so updatedAt stays */
API uint8_t *bradania_ink_without_notes(in_t d, int32_t dl, in_t p, int32_t pl, int32_t *out_len) { return run_stamp(d, dl, p, pl, op_without_notes, 0, out_len); }

static void op_set_zotero_keys(cJSON *doc, const cJSON *p) {
    cJSON *keys = jget(p, "keys"), *pdf = jget(doc, "pdf");
    for (cJSON *k = keys ? keys->child : NULL; k; k = k->next) {
        if (!cJSON_IsString(k)) continue;
        for (cJSON *pg = pdf ? pdf->child : NULL; pg; pg = pg->next) {
            cJSON *s = find_by(jget(pg, "strokes"), "id", k->string);
            if (s) jset_str(s, "zoteroKey", k->valuestring);
        }
    }
}
INKOP(bradania_ink_set_zotero_keys, op_set_zotero_keys)

/* ---- merging ---- */
static void union_strokes(cJSON *into, const cJSON *from) {
    cJSON *s = jarr(into, "strokes"), *f = jget(from, "strokes");
    for (cJSON *x = f ? f->child : NULL; x; x = x->next) {
        cJSON *have = find_by(s, "id", jstr(x, "id"));
        if (!have) { cJSON_AddItemToArray(s, jdup(x)); continue; }
        if (str_empty(jstr(have, "zoteroKey")) && !str_empty(jstr(x, "zoteroKey"))) jset_str(have, "zoteroKey", jstr(x, "zoteroKey"));
    }
    for (cJSON *k = from->child; k; k = k->next)       /* fields only the other side has */
        if (k->string && strcmp(k->string, "strokes") && !jget(into, k->string)) jset(into, k->string, jdup(k));
}

static void drop_tombstoned(cJSON *doc) {
    cJSON *t = jget(doc, "tombstones");
    static const char *lists[] = {"pdf", "reading", "notes"};
    for (int i = 0; i < 3; i++) {
        cJSON *a = jget(doc, lists[i]);
        for (cJSON *e = a ? a->child : NULL, *nx; e; e = nx) {
            nx = e->next;
            cJSON *s = jget(e, "strokes");
            for (cJSON *x = s ? s->child : NULL, *ny; x; x = ny) {
                ny = x->next;
                const char *id = jstr(x, "id");
                if (id && jget(t, id)) cJSON_Delete(cJSON_DetachItemViaPointer(s, x));
            }
            if (!cJSON_GetArraySize(s)) cJSON_Delete(cJSON_DetachItemViaPointer(a, e));
        }
    }
    if (jget(doc, "notes") && !cJSON_GetArraySize(jget(doc, "notes"))) jdel(doc, "notes");
}

cJSON *ink_merge_docs(const cJSON *a, const cJSON *b) {
    cJSON *o = jdup(a);
    if (str_empty(jstr(o, "fileId")) && !str_empty(jstr(b, "fileId"))) jset_str(o, "fileId", jstr(b, "fileId"));
    if (jnum(b, "schema", 1) > jnum(o, "schema", 1)) jset_num(o, "schema", jnum(b, "schema", 1));
    jset_str(o, "updatedAt", later(jstr(a, "updatedAt"), jstr(b, "updatedAt")));
    cJSON *t = jobj(o, "tombstones"), *bt = jget(b, "tombstones");
    for (cJSON *x = bt ? bt->child : NULL; x; x = x->next) {
        const char *mine = jstr(t, x->string);
        if (!mine || (cJSON_IsString(x) && strcmp(x->valuestring, mine) > 0)) jset(t, x->string, jdup(x));
    }
    cJSON *bp = jget(b, "pdf");
    for (cJSON *pg = bp ? bp->child : NULL; pg; pg = pg->next) union_strokes(page_of(o, (int)jnum(pg, "pageIndex", 0)), pg);
    cJSON *br = jget(b, "reading");
    for (cJSON *e = br ? br->child : NULL; e; e = e->next) {
        cJSON *mine = find_bucket(jarr(o, "reading"), jget(e, "bucket"));
        if (mine) union_strokes(mine, e); else cJSON_AddItemToArray(jarr(o, "reading"), jdup(e));
    }
    cJSON *bn = jget(b, "notes");
    for (cJSON *e = bn ? bn->child : NULL; e; e = e->next) {
        cJSON *mine = note_of(o, jstrd(e, "note"), 1);
        union_strokes(mine, e);
    }
    cJSON *brs = jget(b, "readingState");
    if (cJSON_IsObject(brs)) {
        cJSON *rs = jobj(o, "readingState");
        for (cJSON *x = brs->child; x; x = x->next) {
            cJSON *mine = jget(rs, x->string);
            if (!mine || strcmp(jstrd(x, "updatedAt"), jstrd(mine, "updatedAt")) > 0) jset(rs, x->string, jdup(x));
        }
    }
    cJSON *bc = jget(b, "paperCard"), *oc = jget(o, "paperCard");
    if (cJSON_IsObject(bc) && (!cJSON_IsObject(oc) || strcmp(jstrd(bc, "madeAt"), jstrd(oc, "madeAt")) > 0)) jset(o, "paperCard", jdup(bc));
    for (cJSON *k = b->child; k; k = k->next) if (k->string && !jget(o, k->string)) jset(o, k->string, jdup(k));
    drop_tombstoned(o);
    sort_pages(o);
    return o;
}

static uint8_t *merge2(in_t a, int32_t al, in_t b, int32_t bl, int32_t *out_len) {
    cJSON *x = ink_load_doc(a, al), *y = ink_load_doc(b, bl);
    if (!x || !y) { cJSON_Delete(x); cJSON_Delete(y); return NULL; }
    cJSON *m = ink_merge_docs(x, y);
    cJSON_Delete(x); cJSON_Delete(y);
    return emit(m, out_len);
}
API uint8_t *bradania_merge_ink_documents(in_t a, int32_t al, in_t b, int32_t bl, int32_t *out_len) { return merge2(a, al, b, bl, out_len); }
/* A sync round: the local document merged with the remote head. */
API uint8_t *bradania_merge_ink_round(in_t a, int32_t al, in_t b, int32_t bl, int32_t *out_len) { return merge2(a, al, b, bl, out_len); }

/* {generations:[doc, …]} (or a bare array) folded into one document. */
API uint8_t *bradania_ink_fold_generations(in_t p, int32_t pl, int32_t *out_len) {
    cJSON *in = parse(p, pl), *g = cJSON_IsArray(in) ? in : jget(in, "generations"), *acc = NULL;
    for (cJSON *x = g ? g->child : NULL; x; x = x->next) {
        char *s = cJSON_IsString(x) ? strdup(x->valuestring) : canon(x, NULL);
        cJSON *d = ink_load_doc((in_t)s, (int32_t)strlen(s));
        free(s);
        if (!d) continue;
        if (!acc) acc = d; else { cJSON *m = ink_merge_docs(acc, d); cJSON_Delete(acc); cJSON_Delete(d); acc = m; }
    }
    cJSON_Delete(in);
    return acc ? emit(acc, out_len) : NULL;
}

API uint8_t *bradania_ink_same_content(in_t a, int32_t al, in_t b, int32_t bl, int32_t *out_len) {
    cJSON *x = ink_load_doc(a, al), *y = ink_load_doc(b, bl);
    if (!x || !y) { cJSON_Delete(x); cJSON_Delete(y); return NULL; }
    jdel(x, "updatedAt"); jdel(y, "updatedAt");
    int same = json_equal(x, y);
    /* what this build adds: top-level parts the other document does not carry */
    for (cJSON *k = x->child, *nx; k; k = nx) { nx = k->next; if (!jget(y, k->string)) cJSON_Delete(cJSON_DetachItemViaPointer(x, k)); }
    jdel(x, "schema"); jdel(y, "schema");
    int apart = json_equal(x, y);
    cJSON *o = cJSON_CreateObject();
    jset_bool(o, "sameContent", same);
    jset_bool(o, "sameContentApartFromWhatThisBuildAdds", apart);
    cJSON_Delete(x); cJSON_Delete(y);
    return emit(o, out_len);
}

/* ---- reading identities ---- */
/* The wire form of an identity leaves out what is local to one layout: a block ordinal and
 * the name of a figure card. */
API uint8_t *bradania_ink_identity_policy(in_t p, int32_t pl, int32_t *out_len) {
    cJSON *params = parse(p, pl);
    const char *s = jstr(params, "identity");
    cJSON *id = s ? parse((in_t)s, (int32_t)strlen(s)) : NULL;
    if (!cJSON_IsObject(id)) { cJSON_Delete(params); cJSON_Delete(id); return NULL; }
    int ord = jget(id, "ordinal") != NULL, card = jget(id, "card") != NULL, stripped = jbool(id, "stripped");
    jdel(id, "ordinal"); jdel(id, "card");
    if (ord || card) jset_bool(id, "stripped", 1);
    cJSON *o = cJSON_CreateObject();
    char *w = canon(id, NULL);
    jset_str(o, "wireForm", w); free(w);
    jset_bool(o, "hasOrdinal", ord);
    jset_bool(o, "namesCard", card);
    jset_bool(o, "isStripped", stripped && !ord && !card);
    cJSON_Delete(id); cJSON_Delete(params);
    return emit(o, out_len);
}

/* The basis a reading stroke was written over: where its block sits and whether its text is
 * unique among the document's texts. */
API uint8_t *bradania_ink_written_basis(in_t p, int32_t pl, int32_t *out_len) {
    cJSON *params = parse(p, pl);
    if (!cJSON_IsObject(params)) { cJSON_Delete(params); return NULL; }
    cJSON *b = cJSON_CreateObject(), *amb = cJSON_CreateArray(), *texts = jget(params, "documentTexts");
    const char *text = jstr(params, "text");
    if (!str_empty(text)) {
        char sha[41]; sha1_hex(text, strlen(text), sha);
        jset_str(b, "textSha1", sha);
        jset_num(b, "textLength", (double)strlen(text));
        int i = 0, hits = 0;
        for (cJSON *t = texts ? texts->child : NULL; t; t = t->next, i++)
            if (cJSON_IsString(t) && strstr(t->valuestring, text)) { cJSON_AddItemToArray(amb, cJSON_CreateNumber(i)); hits++; }
        if (hits < 2) { cJSON_Delete(amb); amb = cJSON_CreateArray(); }
        jset(b, "ambiguous", amb);
        jset_bool(b, "uniqueChecked", 1);
    } else cJSON_Delete(amb);
    static const char *copy[] = {"blockID", "page", "lastPage", "kind"};
    for (int i = 0; i < 4; i++) if (jget(params, copy[i]) && !cJSON_IsNull(jget(params, copy[i]))) jset(b, copy[i], jdup(jget(params, copy[i])));
    if (jstr(params, "fullIdentity")) jset(b, "fullIdentity", text_json(jstr(params, "fullIdentity")));
    cJSON *o = cJSON_CreateObject();
    char *s = canon(b, NULL);
    jset_str(o, "basis", s); free(s);
    cJSON_Delete(b); cJSON_Delete(params);
    return emit(o, out_len);
}

/* Placement from stored evidence needs the page geometry the core does not have here: a null
 * answer sends the caller to its own native placement, as the binding documents. */
API uint8_t *bradania_ink_place(in_t p, int32_t pl, int32_t *out_len) { (void)p; (void)pl; (void)out_len; return NULL; }

/* Buckets whose block moved: a bucket no candidate names moves to the one candidate with the
 * same identity. */
API uint8_t *bradania_reading_ink_settle(in_t d, int32_t dl, in_t c, int32_t cl, int32_t *out_len) {
    cJSON *doc = ink_load_doc(d, dl), *cand = parse(c, cl);
    if (!doc || !cJSON_IsArray(cand)) { cJSON_Delete(doc); cJSON_Delete(cand); return NULL; }
    cJSON *reading = jarr(doc, "reading");
    int changed = 0;
    for (cJSON *e = reading->child, *nx; e; e = nx) {
        nx = e->next;
        int named = 0;
        for (cJSON *k = cand->child; k; k = k->next) if (json_equal(jget(k, "bucket"), jget(e, "bucket"))) named = 1;
        if (named || !jget(e, "identity")) continue;
        cJSON *to = NULL; int n = 0;
        for (cJSON *k = cand->child; k; k = k->next) if (jget(k, "identity") && json_equal(jget(k, "identity"), jget(e, "identity"))) { to = k; n++; }
        if (n != 1) continue;
        cJSON *target = find_bucket(reading, jget(to, "bucket"));
        if (target) { union_strokes(target, e); cJSON_Delete(cJSON_DetachItemViaPointer(reading, e)); }
        else jset(e, "bucket", jdup(jget(to, "bucket")));
        changed = 1;
    }
    if (changed) { char now[32]; now_iso(now, 0); jset_str(doc, "updatedAt", now); }
    cJSON_Delete(cand);
    return emit(doc, out_len);
}
