/*
 * Stand-in for bradania_llama (the app's C layer over llama.cpp): THIS IS NO MODEL. It exports the
 * bradania_llama_* functions that LlamaNative.kt binds, with their signatures, so the app's local
 * translation path runs here: any file opens as a "model"; the vocabulary is the 256 bytes plus the
 * ChatML markers; generation hands back, byte by byte, the user turn (the passage asked to be
 * translated) and then ends; embeddings are hashed byte pairs. Built as libbradania_llama.so.
 */
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define API __attribute__((visibility("default")))
#define IM_START 256
#define IM_END 257
#define VOCAB 258
#define ATTR_NORMAL 4
#define ATTR_CONTROL 8
#define N_EMBD 64

static const char *SPECIAL[] = {"<|im_start|>", "<|im_end|>"};

typedef struct { int vocab_only; } model;
typedef struct { int cap, len; int32_t *tokens; float logits[VOCAB]; } context;

API int bradania_llama_api(void) { return 1; }
API void bradania_llama_backend_init(void) {}
API int bradania_llama_device_count(void) { return 1; }

API int bradania_llama_device_info(int i, char *name, int name_cap, char *desc, int desc_cap,
                                   int *type, int64_t *mem_free, int64_t *mem_total) {
    if (i != 0) return -1;
    snprintf(name, name_cap, "CPU");
    snprintf(desc, desc_cap, "stand-in (no model)");
    *type = 0;
    *mem_total = (int64_t)sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE);
    *mem_free = (int64_t)sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE);
    return 0;
}

API const char *bradania_llama_system_info(void) { return "bradania_llama stand-in: no model, echoes its input"; }
API int bradania_llama_log_to_file(const char *path) { return 0; }

API void *bradania_llama_model_load(const char *path, int gpu_layers, int main_gpu, int vocab_only) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fclose(f);
    model *m = calloc(1, sizeof *m);
    if (m) m->vocab_only = vocab_only;
    return m;
}

API void bradania_llama_model_free(void *m) { free(m); }

API void *bradania_llama_context_new(void *m, int n_ctx, int n_batch, int n_threads) {
    if (!m || n_ctx <= 0) return NULL;
    context *c = calloc(1, sizeof *c);
    if (!c) return NULL;
    c->tokens = calloc((size_t)n_ctx, sizeof(int32_t));
    if (!c->tokens) { free(c); return NULL; }
    c->cap = n_ctx;
    return c;
}

API void *bradania_llama_embed_context_new(void *m, int n_ctx, int n_seq_max, int n_ubatch, int n_threads) {
    return bradania_llama_context_new(m, n_ctx, n_ubatch, n_threads);
}

API void bradania_llama_context_free(void *p) {
    context *c = p;
    if (c) free(c->tokens);
    free(c);
}

API int bradania_llama_tokenize(void *m, const char *text, int len, int32_t *out, int cap,
                                int add_special, int parse_special) {
    int n = 0;
    for (int i = 0; i < len;) {
        int token = (unsigned char)text[i], step = 1;
        for (int s = 0; parse_special && s < 2; s++) {
            size_t l = strlen(SPECIAL[s]);
            if ((size_t)(len - i) >= l && memcmp(text + i, SPECIAL[s], l) == 0) { token = IM_START + s; step = (int)l; }
        }
        if (n < cap) out[n] = token;
        n++;
        i += step;
    }
    return n <= cap ? n : -n;
}

API int bradania_llama_token_attr(void *m, int t) { return t >= IM_START ? ATTR_CONTROL : ATTR_NORMAL; }

API int bradania_llama_token_to_piece(void *m, int t, char *buf, int cap) {
    if (t < 0 || t >= VOCAB) return 0;
    const char *piece = t >= IM_START ? SPECIAL[t - IM_START] : NULL;
    int n = piece ? (int)strlen(piece) : 1;
    if (n > cap) return -n;
    if (piece) memcpy(buf, piece, n); else buf[0] = (char)t;
    return n;
}

API int bradania_llama_token_is_eog(void *m, int t) { return t == IM_END; }

API int bradania_llama_chat_prompt(void *m, const char *system, const char *user, char *buf, int cap) {
    int n = snprintf(NULL, 0, "<|im_start|>system\n%s<|im_end|>\n<|im_start|>user\n%s<|im_end|>\n<|im_start|>assistant\n", system, user);
    if (n + 1 > cap) return -(n + 1);
    snprintf(buf, cap, "<|im_start|>system\n%s<|im_end|>\n<|im_start|>user\n%s<|im_end|>\n<|im_start|>assistant\n", system, user);
    return n;
}

API int bradania_llama_template_has_thinking(void *m) { return 0; }
API void bradania_llama_memory_clear(void *p) { ((context *)p)->len = 0; }

API int bradania_llama_memory_seq_rm(void *p, int from, int to) {
    context *c = p;
    if (from < 0 || from > c->len || (to >= 0 && to < c->len)) return 0;
    c->len = from;
    return 1;
}

/* The last turn in the context that starts <|im_start|> + role + "\n": index of its first token, or -1. */
static int turn(const context *c, const char *role) {
    size_t l = strlen(role);
    for (int i = c->len - 1 - (int)l; i >= 0; i--) {
        if (c->tokens[i] != IM_START) continue;
        int same = 1;
        for (size_t k = 0; k < l && same; k++) same = c->tokens[i + 1 + k] == (unsigned char)role[k];
        if (same && c->tokens[i + 1 + l] == '\n') return i + 2 + (int)l;
    }
    return -1;
}

API int bradania_llama_decode(void *p, const int32_t *tokens, int n, int pos0, int logits_last) {
    context *c = p;
    if (pos0 < 0 || pos0 > c->len || pos0 + n > c->cap) return 1;
    memcpy(c->tokens + pos0, tokens, (size_t)n * sizeof(int32_t));
    c->len = pos0 + n;
    /* The next token: the user turn's next byte after as many bytes as the answer already has. */
    memset(c->logits, 0, sizeof c->logits);
    int user = turn(c, "user"), answer = turn(c, "assistant"), next = IM_END;
    if (user >= 0 && answer > user) {
        int given = c->len - answer;
        if (user + given < c->len && c->tokens[user + given] < IM_START) next = c->tokens[user + given];
    }
    c->logits[next] = 20.0f;
    return 0;
}

API float *bradania_llama_logits(void *p) { return ((context *)p)->logits; }
API void bradania_llama_synchronize(void *p) {}
API int bradania_llama_vocab_count(void *m) { return VOCAB; }
API int bradania_llama_model_n_embd(void *m) { return N_EMBD; }

/* One vector per sequence: counts of hashed byte pairs, normalised. */
API int bradania_llama_embed(void *p, const int32_t *tokens, const int32_t *lengths, int n_seqs, int n_embd, float *out) {
    const int32_t *t = tokens;
    for (int s = 0; s < n_seqs; t += lengths[s], s++) {
        float *v = out + (size_t)s * n_embd;
        memset(v, 0, (size_t)n_embd * sizeof(float));
        for (int i = 0; i + 1 < lengths[s]; i++) v[(uint32_t)(t[i] * 31 + t[i + 1]) % (uint32_t)n_embd] += 1.0f;
        double norm = 0;
        for (int k = 0; k < n_embd; k++) norm += v[k] * v[k];
        for (int k = 0; norm > 0 && k < n_embd; k++) v[k] /= (float)sqrt(norm);
    }
    return 0;
}
