/* reading.c - the reading view: prepares an AST into reading blocks (ink buckets and
 * identities, fingerprints, line-join records), audits its structure, finds endnotes. */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <ctype.h>

static const char *kind_of(const cJSON *b) { const char *k = jstr(b, "kind"); return str_empty(k) ? "paragraph" : k; }
static int page_of_block(const cJSON *b) {
    cJSON *q = jget(b, "quads");
    if (cJSON_IsArray(q) && q->child) return (int)jnum(q->child, "page", 1);
    return (int)jnum(b, "page", 1);
}
static int is_para(const char *k) { return !strcmp(k, "paragraph") || !strcmp(k, "unknown"); }
static int ends_sentence(const char *t) {
    size_t n = t ? strlen(t) : 0;
    while (n && isspace((unsigned char)t[n - 1])) n--;
    return !n || strchr(".!?:;\")]", t[n - 1]) != NULL;
}
static int starts_lower(const char *t) {
    while (t && *t && isspace((unsigned char)*t)) t++;
    return t && islower((unsigned char)*t);
}
static cJSON *blocks_of(cJSON *ast) { cJSON *b = jget(ast, "blocks"); return cJSON_IsArray(b) ? b : NULL; }

/* "Figure 3", "Table 2" … at the start of a caption */
static int caption_key(const char *t, char out[64]) {
    if (!t) return 0;
    while (*t && isspace((unsigned char)*t)) t++;
    size_t w = 0;
    while (isalpha((unsigned char)t[w]) && w < 20) w++;
    if (!w) return 0;
    const char *n = t + w;
    while (*n == ' ' || *n == '.') n++;
    size_t d = 0;
    while (isalnum((unsigned char)n[d]) && d < 10) d++;
    if (!d || !isdigit((unsigned char)n[0])) return 0;
    snprintf(out, 64, "%.*s %.*s", (int)w, t, (int)d, n);
    return 1;
}

static cJSON *identity_of(const cJSON *b, cJSON *seen, const cJSON *blocks) {
    const char *k = kind_of(b), *t = jstrd(b, "text");
    char sha[41];
    sha1_hex(t, strlen(t) > 400 ? 400 : strlen(t), sha);
    cJSON *id = cJSON_CreateObject();
    jset_str(id, "kind", k);
    jset_str(id, "text", sha);
    int n = (int)jnum(seen, sha, 0);
    jset_num(seen, sha, n + 1);
    if (n > 0) jset_num(id, "ordinal", n);
    const char *cap = jstr(b, "captionBlockId");
    char key[64];
    if (cap && caption_key(jstr(find_by(blocks, "id", cap), "text"), key)) jset_str(id, "card", key);
    return id;
}

static cJSON *bucket_num(const cJSON *identity) {
    char *s = canon(identity, NULL), d[32];
    uint64_t h = fnv1a64(s, strlen(s)) & 0x7FFFFFFFFFFFFFFFULL;
    free(s);
    snprintf(d, sizeof d, "%llu", (unsigned long long)h);
    return cJSON_CreateRaw(d);
}

API uint8_t *bradania_reading_prepare(in_t a, int32_t al, int32_t *out_len) {
    cJSON *ast = parse(a, al), *blocks = blocks_of(ast);
    if (!blocks) { cJSON_Delete(ast); return NULL; }
    cJSON *env = cJSON_CreateObject(), *out = cJSON_CreateArray(), *fps = cJSON_CreateObject(), *joins = cJSON_CreateObject(), *seen = cJSON_CreateObject();
    int i = 0;
    for (cJSON *b = blocks->child; b; b = b->next, i++) {
        const char *k = kind_of(b), *t = jstr(b, "text"), *id = jstr(b, "id");
        char ids[32];
        if (!id) { snprintf(ids, sizeof ids, "b%d", i); id = ids; }
        cJSON *r = cJSON_CreateObject(), *kind = cJSON_CreateObject();
        jset_str(kind, "type", k);
        if (!strcmp(k, "heading")) jset_num(kind, "level", jnum(b, "headingLevel", jnum(b, "level", 1)));
        jset_str(r, "id", id);
        jset(r, "kind", kind);
        if (!str_empty(t)) jset_str(r, "text", t);
        jset_num(r, "sourcePage", page_of_block(b));
        jset_str(r, "sourceBlockID", id);
        const char *cap = jstr(b, "captionBlockId");
        if (!cap) cap = jstr(b, "captionBlockID");
        if (!str_empty(cap)) {
            jset_str(r, "captionBlockID", cap);
            const char *ct = jstr(find_by(blocks, "id", cap), "text");
            if (!str_empty(ct)) jset_str(r, "captionText", ct);
        }
        if (!str_empty(jstr(b, "equationNumber"))) jset_str(r, "equationNumber", jstr(b, "equationNumber"));
        if (cJSON_IsArray(jget(b, "inlineMath"))) jset(r, "inlineMath", jdup(jget(b, "inlineMath")));
        cJSON *next = b->next;
        jset_bool(r, "continuesIntoNext", is_para(k) && next && is_para(kind_of(next)) && !ends_sentence(t) && starts_lower(jstr(next, "text")));
        cJSON *ident = identity_of(b, seen, blocks), *cand = cJSON_CreateObject();
        jset(r, "inkBucket", bucket_num(ident));
        char *is = canon(ident, NULL);
        jset_str(r, "inkIdentityJson", is); free(is);
        jset(cand, "bucket", bucket_num(ident));
        jset(cand, "identity", ident);
        char *cs = canon(cand, NULL);
        jset_str(r, "inkCandidateJson", cs); free(cs);
        cJSON_Delete(cand);
        cJSON_AddItemToArray(out, r);
        /* fingerprint of the block's text, as the anchors record it */
        char fp[32];
        snprintf(fp, sizeof fp, "%llu", (unsigned long long)fnv1a64(t ? t : "", t ? strlen(t) : 0));
        jset_str(fps, id, fp);
        /* line-join basis of lines that carry one */
        cJSON *lm = jget(b, "lineMap"), *rows = cJSON_CreateArray();
        int any = 0;
        for (cJSON *l = cJSON_IsArray(lm) ? lm->child : NULL; l; l = l->next) {
            cJSON *row = cJSON_CreateObject();
            jset_num(row, "offset", jnum(l, "blockTextOffset", 0));
            jset_num(row, "length", jnum(l, "utf16Length", 0));
            if (jstr(l, "legacyTail")) { jset_str(row, "legacyTail", jstr(l, "legacyTail")); any = 1; }
            if (cJSON_GetArraySize(jget(l, "legacyEdits")) > 0) { jset(row, "legacyEdits", jdup(jget(l, "legacyEdits"))); any = 1; }
            cJSON_AddItemToArray(rows, row);
        }
        char idx[16]; snprintf(idx, sizeof idx, "%d", i);
        if (any) jset(joins, idx, rows); else cJSON_Delete(rows);
    }
    char *s = canon(ast, NULL);
    jset_str(env, "ast", s); free(s);
    jset(env, "blocks", out);
    jset(env, "blockFingerprints", fps);
    jset(env, "lineJoinRecords", joins);
    cJSON_Delete(seen); cJSON_Delete(ast);
    return emit(env, out_len);
}

/* ---- audit ---- */
typedef struct { cJSON *findings, *pages; } audit_t;
static void finding(audit_t *a, cJSON *anom, const char *code, int page, const char *block, const char *key) {
    cJSON *f = cJSON_CreateObject();
    jset_str(f, "code", code);
    jset_num(f, "page", page);
    if (block) jset_str(f, "blockId", block);
    if (key) jset_str(f, "key", key);
    cJSON_AddItemToArray(a->findings, f);
    if (anom && !arr_has_str(anom, code)) cJSON_AddItemToArray(anom, cJSON_CreateString(code));
}
static int has_year(const char *t) {
    for (; t && t[0] && t[1] && t[2] && t[3]; t++)
        if ((t[0] == '1' && t[1] == '9') || (t[0] == '2' && t[1] == '0'))
            if (isdigit((unsigned char)t[2]) && isdigit((unsigned char)t[3])) return 1;
    return 0;
}
static int long_run(const char *t) {
    int run = 0;
    for (; t && *t; t++) { if (isalpha((unsigned char)*t)) { if (++run >= 30) return 1; } else run = 0; }
    return 0;
}

API uint8_t *bradania_reading_audit(in_t a, int32_t al, in_t h, int32_t hl, int32_t *out_len) {
    cJSON *ast = parse(a, al), *heights = parse(h, hl), *blocks = blocks_of(ast);
    if (!blocks) { cJSON_Delete(ast); cJSON_Delete(heights); return NULL; }
    audit_t au = {cJSON_CreateArray(), cJSON_CreateArray()};
    cJSON *brep = cJSON_CreateArray(), *keys = cJSON_CreateObject(), *perPage = cJSON_CreateObject();
    for (cJSON *b = blocks->child; b; b = b->next) {
        const char *k = kind_of(b), *t = jstrd(b, "text"), *id = jstrd(b, "id");
        int page = page_of_block(b);
        cJSON *anom = cJSON_CreateArray();
        size_t tl = strlen(t);
        if (is_para(k) && tl > 0 && tl < 20) finding(&au, anom, "PARA_TINY", page, id, NULL);
        if (is_para(k) && b->next && is_para(kind_of(b->next)) && page_of_block(b->next) == page && !ends_sentence(t) && starts_lower(jstr(b->next, "text")))
            finding(&au, anom, "PARA_SPLIT_MIDSENTENCE", page, id, NULL);
        if (!strcmp(k, "caption")) {
            int owned = 0;
            for (cJSON *o = blocks->child; o; o = o->next) if (!strcmp(jstrd(o, "captionBlockId"), id)) owned = 1;
            if (!owned) finding(&au, anom, "CAP_WITHOUT_FIGURE", page, id, NULL);
            char key[64];
            if (caption_key(t, key)) {
                if (jget(keys, key)) finding(&au, anom, "CAP_DUPLICATE_KEY", page, id, key);
                else jset_bool(keys, key, 1);
            }
        }
        if (!strcmp(k, "reference") && tl > 0 && !has_year(t)) finding(&au, anom, "REF_NO_YEARS", page, id, NULL);
        if (long_run(t)) finding(&au, anom, "WORD_RUN_NO_SPACE", page, id, NULL);
        char pk[16]; snprintf(pk, sizeof pk, "%d", page);
        double height = jnum(heights, pk, 0);
        cJSON *q = jget(b, "quads");
        for (cJSON *x = cJSON_IsArray(q) ? q->child : NULL; x && height > 0; x = x->next) {
            double ys[2] = {jnum(jget(x, "top_left"), "y", 0), jnum(jget(x, "bottom_right"), "y", 0)};
            if (ys[0] < -2 || ys[1] < -2 || ys[0] > height + 2 || ys[1] > height + 2) { finding(&au, anom, "PAGE_MARGIN_EXTREME", page, id, NULL); break; }
        }
        cJSON *pc = jobj(perPage, pk);
        jset_num(pc, "blocks", jnum(pc, "blocks", 0) + 1);
        if (tl > 0 && tl < 20) jset_num(pc, "tiny", jnum(pc, "tiny", 0) + 1);
        cJSON *r = cJSON_CreateObject();
        int na = cJSON_GetArraySize(anom);
        jset_str(r, "id", id);
        jset_num(r, "page", page);
        jset_num(r, "confidence", na >= 4 ? 0 : 1.0 - 0.25 * na);
        jset(r, "anomalies", anom);
        cJSON_AddItemToArray(brep, r);
    }
    if (cJSON_IsObject(heights)) for (cJSON *x = heights->child; x; x = x->next) jobj(perPage, x->string);
    for (cJSON *pc = perPage->child; pc; pc = pc->next) {
        int page = atoi(pc->string);
        cJSON *anom = cJSON_CreateArray();
        if (jnum(pc, "blocks", 0) >= 5 && jnum(pc, "tiny", 0) * 2 > jnum(pc, "blocks", 0)) finding(&au, anom, "PAGE_TINY_BLOCKS", page, NULL, NULL);
        int n = 0;
        for (cJSON *f = au.findings->child; f; f = f->next) if ((int)jnum(f, "page", 0) == page) n++;
        double score = 1.0 - 0.1 * n;
        if (score < 0) score = 0;
        cJSON *p = cJSON_CreateObject();
        jset_num(p, "page", page);
        jset(p, "anomalies", anom);
        jset_num(p, "score", score);
        jset_bool(p, "reflowable", score >= 0.5);
        cJSON_AddItemToArray(au.pages, p);
    }
    cJSON *out = cJSON_CreateObject();
    jset(out, "findings", au.findings);
    jset(out, "blocks", brep);
    jset(out, "pages", au.pages);
    cJSON_Delete(keys); cJSON_Delete(perPage); cJSON_Delete(ast); cJSON_Delete(heights);
    return emit(out, out_len);
}

/* Blocks under a "Notes"/"Endnotes" heading, up to the next heading. */
API uint8_t *bradania_reading_endnote_ids(in_t a, int32_t al, int32_t *out_len) {
    cJSON *ast = parse(a, al), *blocks = blocks_of(ast);
    if (!blocks) { cJSON_Delete(ast); return NULL; }
    cJSON *out = cJSON_CreateArray();
    int in = 0;
    for (cJSON *b = blocks->child; b; b = b->next) {
        const char *k = kind_of(b);
        if (!strcmp(k, "heading")) {
            char t[32] = {0}; const char *s = jstrd(b, "text"); size_t j = 0;
            while (*s && !isalpha((unsigned char)*s)) s++;
            for (; *s && j < sizeof t - 1; s++) if (isalpha((unsigned char)*s)) t[j++] = (char)tolower((unsigned char)*s);
            in = !strcmp(t, "notes") || !strcmp(t, "endnotes");
            continue;
        }
        if (in && (is_para(k) || !strcmp(k, "reference")) && jstr(b, "id")) cJSON_AddItemToArray(out, cJSON_CreateString(jstr(b, "id")));
    }
    cJSON_Delete(ast);
    return emit(out, out_len);
}
