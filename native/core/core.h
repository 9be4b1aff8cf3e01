/* core.h - shared declarations of libBradaniaCore: the byte ABI, canonical JSON, small helpers. */
#ifndef BRADANIA_CORE_H
#define BRADANIA_CORE_H
#include <stdint.h>
#include <stddef.h>
#include <cjson/cJSON.h>

#define API __attribute__((visibility("default")))
typedef const uint8_t *in_t;

/* ---- growable text buffer ---- */
typedef struct { char *p; size_t n, cap; } buf_t;
void buf_put(buf_t *b, const char *s, size_t n);
void buf_puts(buf_t *b, const char *s);

/* ---- JSON in/out ---- */
cJSON *parse(in_t in, int32_t len);                 /* NULL when empty or not JSON */
char *canon(const cJSON *j, size_t *len);            /* sorted keys, compact; malloc'd */
uint8_t *emit(cJSON *j, int32_t *out_len);           /* canonical bytes; deletes j */
uint8_t *emit_raw(const char *s, size_t n, int32_t *out_len);
int json_equal(const cJSON *a, const cJSON *b);      /* canonical equality */

/* ---- object helpers ---- */
cJSON *jget(const cJSON *o, const char *k);
const char *jstr(const cJSON *o, const char *k);     /* string value or NULL */
const char *jstrd(const cJSON *o, const char *k);    /* string value or "" */
double jnum(const cJSON *o, const char *k, double def);
int jbool(const cJSON *o, const char *k);
cJSON *jarr(cJSON *o, const char *k);                /* existing array, or a new one put under k */
cJSON *jobj(cJSON *o, const char *k);                /* existing object, or a new one put under k */
void jset(cJSON *o, const char *k, cJSON *v);        /* replace or add (takes v) */
void jset_str(cJSON *o, const char *k, const char *s);
void jset_num(cJSON *o, const char *k, double d);
void jset_bool(cJSON *o, const char *k, int b);
void jdel(cJSON *o, const char *k);
cJSON *jdup(const cJSON *j);
cJSON *find_by(const cJSON *arr, const char *k, const char *v);  /* first element whose k == v */
int arr_has_str(const cJSON *arr, const char *s);
void arr_add_str_sorted_unique(cJSON *arr, const char *s);

/* ---- ids, time, hashes ---- */
void ulid_new(char out[27]);
void now_iso(char out[32], int millis);
uint64_t fnv1a64(const void *p, size_t n);
void sha1_hex(const void *p, size_t n, char out[41]);
int str_empty(const char *s);

/* ---- shared between areas ---- */
cJSON *ink_load_doc(in_t in, int32_t len);           /* normalized ink document or NULL */
cJSON *ink_merge_docs(const cJSON *a, const cJSON *b);
cJSON *ann_load_doc(in_t in, int32_t len);           /* normalized annotation document or NULL */
cJSON *ann_row_from_remote(const cJSON *r);          /* remote (Mendeley-shaped) row -> row fields */
void ann_log(cJSON *doc, const char *action, const cJSON *row, const cJSON *before, const char *actor);
#endif
