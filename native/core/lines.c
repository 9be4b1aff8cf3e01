/* lines.c - the handle group: pdf_* (this core reads no PDFs itself: every open declines, so readers
 * stay on PDFium text) and lines_*: a line table (RLT1) held by handle and the geometry rules the
 * reading estimator asks over its rows (paragraph breaks, sentence ends, page numbers, margin bands,
 * running matter, columns, inline tails and equation clusters). Little-endian binary answers. */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <math.h>

/* ---- pdf_*: no document is ever opened here ---- */
API int64_t bradania_pdf_open(in_t p, int32_t n) { (void)p; (void)n; return 0; }
API int64_t bradania_pdf_open_path(in_t p, int32_t n) { (void)p; (void)n; return 0; }
API int32_t bradania_pdf_page_count(int64_t h) { (void)h; return 0; }
API uint8_t *bradania_pdf_page_glyphs(int64_t h, int32_t page, int32_t *out_len) { (void)h; (void)page; (void)out_len; return NULL; }
API uint8_t *bradania_pdf_glyph_runs(int64_t h, int32_t page, in_t rects, int32_t n, int32_t *out_len) {
    (void)h; (void)page; (void)rects; (void)n; (void)out_len; return NULL;
}
API uint8_t *bradania_pdf_embedded_structure(int64_t h, int32_t pages, int32_t *out_len) { (void)h; (void)pages; (void)out_len; return NULL; }
API uint8_t *bradania_pdf_page_artifacts(int64_t h, int32_t page, int32_t *out_len) { (void)h; (void)page; (void)out_len; return NULL; }
API uint8_t *bradania_pdf_font_names(int64_t h, int32_t pages, int32_t names, int32_t *out_len) { (void)h; (void)pages; (void)names; (void)out_len; return NULL; }
API void bradania_pdf_close(int64_t h) { (void)h; }

/* ---- the line table ---- */
#define LINES_MAGIC 0x4C494E45u
enum { HEADING, HEADER_FOOTER, CAPTION, EQUATION, PARAGRAPH };   /* estimator LineRole ordinals */

typedef struct {
    int page, bold, font, start;
    double ph, l, lo, r, hi, size;        /* box: lo/hi are the lower/upper y (y grows upward) */
    char *text; int tlen;
    uint32_t *cp; int ncp;                /* text as code points */
    int table_row, nsizes, tail, nunits, sideways;
    double *sizes, col_w, col_indent, *units;
    double reach_head, reach_foot, math, baseline;
    int cluster, has_cluster;
} row_t;

typedef struct {
    uint32_t magic;
    int n;
    row_t *rows;
    double head, foot;                    /* learned margin band edges; NaN when none */
    int banded;                           /* some row came with a band reach: the bands were learned */
} lines_t;

typedef struct { const uint8_t *p; int n, at, bad; } rd_t;
static int rd_ok(rd_t *r, int k) { if (r->bad || k < 0 || r->at + k > r->n) { r->bad = 1; return 0; } return 1; }
static int32_t rd_i32(rd_t *r) { int32_t v = 0; if (rd_ok(r, 4)) { memcpy(&v, r->p + r->at, 4); r->at += 4; } return v; }
static int64_t rd_i64(rd_t *r) { int64_t v = 0; if (rd_ok(r, 8)) { memcpy(&v, r->p + r->at, 8); r->at += 8; } return v; }
static double rd_f64(rd_t *r) { double v = 0; if (rd_ok(r, 8)) { memcpy(&v, r->p + r->at, 8); r->at += 8; } return v; }
static int rd_more(rd_t *r) { return !r->bad && r->at < r->n; }

static uint32_t *utf8_cps(const char *s, int n, int *count) {
    uint32_t *out = malloc(sizeof(uint32_t) * (n + 1));
    int k = 0;
    for (int i = 0; i < n;) {
        unsigned c = (unsigned char)s[i];
        int len = c < 0x80 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4;
        uint32_t v = len == 1 ? c : len == 2 ? c & 0x1F : len == 3 ? c & 0x0F : c & 0x07;
        for (int j = 1; j < len && i + j < n; j++) v = (v << 6) | ((unsigned char)s[i + j] & 0x3F);
        out[k++] = v;
        i += len;
    }
    *count = k;
    return out;
}

static void free_lines(lines_t *t) {
    if (!t) return;
    for (int i = 0; i < t->n; i++) {
        free(t->rows[i].text); free(t->rows[i].cp); free(t->rows[i].sizes); free(t->rows[i].units);
    }
    free(t->rows);
    t->magic = 0;
    free(t);
}

/* Parses an RLT1 table: the page rows of the line scan, or estimator lines with their estimator,
 * band and display sections. NULL when the bytes are not a whole table. */
static lines_t *parse_table(in_t p, int32_t len) {
    rd_t r = { p, len, 0, 0 };
    if (rd_i32(&r) != 0x31544C52 || rd_i32(&r) != 1) return NULL;
    int n = rd_i32(&r), fonts = rd_i32(&r);
    if (r.bad || n < 0 || fonts < 0 || n > len / 8) return NULL;
    for (int i = 0; i < fonts; i++) { int k = rd_i32(&r); if (rd_ok(&r, k)) r.at += k; }
    lines_t *t = calloc(1, sizeof(lines_t));
    t->magic = LINES_MAGIC; t->n = n; t->head = t->foot = NAN;
    t->rows = calloc(n ? n : 1, sizeof(row_t));
    for (int i = 0; i < n && !r.bad; i++) {
        int size = rd_i32(&r);
        if (!rd_ok(&r, size)) break;
        rd_t f = { r.p + r.at, size, 0, 0 };
        r.at += size;
        row_t *w = &t->rows[i];
        w->table_row = -1; w->reach_head = w->reach_foot = NAN; w->baseline = NAN;
        w->page = rd_i32(&f); w->bold = rd_i32(&f); w->font = rd_i32(&f); w->start = rd_i32(&f);
        w->ph = rd_f64(&f); w->l = rd_f64(&f); w->lo = rd_f64(&f); w->r = rd_f64(&f); w->hi = rd_f64(&f);
        w->size = rd_f64(&f);
        int tl = rd_i32(&f);
        if (!rd_ok(&f, tl)) { r.bad = 1; break; }
        w->text = malloc(tl + 1); memcpy(w->text, f.p + f.at, tl); w->text[tl] = 0; w->tlen = tl; f.at += tl;
        w->cp = utf8_cps(w->text, tl, &w->ncp);
        int glyphs = rd_i32(&f);
        if (rd_ok(&f, glyphs * 4)) f.at += glyphs * 4;
        rd_i32(&f);
        if (f.bad) { r.bad = 1; break; }
        if (!rd_more(&f)) continue;
        /* estimator section */
        w->table_row = rd_i32(&f);
        w->nsizes = rd_i32(&f);
        if (w->nsizes < 0 || !rd_ok(&f, w->nsizes * 8)) { r.bad = 1; break; }
        w->sizes = malloc(sizeof(double) * (w->nsizes + 1));
        for (int k = 0; k < w->nsizes; k++) w->sizes[k] = rd_f64(&f);
        w->tail = rd_i32(&f);
        w->col_w = rd_f64(&f); w->col_indent = rd_f64(&f);
        rd_i32(&f); rd_i32(&f);
        w->nunits = rd_i32(&f);
        if (w->nunits < 0 || !rd_ok(&f, w->nunits * 40)) { r.bad = 1; break; }
        w->units = malloc(sizeof(double) * 5 * (w->nunits + 1));
        for (int k = 0; k < w->nunits * 5; k++) w->units[k] = rd_f64(&f);
        if (!rd_more(&f)) continue;
        /* band section */
        w->reach_head = rd_f64(&f); w->reach_foot = rd_f64(&f); w->sideways = rd_i32(&f);
        if (!isnan(w->reach_head)) t->banded = 1;
        if (!rd_more(&f)) continue;
        /* display section */
        w->math = rd_f64(&f);
        int flags = rd_i32(&f);
        int cluster = rd_i32(&f);
        rd_i32(&f); rd_i32(&f); rd_i64(&f);
        w->has_cluster = flags & 1; w->cluster = cluster;
        w->baseline = rd_f64(&f);
        if (f.bad) { r.bad = 1; break; }
    }
    if (r.bad || r.at != r.n) { free_lines(t); return NULL; }
    return t;
}

static lines_t *lines_of(int64_t h) {
    lines_t *t = (lines_t *)(intptr_t)h;
    return h > 0 && t->magic == LINES_MAGIC ? t : NULL;
}

API int64_t bradania_lines_restate(int64_t src, in_t p, int32_t n) {
    (void)src;   /* the table carries every stamped fact, so the extract is rebuilt from it alone */
    lines_t *t = parse_table(p, n);
    return t ? (int64_t)(intptr_t)t : 0;
}
/* Lines over a core PDF document: this core opens none, so there is never a document to read. */
API int64_t bradania_lines_open(int64_t pdf, int32_t page, in_t p, int32_t n) { (void)pdf; (void)page; (void)p; (void)n; return 0; }
API uint8_t *bradania_lines_assemble(int64_t h, int32_t page, int32_t *out_len) { (void)h; (void)page; (void)out_len; return NULL; }
API uint8_t *bradania_lines_box(int64_t h, int32_t row, int32_t *out_len) { (void)h; (void)row; (void)out_len; return NULL; }
API uint8_t *bradania_lines_dropped(int64_t h, int32_t row, int32_t *out_len) { (void)h; (void)row; (void)out_len; return NULL; }
API int32_t bradania_lines_count(int64_t h) { lines_t *t = lines_of(h); return t ? t->n : -1; }
API void bradania_lines_close(int64_t h) { free_lines(lines_of(h)); }

/* ---- little-endian output ---- */
typedef struct { uint8_t *p; int n, cap; } out_t;
static void put(out_t *o, const void *v, int k) {
    if (o->n + k > o->cap) { o->cap = (o->n + k) * 2 + 64; o->p = realloc(o->p, o->cap); }
    memcpy(o->p + o->n, v, k); o->n += k;
}
static void put_i32(out_t *o, int32_t v) { put(o, &v, 4); }
static void put_i64(out_t *o, int64_t v) { put(o, &v, 8); }
static void put_f64(out_t *o, double v) { put(o, &v, 8); }
static uint8_t *done(out_t *o, int32_t *out_len) { if (!o->p) o->p = malloc(1); *out_len = o->n; return o->p; }

static void put_units(out_t *o, const row_t *w) {
    put_i32(o, 0x31554C52); put_i32(o, 0); put_i32(o, w->nunits); put_i32(o, 5);
    for (int k = 0; k < w->nunits * 5; k++) put_f64(o, w->units[k]);
}
API uint8_t *bradania_lines_units(int64_t h, int32_t row, int32_t *out_len) {
    lines_t *t = lines_of(h);
    if (!t || row < 0 || row >= t->n || t->rows[row].nunits <= 0) return NULL;
    out_t o = {0}; put_units(&o, &t->rows[row]); return done(&o, out_len);
}
API uint8_t *bradania_lines_units_range(int64_t h, int32_t first, int32_t count, int32_t *out_len) {
    lines_t *t = lines_of(h);
    if (!t || first < 0 || count < 0 || first + count > t->n) return NULL;
    out_t o = {0};
    put_i32(&o, 0x31564C52); put_i32(&o, first); put_i32(&o, count);
    for (int i = first; i < first + count; i++) put_units(&o, &t->rows[i]);
    return done(&o, out_len);
}

/* ---- text facts ---- */
static int is_space(uint32_t c) { return c <= 32 || c == 0xA0 || c == 0x3000 || (c >= 0x2000 && c <= 0x200B); }
static int is_digit(uint32_t c) { return c >= '0' && c <= '9'; }
static int is_rtl(uint32_t c) {
    return (c >= 0x0590 && c < 0x0700) || (c >= 0x0750 && c < 0x0780) || (c >= 0x08A0 && c < 0x0900) ||
        (c >= 0xFB1D && c < 0xFE00) || (c >= 0xFE70 && c < 0xFF00);
}
static int is_rtl_letter(uint32_t c) { return is_rtl(c) && !(c >= 0x0660 && c <= 0x066D) && !(c >= 0x06F0 && c <= 0x06F9) && c != 0x060C && c != 0x061B && c != 0x061F; }
static int is_cjk_letter(uint32_t c) {
    return (c >= 0x3041 && c <= 0x30FF && c != 0x30FB) || (c >= 0x3400 && c < 0x4DC0) || (c >= 0x4E00 && c < 0xA000) ||
        (c >= 0xF900 && c < 0xFB00) || (c >= 0xFF66 && c <= 0xFF9F);
}
static const uint32_t MATH[] = {
    '=', '+', 0x2212, 0x2013, 0xD7, 0xF7, 0xB7, 0x2211, 0x220F, 0x222B, 0x221A, 0x2202, 0x2207, 0x2264, 0x2265,
    0x2260, 0x2248, 0x2261, 0x221D, 0x2208, 0x2209, 0x2200, 0x2203, 0x221E, 0x2192, 0x2190, 0x2194, 0x21D2, 0x21D4,
    0x2282, 0x2286, 0x2283, 0x2287, 0x222A, 0x2229, 0x2227, 0x2228, 0xAC, '^', '_', '|', '{', '}', '[', ']', '/',
    '\\', '<', '>', 0xB1, 0x2213, 0x2217, 0x2225, 0x27E8, 0x27E9, 0x230A, 0x230B, 0x2308, 0x2309, 0xB2, 0xB3,
    0x2032, 0x2033, 0x3B1, 0x3B2, 0x3B3, 0x3B4, 0x3B5, 0x3B6, 0x3B7, 0x3B8, 0x3B9, 0x3BA, 0x3BB, 0x3BC, 0x3BD,
    0x3BE, 0x3C0, 0x3C1, 0x3C3, 0x3C4, 0x3C5, 0x3C6, 0x3C7, 0x3C8, 0x3C9, 0x393, 0x394, 0x398, 0x39B, 0x39E,
    0x3A0, 0x3A3, 0x3A6, 0x3A8, 0x3A9,
};
static int is_math(uint32_t c) {
    for (size_t i = 0; i < sizeof MATH / sizeof *MATH; i++) if (MATH[i] == c) return 1;
    return 0;
}
static int is_relation(uint32_t c) {
    return c == '=' || c == 0x2264 || c == 0x2265 || c == 0x2260 || c == 0x2248 || c == 0x2261 || c == 0x221D ||
        c == 0x2192 || c == 0x21D2 || c == 0x2190;
}

/* Whitespace tokens of a row: calls fn(start, end) for each, stops when fn returns 0. */
typedef int (*tok_fn)(const uint32_t *cp, int s, int e, void *ctx);
static void tokens(const row_t *w, tok_fn fn, void *ctx) {
    int i = 0;
    while (i < w->ncp) {
        while (i < w->ncp && is_space(w->cp[i])) i++;
        int s = i;
        while (i < w->ncp && !is_space(w->cp[i])) i++;
        if (i > s && !fn(w->cp, s, i, ctx)) return;
    }
}
/* A prose word: four or more ASCII letters, or three or more right-to-left letters. */
static int prose_token(const uint32_t *cp, int s, int e) {
    int ascii = e - s >= 4, rtl = e - s >= 3;
    for (int i = s; i < e; i++) {
        uint32_t c = cp[i];
        if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) ascii = 0;
        if (!is_rtl_letter(c)) rtl = 0;
    }
    return ascii || rtl;
}
static int count_prose(const uint32_t *cp, int s, int e, void *ctx) { if (prose_token(cp, s, e)) ++*(int *)ctx; return 1; }
static int lead_prose(const uint32_t *cp, int s, int e, void *ctx) { if (!prose_token(cp, s, e)) return 0; ++*(int *)ctx; return 1; }
/* Prose words, plus one per two CJK letters. */
static int prose_words(const row_t *w) {
    int n = 0, cjk = 0;
    tokens(w, count_prose, &n);
    for (int i = 0; i < w->ncp; i++) if (is_cjk_letter(w->cp[i])) cjk++;
    return n + cjk / 2;
}
static int leading_prose_words(const row_t *w) { int n = 0; tokens(w, lead_prose, &n); return n; }
static int label_token(const uint32_t *cp, int s, int e, void *ctx) {
    int eq = -1, count = 0;
    for (int i = s; i < e; i++) if (cp[i] == '=') { eq = i; count++; }
    int *st = ctx;
    st[0]++;
    if (count != 1 || eq == s || eq == e - 1) { st[1] = 0; return 0; }
    return 1;
}
/* Three or more tokens, each key=value. */
static int is_label_row(const row_t *w) { int st[2] = { 0, 1 }; tokens(w, label_token, st); return st[1] && st[0] >= 3; }

/* The end of the text with trailing spaces dropped. */
static int trimmed_end(const row_t *w) { int e = w->ncp; while (e > 0 && is_space(w->cp[e - 1])) e--; return e; }
static int trimmed_start(const row_t *w) { int s = 0; while (s < w->ncp && is_space(w->cp[s])) s++; return s; }

/* The equation number closing the line — "(3)", "(12b)", "(2.4)", "(A.1)" — as its number; -1 when none. */
static int equation_number(const row_t *w) {
    int e = trimmed_end(w);
    if (e < 3 || w->cp[e - 1] != ')') return -1;
    int close = e - 1, open = close - 1;
    while (open >= 0 && w->cp[open] != '(' && close - open < 12) open--;
    if (open < 0 || w->cp[open] != '(') return -1;
    int s = open + 1, t = close;
    while (s < t && is_space(w->cp[s])) s++;
    while (t > s && is_space(w->cp[t - 1])) t--;
    if (s >= t) return -1;
    const uint32_t *c = w->cp;
    int i = s, num = 0;
    if (is_digit(c[i])) {
        while (i < t && is_digit(c[i])) num = num * 10 + (int)(c[i++] - '0');
        if (i == t) return num;
        if (i + 1 == t && c[i] >= 'a' && c[i] <= 'z') return num;
        if (c[i] == '.' && i + 1 < t) { int j = i + 1; while (j < t && is_digit(c[j])) j++; if (j == t) return num; }
        return -1;
    }
    if (c[i] >= 'A' && c[i] <= 'Z') {
        i++;
        if (i < t && c[i] == '.') i++;
        if (i >= t) return -1;
        while (i < t && is_digit(c[i])) num = num * 10 + (int)(c[i++] - '0');
        return i == t ? num : -1;
    }
    return -1;
}

/* A dot-leader table-of-contents row: four or more leader dots, then at most a page number. */
static int is_toc_leader(const row_t *w) {
    int e = trimmed_end(w);
    while (e > 0 && (is_digit(w->cp[e - 1]) || (w->cp[e - 1] >= 0xFF10 && w->cp[e - 1] <= 0xFF19))) e--;
    while (e > 0 && is_space(w->cp[e - 1])) e--;
    int dots = 0;
    while (e > 0) {
        uint32_t c = w->cp[e - 1];
        if (c != '.' && c != 0xFF0E && c != 0x2026 && c != 0x30FB) break;
        dots++; e--;
    }
    return dots >= 4;
}

static int closing_mark(uint32_t c) { return c == '"' || c == '\'' || c == ')' || c == ']' || c == 0x201D || c == 0x2019 || c == 0x300D || c == 0xFF09; }
static int full_stop(uint32_t c) { return c == '.' || c == '!' || c == '?' || c == 0x3002 || c == 0xFF01 || c == 0xFF1F || c == 0xFF0E; }
/* Sentence-ending punctuation at the line's end, closing quotes and brackets aside. */
static int ends_sentence(const row_t *w) {
    int e = trimmed_end(w);
    while (e > 0 && closing_mark(w->cp[e - 1])) e--;
    return e > 0 && full_stop(w->cp[e - 1]);
}
/* A sentence end that is not an abbreviation's or an initial's full stop. */
static int closes_sentence(const row_t *w) {
    if (!ends_sentence(w)) return 0;
    int e = trimmed_end(w);
    while (e > 0 && closing_mark(w->cp[e - 1])) e--;
    if (w->cp[e - 1] != '.') return 1;
    int s = e - 1;
    while (s > 0 && !is_space(w->cp[s - 1])) s--;
    char word[16]; int k = 0;
    for (int i = s; i < e - 1 && k < 15; i++) word[k++] = w->cp[i] < 128 ? (char)w->cp[i] : '?';
    word[k] = 0;
    if (k == 1 && word[0] >= 'A' && word[0] <= 'Z') return 0;   /* an initial: "J." */
    static const char *abbrev[] = { "al", "e.g", "i.e", "cf", "vs", "Fig", "Figs", "Eq", "Eqs", "Sec", "Ref", "Refs",
        "Tab", "No", "pp", "vol", "Dr", "Mr", "Mrs", "Ms", "Prof", "approx", "resp", "viz", "ca", NULL };
    for (int i = 0; abbrev[i]; i++) if (!strcmp(word, abbrev[i])) return 0;
    return 1;
}

/* Digits dropped, ASCII upper-cased, whitespace collapsed: the signature of a running line. */
static char *signature(const row_t *w) {
    char *out = malloc(w->tlen + 2);
    int k = 0, space = 0;
    for (int i = 0; i < w->tlen; i++) {
        unsigned char c = (unsigned char)w->text[i];
        if (c >= '0' && c <= '9') continue;
        if (c <= ' ') { space = k > 0; continue; }
        if (space) { out[k++] = ' '; space = 0; }
        out[k++] = (c >= 'a' && c <= 'z') ? (char)(c - 32) : (char)c;
    }
    out[k] = 0;
    return out;
}

/* ---- geometry ---- */
static double fmax2(double a, double b) { return a > b ? a : b; }
static double fmin2(double a, double b) { return a < b ? a : b; }
static double center_y(const row_t *w) { return (w->lo + w->hi) / 2; }
static int has_size(const row_t *w, double s) {
    for (int i = 0; i < w->nsizes; i++) if (fabs(w->sizes[i] - s) < 1e-3) return 1;
    return 0;
}

/* Whether [line] continues the row above it, [prev]: same page, no leader rows, a font size that
 * matches (or occurs inside the other line), and a gap within the line spacing. */
static int can_merge(const row_t *line, const row_t *prev) {
    if (!prev || prev->page != line->page) return 0;
    if (is_toc_leader(line) || is_toc_leader(prev)) return 0;
    int same = fabs(prev->size - line->size) < 0.5;
    int script = has_size(prev, line->size) || has_size(line, prev->size);
    int tails = line->tail || prev->tail;
    if (!same && !script && !tails) return 0;
    double gap = prev->lo - line->hi;
    double distance = fmax2(prev->size, line->size) * 0.9;
    if (tails) return gap <= distance * 2;
    if (same) return gap >= -distance * 2.5 && gap <= distance * 2;
    return gap >= -distance * 2.5 && gap <= distance * 1.2;
}

static int page_number_line(const row_t *w) {
    int s = trimmed_start(w), e = trimmed_end(w);
    if (e - s < 1 || e - s > 4) return 0;
    for (int i = s; i < e; i++) if (!is_digit(w->cp[i])) return 0;
    return w->lo < w->ph * 0.12 || w->hi > w->ph * 0.88;
}

/* In the page's margin band: the learned bands when there are any, else the outer 6% of the page. */
static int in_margin_band(const lines_t *t, const row_t *w) {
    if (!isnan(t->head) || !isnan(t->foot))
        return (!isnan(t->head) && w->lo >= t->head - 1) || (!isnan(t->foot) && w->hi <= t->foot + 1);
    double margin = 0.06 * w->ph;
    return w->hi > w->ph - margin || w->lo < margin;
}

/* Short text no larger than the body that a margin band holds: by the reach stamped on the row when
 * the bands were learned, else by the outer 6% of the page. */
static int taken_by_margin_band(const lines_t *t, const row_t *w, double body) {
    if (w->ncp > 80 || w->size > body + 0.25) return 0;
    double height = w->hi - w->lo;
    if (!isnan(w->reach_head) && (w->reach_head >= height * 0.5 || w->reach_foot >= height * 0.5)) return 1;
    if (t->banded || !isnan(t->head) || !isnan(t->foot)) return 0;
    return w->hi > w->ph * 0.94 || w->lo < w->ph * 0.06;
}

static int stands_level(const row_t *a, const row_t *b) {
    if (a->page != b->page) return 0;
    if (!isnan(a->baseline) && !isnan(b->baseline))
        return fabs(a->baseline - b->baseline) <= fmax2(a->size, b->size) * 0.2;
    double overlap = fmin2(a->hi, b->hi) - fmax2(a->lo, b->lo);
    return overlap * 2 >= fmin2(a->hi - a->lo, b->hi - b->lo);
}

static int display_equation(const row_t *w) {
    if (w->ncp > 240 || w->tail || is_label_row(w)) return 0;
    int symbols = 0, glyphs = 0, relation = 0, toks = 0;
    for (int i = 0; i < w->ncp; i++) {
        uint32_t c = w->cp[i];
        if (is_space(c)) continue;
        glyphs++;
        if (is_math(c)) symbols++;
        if (is_relation(c) && c != 0x2190) relation = 1;
    }
    if (!glyphs) return 0;
    for (int i = 0; i < w->ncp; i++) if (!is_space(w->cp[i]) && (i == 0 || is_space(w->cp[i - 1]))) toks++;
    double density = (double)symbols / glyphs;
    int prose = prose_words(w);
    if (equation_number(w) >= 0)
        return w->math >= 0.2 || density >= 0.08 || (prose <= 1 && toks <= 8);
    if (w->math >= 0.5 && prose <= 2) return 1;
    return w->col_indent >= 12 && glyphs >= 6 && density >= 0.25 && prose == 0 && relation;
}

static int math_witness(const row_t *w) {
    if (w->math > 0) return 1;
    for (int i = 0; i < w->ncp; i++) {
        uint32_t c = w->cp[i];
        if (c == '=' || c == '^' || c == '_' || (c >= 0x80 && is_math(c) && c != 0x2013 && c != 0xB7)) return 1;
    }
    return 0;
}

static int opens_back_matter(const row_t *w) {
    int s = trimmed_start(w), e = trimmed_end(w);
    while (s < e && (is_digit(w->cp[s]) || w->cp[s] == '.' || (w->cp[s] >= 'A' && w->cp[s] <= 'Z' && s + 1 < e && w->cp[s + 1] == '.'))) s++;
    while (s < e && is_space(w->cp[s])) s++;
    if (e - s < 4 || e - s > 60) return 0;
    char title[64]; int k = 0;
    for (int i = s; i < e; i++) title[k++] = (w->cp[i] >= 'A' && w->cp[i] <= 'Z') ? (char)(w->cp[i] + 32) : w->cp[i] < 128 ? (char)w->cp[i] : '?';
    title[k] = 0;
    static const char *names[] = { "references", "bibliography", "works cited", "acknowledgments", "acknowledgements",
        "acknowledgment", "acknowledgement", "appendix", "appendices", "funding", "conflict of interest",
        "conflicts of interest", "competing interests", "author contributions", "data availability",
        "supplementary material", "supplementary materials", "notes", "endnotes", NULL };
    for (int i = 0; names[i]; i++) {
        size_t n = strlen(names[i]);
        if (!strncmp(title, names[i], n) && (title[n] == 0 || title[n] == ':' || (!strcmp(names[i], "appendix") && title[n] == ' ')))
            return 1;
    }
    return 0;
}

/* The usual gap for [size] in the spacing reals (size, gap pairs); NaN when the size has none. */
static double gap_for(const double *reals, int m, double size) {
    double best = NAN, off = 0.5;
    for (int i = 0; i + 1 < m; i += 2) if (fabs(reals[i] - size) < off) { off = fabs(reals[i] - size); best = reals[i + 1]; }
    return best;
}

/* Whether [line] opens a new paragraph instead of joining [rows] (the paragraph so far): it does not
 * merge with the last row, it sits farther below it than the usual line gap, or it is indented under
 * a row that closed a sentence, or the row above stopped short after a sentence. */
static int breaks_paragraph(const lines_t *t, const int *a, int n, const double *reals, int m) {
    if (n < 2) return 1;
    const row_t *line = &t->rows[a[0]], *prev = &t->rows[a[n - 1]];
    if (!can_merge(line, prev)) return 1;
    if (line->tail || prev->tail) return 0;
    double fs = fmax2(line->size, prev->size);
    double gap = prev->lo - line->hi, usual = gap_for(reals, m, line->size);
    if (!isnan(usual) && gap > usual + fmax2(fs * 0.5, 2.0)) return 1;
    if (!ends_sentence(prev)) return 0;
    double left = prev->l;
    for (int i = 1; i < n; i++) left = fmin2(left, t->rows[a[i]].l);
    double indent = line->l - left;
    if (n >= 2 && indent > fs * 0.8 && indent < fs * 5) return 1;
    if (prev->col_w > 0) {
        double right = prev->l - prev->col_indent + prev->col_w;
        if (prev->r < right - fs * 2 && prev->r - prev->l < prev->col_w * 0.85) return 1;
    }
    return 0;
}

static int valid_rows(const lines_t *t, const int32_t *a, int n) {
    for (int i = 0; i < n; i++) if (a[i] < 0 || a[i] >= t->n) return 0;
    return 1;
}

static double answer(const lines_t *t, int pred, const int32_t *a, int n, const double *reals, int m) {
    if (pred == 11) {   /* last row ends a sentence */
        if (!valid_rows(t, a, n)) return NAN;
        return n > 0 && closes_sentence(&t->rows[a[n - 1]]);
    }
    if (pred == 4) {    /* can merge: line, previous or -1 */
        if (n != 2 || a[0] < 0 || a[0] >= t->n || a[1] >= t->n) return NAN;
        return a[1] >= 0 && can_merge(&t->rows[a[0]], &t->rows[a[1]]);
    }
    if (n < 1 || !valid_rows(t, a, n)) return NAN;
    const row_t *w = &t->rows[a[0]];
    switch (pred) {
    case 3: return breaks_paragraph(t, a, n, reals, m);
    case 6: return opens_back_matter(w);
    case 9: return ends_sentence(w);
    case 10: return closes_sentence(w);
    case 16: return page_number_line(w);
    case 17: return in_margin_band(t, w);
    case 18: return m < 1 ? NAN : taken_by_margin_band(t, w, reals[0]);
    case 19: return n < 2 ? NAN : stands_level(w, &t->rows[a[1]]);
    case 24: return display_equation(w);
    case 27: return math_witness(w);
    case 28: return equation_number(w);
    case 29: return prose_words(w);
    case 30: return leading_prose_words(w);
    default: return NAN;
    }
}

API double bradania_lines_call_f64(int64_t h, int32_t pred, const int32_t *a, int32_t n, const double *reals, int32_t m) {
    lines_t *t = lines_of(h);
    if (!t || n < 0 || m < 0) return NAN;
    return answer(t, pred, a, n, reals, m);
}
API int32_t bradania_lines_call(int64_t h, int32_t pred, const int32_t *a, int32_t n) {
    lines_t *t = lines_of(h);
    if (!t || n < 0) return -1;
    double v = answer(t, pred, a, n, NULL, 0);
    return isnan(v) ? -1 : (int32_t)v;
}

/* ---- spacing: the usual gap between paragraph rows, per font size ---- */
static int cmp_f64(const void *x, const void *y) { double a = *(const double *)x, b = *(const double *)y; return a < b ? -1 : a > b; }

API uint8_t *bradania_lines_spacing(int64_t h, const int32_t *codes, int32_t n, int32_t *out_len) {
    lines_t *t = lines_of(h);
    if (!t || n != t->n) return NULL;
    double *gaps = malloc(sizeof(double) * (n + 1)), *sizes = malloc(sizeof(double) * (n + 1));
    int k = 0;
    for (int i = 1; i < n; i++) {
        const row_t *prev = &t->rows[i - 1], *line = &t->rows[i];
        if ((codes[i] & 7) != PARAGRAPH || (codes[i - 1] & 7) != PARAGRAPH || (codes[i] & 8) != (codes[i - 1] & 8)) continue;
        if (prev->page != line->page || fabs(prev->size - line->size) >= 0.5 || prev->tail || line->tail) continue;
        double gap = prev->lo - line->hi;
        if (gap < -line->size * 0.5 || gap > line->size * 1.5) continue;
        sizes[k] = line->size; gaps[k] = gap; k++;
    }
    out_t o = {0};
    put_i32(&o, 0x31534C52);
    int at_count = o.n, entries = 0;
    put_i32(&o, 0);
    double *keys = malloc(sizeof(double) * (k + 1)), *pick = malloc(sizeof(double) * (k + 1));
    int nk = 0;
    for (int i = 0; i < k; i++) {
        int seen = 0;
        for (int j = 0; j < nk; j++) if (keys[j] == sizes[i]) seen = 1;
        if (!seen) keys[nk++] = sizes[i];
    }
    qsort(keys, nk, sizeof(double), cmp_f64);
    for (int j = 0; j < nk; j++) {
        int c = 0;
        for (int i = 0; i < k; i++) if (sizes[i] == keys[j]) pick[c++] = gaps[i];
        qsort(pick, c, sizeof(double), cmp_f64);
        put_f64(&o, keys[j]); put_f64(&o, pick[c / 2]);
        entries++;
    }
    memcpy(o.p + at_count, &entries, 4);
    free(gaps); free(sizes); free(keys); free(pick);
    return done(&o, out_len);
}

/* ---- row lists ---- */
static int repeats(lines_t *t, char **sig, int i, const int *keep, int pages, int threshold) {
    int *seen = calloc(pages > 0 ? pages : 1, sizeof(int)), count = 0;
    for (int j = 0; j < t->n; j++) {
        if (!keep[j] || strcmp(sig[j], sig[i])) continue;
        int p = t->rows[j].page;
        if (p >= 0 && p < pages && !seen[p]) { seen[p] = 1; count++; }
    }
    free(seen);
    return count >= threshold;
}

/* Rows of a bulk rule: [pageCount,] one role per row. */
static int bulk_rows(lines_t *t, int pred, const int32_t *a, int n, int *out) {
    int head = pred == 22 ? 0 : 1;
    if (n != t->n + head) return -1;
    const int32_t *roles = a + head;
    int pages = head ? a[0] : 0, k = 0;
    if (pred == 22) {
        for (int i = 0; i < t->n; i++) if (roles[i] != HEADER_FOOTER && in_margin_band(t, &t->rows[i])) out[k++] = i;
        return k;
    }
    if (pages < 3) return 0;
    int threshold = (pages + 1) / 2 > 3 ? (pages + 1) / 2 : 3;
    char **sig = malloc(sizeof(char *) * (t->n + 1));
    int *keep = calloc(t->n + 1, sizeof(int));
    for (int i = 0; i < t->n; i++) {
        const row_t *w = &t->rows[i];
        sig[i] = signature(w);
        if (pred == 23) keep[i] = roles[i] == HEADING;
        else keep[i] = roles[i] != HEADER_FOOTER && sig[i][0] && w->ncp <= 80 && (w->hi > w->ph * 0.9 || w->lo < w->ph * 0.1);
    }
    for (int i = 0; i < t->n; i++) if (keep[i] && repeats(t, sig, i, keep, pages, threshold)) out[k++] = i;
    for (int i = 0; i < t->n; i++) free(sig[i]);
    free(sig); free(keep);
    return k;
}

/* A page's rows after inline tails: each loose tail moves right after the row it continues. */
static int attach_tails(lines_t *t, const int32_t *a, int n, int *out) {
    int *owner = malloc(sizeof(int) * (n + 1)), k = 0;
    for (int i = 0; i < n; i++) {
        owner[i] = -1;
        const row_t *tail = &t->rows[a[i]];
        if (!tail->tail || tail->has_cluster) continue;
        double best = 0;
        for (int j = 0; j < n; j++) {
            const row_t *o = &t->rows[a[j]];
            if (j == i || (o->tail && !o->has_cluster)) continue;
            double cy = center_y(tail);
            if (cy <= o->hi && cy >= o->lo && tail->l >= o->l && fabs(tail->l - tail->col_indent - (o->l - o->col_indent)) < 1) {
                double d = o->hi - tail->hi;
                if (d >= -tail->size * 0.5 && (owner[i] < 0 || d < best)) { owner[i] = j; best = d; }
            }
        }
    }
    for (int j = 0; j < n; j++) {
        if (owner[j] >= 0) continue;
        out[k++] = a[j];
        int start = k;
        for (int i = 0; i < n; i++) if (owner[i] == j) {
            int at = k++;
            while (at > start && t->rows[out[at - 1]].l > t->rows[a[i]].l) { out[at] = out[at - 1]; at--; }
            out[at] = a[i];
        }
    }
    free(owner);
    return k;
}

/* A page's rows with every equation cluster gathered where its first member stands. */
static int group_clusters(lines_t *t, const int32_t *a, int n, int *out) {
    int k = 0;
    for (int i = 0; i < n; i++) {
        const row_t *w = &t->rows[a[i]];
        if (!w->has_cluster) { out[k++] = a[i]; continue; }
        int first = 1;
        for (int j = 0; j < i; j++) if (t->rows[a[j]].has_cluster && t->rows[a[j]].cluster == w->cluster) first = 0;
        if (!first) continue;
        for (int j = i; j < n; j++) if (t->rows[a[j]].has_cluster && t->rows[a[j]].cluster == w->cluster) out[k++] = a[j];
    }
    return k;
}

API uint8_t *bradania_lines_call_rows(int64_t h, int32_t pred, const int32_t *a, int32_t n, int32_t *out_len) {
    lines_t *t = lines_of(h);
    if (!t || n < 0) return NULL;
    int *rows = malloc(sizeof(int) * (n + t->n + 1)), k;
    if (pred == 21 || pred == 22 || pred == 23) k = bulk_rows(t, pred, a, n, rows);
    else if ((pred == 25 || pred == 26) && valid_rows(t, a, n)) k = pred == 25 ? attach_tails(t, a, n, rows) : group_clusters(t, a, n, rows);
    else k = -1;
    if (k < 0) { free(rows); return NULL; }
    out_t o = {0};
    put_i32(&o, 0x31494C52); put_i32(&o, k);
    for (int i = 0; i < k; i++) put_i32(&o, rows[i]);
    free(rows);
    return done(&o, out_len);
}

/* ---- pages arguments: page count, then each page's size and rows ---- */
typedef struct { int pages; const int32_t **rows; int *size; } pages_t;
static int read_pages(const lines_t *t, const int32_t *a, int n, pages_t *p) {
    if (n < 1 || a[0] < 0) return 0;
    p->pages = a[0];
    p->rows = malloc(sizeof(int32_t *) * (p->pages + 1));
    p->size = malloc(sizeof(int) * (p->pages + 1));
    int at = 1;
    for (int i = 0; i < p->pages; i++) {
        if (at >= n || a[at] < 0 || at + 1 + a[at] > n) { free(p->rows); free(p->size); return 0; }
        p->size[i] = a[at]; p->rows[i] = a + at + 1;
        if (!valid_rows(t, p->rows[i], p->size[i])) { free(p->rows); free(p->size); return 0; }
        at += 1 + a[at];
    }
    return at == n;
}

/* ---- margin bands: repeated short lines at the head and foot of the pages ---- */
API uint8_t *bradania_lines_learn_bands(int64_t h, const int32_t *a, int32_t n, int32_t *out_len) {
    lines_t *t = lines_of(h);
    pages_t p;
    if (!t || !read_pages(t, a, n, &p)) return NULL;
    int total = 0;
    for (int i = 0; i < p.pages; i++) total += p.size[i];
    int *cand = malloc(sizeof(int) * (total + 1)), *side = malloc(sizeof(int) * (total + 1)), nc = 0;
    char **sig = malloc(sizeof(char *) * (total + 1));
    for (int i = 0; i < p.pages; i++) for (int j = 0; j < p.size[i]; j++) {
        int r = p.rows[i][j];
        const row_t *w = &t->rows[r];
        if (w->ncp == 0 || w->ncp > 80 || w->size <= 0) continue;
        int at_head = w->lo >= w->ph * 0.88, at_foot = w->hi <= w->ph * 0.12;
        if (!at_head && !at_foot) continue;
        cand[nc] = r; side[nc] = at_head; sig[nc] = signature(w);
        if (!sig[nc][0]) { free(sig[nc]); sig[nc] = strdup("#"); }   /* page numbers group together */
        nc++;
    }
    double head = NAN, foot = NAN;
    int *leader = malloc(sizeof(int) * (nc + 1));
    char *on_head = calloc(p.pages + 1, 1), *on_foot = calloc(p.pages + 1, 1);
    out_t rows = {0};
    int nrows = 0;
    for (int i = 0; i < nc; i++) {
        leader[i] = i;
        for (int j = 0; j < i; j++) if (side[j] == side[i] && !strcmp(sig[j], sig[i])) { leader[i] = leader[j]; break; }
    }
    for (int i = 0; i < nc; i++) {
        if (leader[i] != i) continue;
        int count = 0;
        for (int j = i; j < nc; j++) {
            if (leader[j] != i) continue;
            int fresh = 1;
            for (int k = i; k < j; k++) if (leader[k] == i && t->rows[cand[k]].page == t->rows[cand[j]].page) fresh = 0;
            count += fresh;
        }
        if (count < 2) continue;
        const row_t *w = &t->rows[cand[i]];
        put_f64(&rows, w->hi); put_i32(&rows, count); put_i32(&rows, side[i]);
        put_i32(&rows, w->tlen); put(&rows, w->text, w->tlen);
        nrows++;
        for (int j = i; j < nc; j++) {
            if (leader[j] != i) continue;
            const row_t *m = &t->rows[cand[j]];
            int page = -1;
            for (int q = 0; q < p.pages && page < 0; q++) for (int s = 0; s < p.size[q]; s++) if (p.rows[q][s] == cand[j]) { page = q; break; }
            if (side[i]) { head = isnan(head) ? m->lo : fmin2(head, m->lo); if (page >= 0) on_head[page] = 1; }
            else { foot = isnan(foot) ? m->hi : fmax2(foot, m->hi); if (page >= 0) on_foot[page] = 1; }
        }
    }
    t->head = head; t->foot = foot;
    out_t o = {0};
    put_i32(&o, 0x31424C52); put_f64(&o, head); put_f64(&o, foot);
    int c = 0;
    for (int i = 0; i < p.pages; i++) c += on_head[i];
    put_i32(&o, c);
    for (int i = 0; i < p.pages; i++) if (on_head[i]) put_i32(&o, i);
    c = 0;
    for (int i = 0; i < p.pages; i++) c += on_foot[i];
    put_i32(&o, c);
    for (int i = 0; i < p.pages; i++) if (on_foot[i]) put_i32(&o, i);
    put_i32(&o, nrows);
    if (rows.n) put(&o, rows.p, rows.n);
    put_i32(&o, t->n);
    for (int i = 0; i < t->n; i++) {
        row_t *w = &t->rows[i];
        double rh = !isnan(head) && w->hi > head ? w->hi - head : 0;
        double rf = !isnan(foot) && w->lo < foot ? foot - w->lo : 0;
        if (rh <= 0 && rf <= 0) rh = rf = NAN;
        w->reach_head = rh; w->reach_foot = rf;
        put_f64(&o, rh); put_f64(&o, rf);
    }
    for (int i = 0; i < nc; i++) free(sig[i]);
    free(sig); free(cand); free(side); free(leader); free(on_head); free(on_foot); free(rows.p);
    free(p.rows); free(p.size);
    return done(&o, out_len);
}

/* ---- display pass: columns, indents, inline tails and equation clusters, page by page ---- */
static int caption_start(const row_t *w) {
    static const char *labels[] = { "Figure", "Fig.", "FIGURE", "Table", "TABLE", "Algorithm", "Scheme", NULL };
    const char *s = w->text;
    while (*s == ' ') s++;
    for (int i = 0; labels[i]; i++) if (!strncmp(s, labels[i], strlen(labels[i]))) return 1;
    return 0;
}
static int numbered_heading(const row_t *w) {
    const char *s = w->text;
    int d = 0;
    while (*s >= '0' && *s <= '9') { s++; d++; }
    if (!d) return 0;
    while (*s == '.' || (*s >= '0' && *s <= '9')) s++;
    if (*s != ' ') return 0;
    while (*s == ' ') s++;
    return s[0] >= 'A' && s[0] <= 'Z' && ((s[1] | 32) >= 'a' && (s[1] | 32) <= 'z') && ((s[2] | 32) >= 'a' && (s[2] | 32) <= 'z');
}

static int cluster_qualifies(lines_t *t, const int *m, int k, double col_right, double col_w) {
    int symbols = 0, glyphs = 0, relation = 0, prose = 0, tokens_ = 0, labels = 1;
    double math = 0;
    for (int i = 0; i < k; i++) {
        const row_t *w = &t->rows[m[i]];
        if (w->r >= col_right - col_w * 0.12 && equation_number(w) >= 0) return 1;
        for (int j = 0; j < w->ncp; j++) {
            if (is_space(w->cp[j])) continue;
            glyphs++;
            if (is_math(w->cp[j])) symbols++;
            if (is_relation(w->cp[j])) relation = 1;
        }
        prose += prose_words(w);
        math += w->math;
        int st[2] = { 0, 1 };
        tokens(w, label_token, st);
        tokens_ += st[0]; labels &= st[1];
    }
    if (labels && tokens_ >= 3) return 0;
    if (glyphs < 6) return 0;
    return ((double)symbols / glyphs >= 0.12 && relation && prose <= 1) || math / k >= 0.5;
}

static void mark_page(lines_t *t, const int32_t *rows, int n, double body, int *counter) {
    if (n < 3) return;
    row_t *first = &t->rows[rows[0]];
    double margin = 0.06 * first->ph, left = 1e300, right = -1e300;
    for (int i = 0; i < n; i++) { left = fmin2(left, t->rows[rows[i]].l); right = fmax2(right, t->rows[rows[i]].r); }
    double content = right - left;
    if (content <= 100) return;
    /* column left edges: 3pt buckets shared by three or more wide lines */
    int *bucket = malloc(sizeof(int) * n), nb = 0, *votes = calloc(n, sizeof(int));
    for (int i = 0; i < n; i++) {
        const row_t *w = &t->rows[rows[i]];
        if (w->r - w->l < content * 0.3) continue;
        int b = (int)lround(w->l / 3), j = 0;
        while (j < nb && bucket[j] != b) j++;
        if (j == nb) bucket[nb++] = b;
        votes[j]++;
    }
    double *edges = malloc(sizeof(double) * (nb + 1)), *cands = malloc(sizeof(double) * (nb + 1));
    int ne = 0, nc = 0;
    for (int j = 0; j < nb; j++) if (votes[j] >= 3) cands[nc++] = bucket[j] * 3.0;
    qsort(cands, nc, sizeof(double), cmp_f64);
    for (int j = 0; j < nc; j++) if (!ne || cands[j] - edges[ne - 1] >= content * 0.3) edges[ne++] = cands[j];
    free(bucket); free(votes); free(cands);
    if (!ne) { free(edges); return; }
    int *col = malloc(sizeof(int) * n), *members = malloc(sizeof(int) * n), *cluster = malloc(sizeof(int) * n);
    for (int i = 0; i < n; i++) {
        const row_t *w = &t->rows[rows[i]];
        col[i] = 0;
        for (int e = 0; e < ne; e++) if (edges[e] <= w->l + 3) col[i] = e;
    }
    for (int e = 0; e < ne; e++) {
        double edge = edges[e], col_right = right;
        for (int f = 0; f < ne; f++) if (edges[f] > edge + 20) { col_right = edges[f] - 12; break; }
        double col_w = col_right - edge;
        if (col_w <= 60) continue;
        int nm = 0;
        for (int i = 0; i < n; i++) if (col[i] == e) members[nm++] = rows[i];
        for (int i = 0; i < nm; i++) { row_t *w = &t->rows[members[i]]; w->col_indent = w->l - edge; w->col_w = col_w; w->tail = 0; w->has_cluster = 0; }
        /* inline tails: indented lines beside a body line, or beside prose to their left */
        for (int i = 0; i < nm; i++) {
            row_t *w = &t->rows[members[i]];
            if (w->col_indent < body * 1.5) continue;
            double cy = center_y(w);
            for (int j = 0; j < nm && !w->tail; j++) {
                const row_t *b = &t->rows[members[j]];
                if (j == i) continue;
                int is_body = b->l - edge < body * 1.5 && b->r - b->l >= col_w * 0.5;
                if (is_body && ((cy <= b->hi && cy >= b->hi - b->size * 1.3) || (cy >= b->lo && cy <= b->lo + b->size * 0.8))) w->tail = 1;
                if (prose_words(b) >= 2 && w->l > b->l && cy <= b->hi && cy >= b->lo) w->tail = 1;
            }
        }
        /* clusters: runs of indented math fragments, scanned top-down */
        for (int i = 0; i < nm; i++) for (int j = i + 1; j < nm; j++)
            if (t->rows[members[j]].hi > t->rows[members[i]].hi) { int x = members[i]; members[i] = members[j]; members[j] = x; }
        int k = 0;
        double bottom = INFINITY;
        for (int i = 0; i <= nm; i++) {
            row_t *w = i < nm ? &t->rows[members[i]] : NULL;
            int fragment = w && !w->tail && w->hi < w->ph - margin && w->lo > margin && w->col_indent >= body * 1.5 &&
                w->r - w->l <= col_w * 0.9 && !caption_start(w) && !numbered_heading(w) && prose_words(w) <= 3;
            int close = !w || (fragment && k && w->hi < bottom - body * 2.2) || (!fragment && k && center_y(w) < bottom);
            if (close && k) {
                if (cluster_qualifies(t, cluster, k, col_right, col_w)) {
                    ++*counter;
                    for (int c = 0; c < k; c++) { t->rows[cluster[c]].has_cluster = 1; t->rows[cluster[c]].cluster = *counter; }
                }
                k = 0; bottom = INFINITY;
            }
            if (fragment) { cluster[k++] = members[i]; bottom = fmin2(bottom, w->lo); }
        }
    }
    free(edges); free(col); free(members); free(cluster);
}

API uint8_t *bradania_lines_mark_pieces(int64_t h, const int32_t *a, int32_t n, double body, int32_t *out_len) {
    lines_t *t = lines_of(h);
    pages_t p;
    if (!t || !read_pages(t, a, n, &p)) return NULL;
    int counter = 0;
    for (int i = 0; i < p.pages; i++) mark_page(t, p.rows[i], p.size[i], body, &counter);
    out_t o = {0};
    put_i32(&o, 0x31504C52); put_i32(&o, t->n);
    for (int i = 0; i < t->n; i++) {
        const row_t *w = &t->rows[i];
        put_f64(&o, w->col_indent); put_f64(&o, w->col_w);
        put_i32(&o, (w->tail ? 1 : 0) | (w->has_cluster ? 2 : 0));
        put_i32(&o, w->has_cluster ? w->cluster : 0);
        put_i32(&o, 0); put_i32(&o, 0); put_i64(&o, 0);
    }
    free(p.rows); free(p.size);
    return done(&o, out_len);
}
