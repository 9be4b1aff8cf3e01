/* share.c - archives (annotation rows + neutral ink, for export and student hand-off) and
 * translation shares (keys and merges). */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

static const char *SYNC_STATE[] = {"mendeleyId", "ackedRemoteModified", "pendingOp", "conflictKind"};

API uint8_t *bradania_archive_make(in_t d, int32_t dl, in_t m, int32_t ml, in_t k, int32_t kl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *meta = parse(m, ml);
    if (!doc) { cJSON_Delete(meta); return NULL; }
    cJSON *a = cJSON_CreateObject(), *rows = cJSON_CreateArray();
    for (cJSON *x = cJSON_IsObject(meta) ? meta->child : NULL; x; x = x->next) jset(a, x->string, jdup(x));
    jset_num(a, "schemaVersion", 1);
    jset_str(a, "fileId", jstrd(doc, "fileId"));
    if (!jget(a, "title")) jset_str(a, "title", "");
    for (cJSON *r = jget(doc, "annotations")->child; r; r = r->next) {
        if (jget(r, "tombstonedAt") || !strcmp(jstrd(r, "pendingOp"), "delete")) continue;
        cJSON *c = jdup(r);
        for (int i = 0; i < 4; i++) jdel(c, SYNC_STATE[i]);
        cJSON_AddItemToArray(rows, c);
    }
    jset(a, "annotations", rows);
    cJSON *ink = kl > 0 ? ink_load_doc(k, kl) : NULL;
    if (ink) {
        /* neutral: nothing that names this device or a remote item; only ink with strokes goes in */
        int strokes = 0;
        jdel(ink, "readingState");
        static const char *lists[] = {"pdf", "reading", "notes"};
        for (int i = 0; i < 3; i++)
            for (cJSON *e = jget(ink, lists[i]) ? jget(ink, lists[i])->child : NULL; e; e = e->next)
                for (cJSON *s = jget(e, "strokes") ? jget(e, "strokes")->child : NULL; s; s = s->next) { jdel(s, "zoteroKey"); jdel(s, "documentId"); strokes++; }
        if (strokes) jset(a, "neutralInk", ink); else cJSON_Delete(ink);
    }
    cJSON_Delete(doc); cJSON_Delete(meta);
    return emit(a, out_len);
}

/* Rows of an archive join the document: new rows are added (owing a create when bound to the
 * remote library), rows already there are left as they are. */
API uint8_t *bradania_archive_apply(in_t d, int32_t dl, in_t ar, int32_t arl, in_t p, int32_t pl, int32_t *out_len) {
    cJSON *doc = ann_load_doc(d, dl), *arc = parse(ar, arl), *params = parse(p, pl);
    cJSON *rows = jget(arc, "annotations");
    if (!doc || !cJSON_IsArray(rows) || jnum(arc, "schemaVersion", 0) < 1) { cJSON_Delete(doc); cJSON_Delete(arc); cJSON_Delete(params); return NULL; }
    int bind = jbool(params, "bindToMendeley") || jbool(params, "bindToZotero");
    cJSON *mine = jget(doc, "annotations");
    for (cJSON *r = rows->child; r; r = r->next) {
        const char *id = jstr(r, "id");
        if (!cJSON_IsObject(r) || str_empty(id) || find_by(mine, "id", id)) continue;
        cJSON *c = jdup(r);
        for (int i = 0; i < 4; i++) jdel(c, SYNC_STATE[i]);
        jdel(c, "tombstonedAt");
        jset_str(c, "pendingOp", bind ? "create" : "none");
        cJSON_AddItemToArray(mine, c);
        ann_log(doc, "imported", c, NULL, jstr(params, "actorDisplayName"));
    }
    cJSON_Delete(arc); cJSON_Delete(params);
    return emit(doc, out_len);
}

/* The key of a translation unit: SHA-1 of its text with white space collapsed and trimmed. */
API uint8_t *bradania_translation_key(in_t t, int32_t tl, int32_t *out_len) {
    char *s = malloc(tl + 1), sha[41];
    size_t n = 0;
    int sp = 0;
    for (int32_t i = 0; i < tl; i++) {
        if (isspace(t[i])) { sp = n > 0; continue; }
        if (sp) { s[n++] = ' '; sp = 0; }
        s[n++] = (char)t[i];
    }
    sha1_hex(s, n, sha);
    free(s);
    return emit_raw(sha, 40, out_len);
}

static int entry_cmp(const void *x, const void *y) {
    return strcmp(jstrd(*(cJSON *const *)x, "key"), jstrd(*(cJSON *const *)y, "key"));
}

/* (older, newer): entries join by key, the newer text wins unless the older one is later. */
API uint8_t *bradania_translation_share_merge(in_t a, int32_t al, in_t b, int32_t bl, int32_t *out_len) {
    cJSON *x = parse(a, al), *y = parse(b, bl);
    int ok = cJSON_IsObject(x) && cJSON_IsObject(y);
    static const char *same[] = {"contentSha1", "sourceLanguage", "targetLanguage"};
    for (int i = 0; ok && i < 3; i++)
        if (!str_empty(jstr(x, same[i])) && !str_empty(jstr(y, same[i])) && strcmp(jstr(x, same[i]), jstr(y, same[i]))) ok = 0;
    if (!ok) { cJSON_Delete(x); cJSON_Delete(y); return NULL; }
    cJSON *o = jdup(x);
    for (cJSON *k = y->child; k; k = k->next)
        if (strcmp(k->string, "entries") && !(cJSON_IsString(k) && !*k->valuestring)) jset(o, k->string, jdup(k));
    cJSON *ent = cJSON_CreateArray(), *xe = jget(x, "entries"), *ye = jget(y, "entries");
    for (cJSON *e = cJSON_IsArray(xe) ? xe->child : NULL; e; e = e->next) {
        cJSON *have = find_by(ent, "key", jstr(e, "key"));
        if (!have) cJSON_AddItemToArray(ent, jdup(e));
        else if (strcmp(jstrd(e, "at"), jstrd(have, "at")) >= 0) cJSON_ReplaceItemViaPointer(ent, have, jdup(e));
    }
    for (cJSON *e = cJSON_IsArray(ye) ? ye->child : NULL; e; e = e->next) {
        cJSON *have = find_by(ent, "key", jstr(e, "key"));
        if (!have) cJSON_AddItemToArray(ent, jdup(e));
        else if (strcmp(jstrd(have, "at"), jstrd(e, "at")) <= 0) cJSON_ReplaceItemViaPointer(ent, have, jdup(e));
    }
    int n = cJSON_GetArraySize(ent), i = 0;
    cJSON **v = malloc(sizeof(cJSON *) * (n ? n : 1));
    while (ent->child) v[i++] = cJSON_DetachItemViaPointer(ent, ent->child);
    qsort(v, n, sizeof(cJSON *), entry_cmp);
    for (i = 0; i < n; i++) cJSON_AddItemToArray(ent, v[i]);
    free(v);
    jset(o, "entries", ent);
    const char *ux = jstr(x, "updatedAt"), *uy = jstr(y, "updatedAt");
    if (ux && (!uy || strcmp(ux, uy) > 0)) jset_str(o, "updatedAt", ux);
    jset_str(o, "kind", "bradania-translation");
    jset_num(o, "v", 1);
    cJSON_Delete(x); cJSON_Delete(y);
    return emit(o, out_len);
}
