/* json.c - canonical JSON (sorted keys, compact, stable numbers) over cJSON, object helpers,
 * ULID, ISO time, FNV/SHA-1, and bradania_free / bradania_ulid. */
#define _GNU_SOURCE
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <math.h>
#include <time.h>
#include <sys/random.h>
#include <sys/time.h>

void buf_put(buf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t c = b->cap ? b->cap : 256;
        while (c < b->n + n + 1) c *= 2;
        b->p = realloc(b->p, c); b->cap = c;
    }
    memcpy(b->p + b->n, s, n); b->n += n; b->p[b->n] = 0;
}
void buf_puts(buf_t *b, const char *s) { buf_put(b, s, strlen(s)); }

/* Integers beyond double precision (reading buckets are i64) are kept as marked strings
 * "\x01N<digits>" while parsed, and written back as bare numbers. */
#define BIGMARK "\x01N"
cJSON *parse(in_t in, int32_t len) {
    if (!in || len <= 0) return NULL;
    buf_t b = {0};
    int instr = 0;
    for (int32_t i = 0; i < len; i++) {
        char c = (char)in[i];
        if (instr) {
            buf_put(&b, &c, 1);
            if (c == '\\' && i + 1 < len) { buf_put(&b, (const char *)in + i + 1, 1); i++; }
            else if (c == '"') instr = 0;
            continue;
        }
        if (c == '"') { instr = 1; buf_put(&b, &c, 1); continue; }
        if (c == '-' || (c >= '0' && c <= '9')) {
            int32_t j = i, digits = 0, plain = 1;
            if (in[j] == '-') j++;
            while (j < len && strchr("0123456789.eE+-", in[j])) {
                if (in[j] >= '0' && in[j] <= '9') digits++; else plain = 0;
                j++;
            }
            if (plain && digits >= 16) {
                buf_puts(&b, "\"\\u0001N"); buf_put(&b, (const char *)in + i, j - i); buf_puts(&b, "\"");
            } else buf_put(&b, (const char *)in + i, j - i);
            i = j - 1;
            continue;
        }
        buf_put(&b, &c, 1);
    }
    cJSON *j = b.p ? cJSON_ParseWithLength(b.p, b.n) : NULL;
    free(b.p);
    return j;
}

static void put_num(buf_t *b, double d) {
    char s[40];
    if (!isfinite(d)) { buf_puts(b, "null"); return; }
    if (d == floor(d) && fabs(d) < 1e15) { snprintf(s, sizeof s, "%lld", (long long)d); buf_puts(b, s); return; }
    for (int p = 15; p <= 17; p++) {
        snprintf(s, sizeof s, "%.*g", p, d);
        if (strtod(s, NULL) == d) break;
    }
    buf_puts(b, s);
}

static void put_str(buf_t *b, const char *s) {
    buf_put(b, "\"", 1);
    for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
        char e[8];
        switch (*p) {
        case '"': buf_puts(b, "\\\""); break;
        case '\\': buf_puts(b, "\\\\"); break;
        case '/': buf_puts(b, "\\/"); break;
        case '\n': buf_puts(b, "\\n"); break;
        case '\r': buf_puts(b, "\\r"); break;
        case '\t': buf_puts(b, "\\t"); break;
        case '\b': buf_puts(b, "\\b"); break;
        case '\f': buf_puts(b, "\\f"); break;
        default:
            if (*p < 0x20) { snprintf(e, sizeof e, "\\u%04x", *p); buf_puts(b, e); }
            else buf_put(b, (const char *)p, 1);
        }
    }
    buf_put(b, "\"", 1);
}

static int key_cmp(const void *x, const void *y) {
    const cJSON *a = *(cJSON *const *)x, *b = *(cJSON *const *)y;
    return strcmp(a->string ? a->string : "", b->string ? b->string : "");
}

static void write_json(buf_t *b, const cJSON *j) {
    if (!j) { buf_puts(b, "null"); return; }
    if (cJSON_IsNull(j) || cJSON_IsInvalid(j)) buf_puts(b, "null");
    else if (cJSON_IsTrue(j)) buf_puts(b, "true");
    else if (cJSON_IsFalse(j)) buf_puts(b, "false");
    else if (cJSON_IsNumber(j)) put_num(b, j->valuedouble);
    else if (cJSON_IsRaw(j)) buf_puts(b, j->valuestring);
    else if (cJSON_IsString(j)) {
        if (strncmp(j->valuestring, BIGMARK, 2) == 0) buf_puts(b, j->valuestring + 2);
        else put_str(b, j->valuestring);
    } else if (cJSON_IsArray(j)) {
        buf_put(b, "[", 1);
        int first = 1;
        for (cJSON *c = j->child; c; c = c->next) { if (!first) buf_put(b, ",", 1); first = 0; write_json(b, c); }
        buf_put(b, "]", 1);
    } else if (cJSON_IsObject(j)) {
        int n = cJSON_GetArraySize(j), k = 0;
        cJSON **v = malloc(sizeof(cJSON *) * (n ? n : 1));
        for (cJSON *c = j->child; c; c = c->next) v[k++] = c;
        qsort(v, n, sizeof(cJSON *), key_cmp);
        buf_put(b, "{", 1);
        for (int i = 0; i < n; i++) {
            /* a repeated key keeps its last value */
            if (i + 1 < n && strcmp(v[i]->string, v[i + 1]->string) == 0) continue;
            if (b->p[b->n - 1] != '{') buf_put(b, ",", 1);
            put_str(b, v[i]->string ? v[i]->string : "");
            buf_put(b, ":", 1);
            write_json(b, v[i]);
        }
        buf_put(b, "}", 1);
        free(v);
    }
}

char *canon(const cJSON *j, size_t *len) {
    buf_t b = {0};
    write_json(&b, j);
    if (len) *len = b.n;
    return b.p;
}

uint8_t *emit_raw(const char *s, size_t n, int32_t *out_len) {
    uint8_t *p = malloc(n ? n : 1);
    if (!p) return NULL;
    memcpy(p, s, n);
    *out_len = (int32_t)n;
    return p;
}

uint8_t *emit(cJSON *j, int32_t *out_len) {
    if (!j) return NULL;
    size_t n;
    char *s = canon(j, &n);
    cJSON_Delete(j);
    *out_len = (int32_t)n;
    return (uint8_t *)s; /* malloc'd, freed by bradania_free */
}

int json_equal(const cJSON *a, const cJSON *b) {
    char *x = canon(a, NULL), *y = canon(b, NULL);
    int eq = strcmp(x, y) == 0;
    free(x); free(y);
    return eq;
}

cJSON *jget(const cJSON *o, const char *k) { return (o && cJSON_IsObject(o)) ? cJSON_GetObjectItemCaseSensitive(o, k) : NULL; }
const char *jstr(const cJSON *o, const char *k) { cJSON *v = jget(o, k); return cJSON_IsString(v) ? v->valuestring : NULL; }
const char *jstrd(const cJSON *o, const char *k) { const char *s = jstr(o, k); return s ? s : ""; }
double jnum(const cJSON *o, const char *k, double def) {
    cJSON *v = jget(o, k);
    if (cJSON_IsNumber(v)) return v->valuedouble;
    if (cJSON_IsString(v) && strncmp(v->valuestring, BIGMARK, 2) == 0) return strtod(v->valuestring + 2, NULL);
    return def;
}
int jbool(const cJSON *o, const char *k) { cJSON *v = jget(o, k); return cJSON_IsTrue(v); }
void jdel(cJSON *o, const char *k) { if (o) cJSON_DeleteItemFromObjectCaseSensitive(o, k); }
void jset(cJSON *o, const char *k, cJSON *v) {
    if (!o || !v) { cJSON_Delete(v); return; }
    if (cJSON_GetObjectItemCaseSensitive(o, k)) cJSON_ReplaceItemInObjectCaseSensitive(o, k, v);
    else cJSON_AddItemToObject(o, k, v);
}
cJSON *jarr(cJSON *o, const char *k) {
    cJSON *v = jget(o, k);
    if (cJSON_IsArray(v)) return v;
    v = cJSON_CreateArray(); jset(o, k, v); return v;
}
cJSON *jobj(cJSON *o, const char *k) {
    cJSON *v = jget(o, k);
    if (cJSON_IsObject(v)) return v;
    v = cJSON_CreateObject(); jset(o, k, v); return v;
}
void jset_str(cJSON *o, const char *k, const char *s) { jset(o, k, cJSON_CreateString(s ? s : "")); }
void jset_num(cJSON *o, const char *k, double d) { jset(o, k, cJSON_CreateNumber(d)); }
void jset_bool(cJSON *o, const char *k, int b) { jset(o, k, cJSON_CreateBool(b)); }
cJSON *jdup(const cJSON *j) { return j ? cJSON_Duplicate(j, 1) : NULL; }
int str_empty(const char *s) { return !s || !*s; }

cJSON *find_by(const cJSON *arr, const char *k, const char *v) {
    if (!cJSON_IsArray(arr) || !v) return NULL;
    for (cJSON *c = arr->child; c; c = c->next) {
        const char *s = jstr(c, k);
        if (s && strcmp(s, v) == 0) return c;
    }
    return NULL;
}
int arr_has_str(const cJSON *arr, const char *s) {
    if (!cJSON_IsArray(arr) || !s) return 0;
    for (cJSON *c = arr->child; c; c = c->next)
        if (cJSON_IsString(c) && strcmp(c->valuestring, s) == 0) return 1;
    return 0;
}
void arr_add_str_sorted_unique(cJSON *arr, const char *s) {
    if (!s || !*s || arr_has_str(arr, s)) return;
    int i = 0;
    for (cJSON *c = arr->child; c; c = c->next, i++)
        if (cJSON_IsString(c) && strcmp(c->valuestring, s) > 0) { cJSON_InsertItemInArray(arr, i, cJSON_CreateString(s)); return; }
    cJSON_AddItemToArray(arr, cJSON_CreateString(s));
}

/* ---- ULID: 48-bit milliseconds + 80 random bits, Crockford base32 ---- */
void ulid_new(char out[27]) {
    static const char *A = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    struct timeval tv; gettimeofday(&tv, NULL);
    uint64_t ms = (uint64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
    unsigned char r[10];
    if (getrandom(r, sizeof r, 0) != (ssize_t)sizeof r) {
        for (int i = 0; i < 10; i++) r[i] = (unsigned char)(rand() ^ (tv.tv_usec >> i));
    }
    for (int i = 9; i >= 0; i--) { out[i] = A[ms & 31]; ms >>= 5; }
    /* 80 bits -> 16 chars */
    uint64_t hi = 0, lo = 0; /* hi: 16 bits, lo: 64 bits */
    hi = ((uint64_t)r[0] << 8) | r[1];
    for (int i = 2; i < 10; i++) lo = (lo << 8) | r[i];
    for (int i = 25; i >= 10; i--) {
        out[i] = A[lo & 31];
        lo = (lo >> 5) | ((hi & 31) << 59);
        hi >>= 5;
    }
    out[26] = 0;
}

void now_iso(char out[32], int millis) {
    struct timeval tv; gettimeofday(&tv, NULL);
    struct tm t; time_t s = tv.tv_sec; gmtime_r(&s, &t);
    char tmp[96];
    if (millis) snprintf(tmp, sizeof tmp, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", t.tm_year + 1900, t.tm_mon + 1, t.tm_mday,
                         t.tm_hour, t.tm_min, t.tm_sec, (int)(tv.tv_usec / 1000));
    else snprintf(tmp, sizeof tmp, "%04d-%02d-%02dT%02d:%02d:%02dZ", t.tm_year + 1900, t.tm_mon + 1, t.tm_mday,
                  t.tm_hour, t.tm_min, t.tm_sec);
    memcpy(out, tmp, 31); out[31] = 0;
}

uint64_t fnv1a64(const void *p, size_t n) {
    uint64_t h = 1469598103934665603ULL;
    for (size_t i = 0; i < n; i++) { h ^= ((const unsigned char *)p)[i]; h *= 1099511628211ULL; }
    return h;
}

/* ---- SHA-1 (FIPS 180-1) ---- */
#define ROL(x, c) (((x) << (c)) | ((x) >> (32 - (c))))
static void sha1_block(uint32_t h[5], const unsigned char *b) {
    uint32_t w[80], a = h[0], bb = h[1], c = h[2], d = h[3], e = h[4];
    for (int i = 0; i < 16; i++) w[i] = (uint32_t)b[4 * i] << 24 | (uint32_t)b[4 * i + 1] << 16 | (uint32_t)b[4 * i + 2] << 8 | b[4 * i + 3];
    for (int i = 16; i < 80; i++) w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (int i = 0; i < 80; i++) {
        uint32_t f, k;
        if (i < 20) { f = (bb & c) | (~bb & d); k = 0x5A827999; }
        else if (i < 40) { f = bb ^ c ^ d; k = 0x6ED9EBA1; }
        else if (i < 60) { f = (bb & c) | (bb & d) | (c & d); k = 0x8F1BBCDC; }
        else { f = bb ^ c ^ d; k = 0xCA62C1D6; }
        uint32_t t = ROL(a, 5) + f + e + k + w[i];
        e = d; d = c; c = ROL(bb, 30); bb = a; a = t;
    }
    h[0] += a; h[1] += bb; h[2] += c; h[3] += d; h[4] += e;
}
void sha1_hex(const void *p, size_t n, char out[41]) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    const unsigned char *s = p;
    size_t i = 0;
    for (; i + 64 <= n; i += 64) sha1_block(h, s + i);
    unsigned char last[128] = {0};
    size_t rem = n - i;
    memcpy(last, s + i, rem);
    last[rem] = 0x80;
    size_t tot = rem + 9 <= 64 ? 64 : 128;
    uint64_t bits = (uint64_t)n * 8;
    for (int k = 0; k < 8; k++) last[tot - 1 - k] = (unsigned char)(bits >> (8 * k));
    sha1_block(h, last);
    if (tot == 128) sha1_block(h, last + 64);
    for (int k = 0; k < 5; k++) snprintf(out + 8 * k, 9, "%08x", h[k]);
}

/* ---- exported ---- */
API void bradania_free(void *p) { free(p); }

API uint8_t *bradania_ulid(int32_t *out_len) {
    char id[27];
    ulid_new(id);
    return emit_raw(id, 26, out_len);
}
