/*
 * Stand-in for PDFium built on MuPDF: fpdf_text.h.
 *
 * The text page is built from the text objects that fpdf_objects.c collects, by the
 * rules of PDFium's CPDF_TextPage: objects on one line are taken left to right,
 * duplicated (fake-bold) objects are dropped, a space is generated where glyphs or
 * objects leave a gap, "\r\n" is generated at a line break, a hyphen that ends a
 * line before a word goes on is marked (unicode 2, text U+FFFE), and ligature code
 * points U+FB00..U+FB06 are split into pieces. Coordinates are PDF user space.
 * Right-to-left reordering and /ActualText are not applied.
 */
#include "fpdf_standin.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

enum { CT_NORMAL, CT_GENERATED, CT_NOTUNICODE, CT_HYPHEN, CT_PIECE };
enum { GEN_NONE, GEN_SPACE, GEN_LINEBREAK, GEN_HYPHEN };
enum { DIR_UNKNOWN, DIR_HORIZONTAL, DIR_VERTICAL };

typedef struct {
    unsigned int uni;
    int type;
    int obj;            /* text object, -1 for a character generated between objects */
    int item;           /* glyph, -1 for a generated character */
    fz_point origin;
    fz_rect box;        /* x0 = left, y0 = bottom, x1 = right, y1 = top */
    fz_matrix m;
    unsigned int unit;  /* what the character puts into the page text */
    int in_text;
} tchar;

typedef struct {
    tchar *v;
    int n, cap;
} tchar_list;

struct sd_textpage {
    struct sd_page *page;
    tchar_list chars;
    tchar_list tmp;
    int textlen;
    fz_rect *rects;
    int nrects;
    int prev_obj;
    fz_rect curline;
    int textline_dir;
    fz_matrix display;
};

static void push(fz_context *ctx, tchar_list *l, const tchar *c) {
    if (l->n >= l->cap) {
        int cap = l->cap ? l->cap * 2 : 256;
        l->v = fz_realloc_array(ctx, l->v, cap, tchar);
        l->cap = cap;
    }
    l->v[l->n++] = *c;
}

static sd_obj *obj_at(struct sd_textpage *tp, int i) { return i >= 0 ? tp->page->objs[i] : NULL; }
static sd_item *item_at(struct sd_textpage *tp, int i) { return i >= 0 ? &tp->page->items[i] : NULL; }
static sd_item *first_item(struct sd_textpage *tp, sd_obj *o) { return &tp->page->items[o->first_item]; }
static sd_item *last_item(struct sd_textpage *tp, sd_obj *o) { return &tp->page->items[o->first_item + o->nitems - 1]; }

static float width_of(fz_rect r) { return r.x1 - r.x0; }
static float height_of(fz_rect r) { return r.y1 - r.y0; }
static int is_empty(fz_rect r) { return r.x0 >= r.x1 || r.y0 >= r.y1; }
static fz_point pos_of(sd_obj *o) { return fz_make_point(o->m.e, o->m.f); }
static int contains(fz_rect r, fz_point p) { return p.x <= r.x1 && p.x >= r.x0 && p.y <= r.y1 && p.y >= r.y0; }
/* A glyph width in thousandths of an em, as PDFium's GetCharWidth. */
static int width1000(const sd_item *it) { return it ? (int)lroundf(it->adv * 1000) : 0; }
static unsigned int first_ucs(const sd_item *it) { return it && it->nucs ? (unsigned int)it->ucs[0] : 0; }
static unsigned int last_ucs(const sd_item *it) { return it && it->nucs ? (unsigned int)it->ucs[it->nucs - 1] : 0; }

static float x_unit(fz_matrix m) { return m.b == 0 ? fabsf(m.a) : (m.a == 0 ? fabsf(m.b) : hypotf(m.a, m.b)); }
static float y_unit(fz_matrix m) { return m.c == 0 ? fabsf(m.d) : (m.d == 0 ? fabsf(m.c) : hypotf(m.c, m.d)); }
static float transform_distance(fz_matrix m, float d) { return d * (x_unit(m) + y_unit(m)) / 2; }
static float transform_x_distance(fz_matrix m, float d) { return hypotf(m.a * d, m.b * d); }

static fz_matrix safe_invert(fz_matrix m) {
    if (m.a * m.d - m.b * m.c == 0)
        return fz_identity;
    return fz_invert_matrix(m);
}

static float normalize_threshold(float t, int t1, int t2, int t3) {
    if (t < t1) return t / 2.0f;
    if (t < t2) return t / 4.0f;
    if (t < t3) return t / 5.0f;
    return t / 6.0f;
}

static int is_hyphen_code(unsigned int c) { return c == 0x2D || c == 0xAD; }

static int is_alpha(unsigned int c) {
    if ((c | 0x20) >= 'a' && (c | 0x20) <= 'z')
        return 1;
    if (c < 0xC0 || c == 0xD7 || c == 0xF7)
        return 0;
    if ((c >= 0x2000 && c <= 0x2BFF) || (c >= 0x3000 && c <= 0x303F) || (c >= 0xFF00 && c <= 0xFF0F) ||
        (c >= 0xFFF0))
        return 0;
    return 1;
}
static int is_digit(unsigned int c) { return c >= '0' && c <= '9'; }
static int is_alnum(unsigned int c) { return is_alpha(c) || is_digit(c); }

static int is_control(const tchar *c) {
    switch (c->uni) {
    case 0x2: case 0x3: case 0x93: case 0x94: case 0x96: case 0x97: case 0x98: case 0xFFFE:
        return c->type != CT_HYPHEN;
    default:
        return 0;
    }
}

static const tchar *prev_char(struct sd_textpage *tp) {
    if (tp->tmp.n)
        return &tp->tmp.v[tp->tmp.n - 1];
    return tp->chars.n ? &tp->chars.v[tp->chars.n - 1] : NULL;
}

/* The last unit of the line being built, else of the page text; 0 when both are empty. */
static unsigned int last_unit(struct sd_textpage *tp) {
    if (tp->tmp.n)
        return tp->tmp.v[tp->tmp.n - 1].unit;
    for (int i = tp->chars.n - 1; i >= 0; i--)
        if (tp->chars.v[i].in_text)
            return tp->chars.v[i].unit;
    return 0;
}

static int generate_char(struct sd_textpage *tp, unsigned int unicode, tchar *out) {
    const tchar *pv = prev_char(tp);
    if (!pv)
        return 0;
    int pre_width = pv->item >= 0 ? width1000(item_at(tp, pv->item)) : 0;
    float size = pv->obj >= 0 ? obj_at(tp, pv->obj)->size : height_of(pv->box);
    if (size == 0)
        size = 1;
    memset(out, 0, sizeof *out);
    out->uni = out->unit = unicode;
    out->type = CT_GENERATED;
    out->obj = out->item = -1;
    out->origin = fz_make_point(pv->origin.x + pre_width * size / 1000, pv->origin.y);
    out->box = fz_make_rect(out->origin.x, out->origin.y, out->origin.x, out->origin.y);
    out->m = fz_identity;
    return 1;
}

static void append_generated(fz_context *ctx, struct sd_textpage *tp, unsigned int unicode) {
    tchar c;
    if (!generate_char(tp, unicode, &c))
        return;
    c.in_text = 1;
    push(ctx, &tp->chars, &c);
    tp->textlen++;
}

static void add_lr(fz_context *ctx, struct sd_textpage *tp, tchar c) {
    static const char *const pieces[] = {"ff", "fi", "fl", "ffi", "ffl", "st", "st"};
    if (is_control(&c)) {
        c.in_text = 0;
        push(ctx, &tp->chars, &c);
        return;
    }
    if (c.unit >= 0xFB00 && c.unit <= 0xFB06) {
        for (const char *s = pieces[c.unit - 0xFB00]; *s; s++) {
            tchar piece = c;
            piece.uni = piece.unit = (unsigned char)*s;
            piece.type = CT_PIECE;
            piece.in_text = 1;
            push(ctx, &tp->chars, &piece);
            tp->textlen++;
        }
        return;
    }
    c.in_text = 1;
    push(ctx, &tp->chars, &c);
    tp->textlen++;
}

static void close_temp_line(fz_context *ctx, struct sd_textpage *tp) {
    int prev_space = 0;
    for (int i = 0; i < tp->tmp.n; i++) {
        tchar c = tp->tmp.v[i];
        if (c.unit == ' ') {
            if (prev_space)
                continue;
            prev_space = 1;
        } else {
            prev_space = 0;
        }
        add_lr(ctx, tp, c);
    }
    tp->tmp.n = 0;
}

static int writing_mode(struct sd_textpage *tp, sd_obj *o) {
    if (!o || o->nitems <= 1)
        return tp->textline_dir;
    sd_item *a = first_item(tp, o), *b = last_item(tp, o);
    float dx = fabsf(b->trm.e - a->trm.e), dy = fabsf(b->trm.f - a->trm.f);
    if (dx <= 0.0001f && dy <= 0.0001f)
        return DIR_UNKNOWN;
    float len = hypotf(dx, dy);
    float vx = dx / len, vy = dy / len;
    int x_under = vx <= 0.0872f;
    if (vy <= 0.0872f)
        return x_under ? tp->textline_dir : DIR_HORIZONTAL;
    return x_under ? DIR_VERTICAL : tp->textline_dir;
}

static int is_hyphen(struct sd_textpage *tp, unsigned int cur) {
    /* The current text: the line being built, else the page text so far. */
    unsigned int last = 0, before = 0;
    int have_before = 0;
    if (tp->tmp.n) {
        int i = tp->tmp.n - 1;
        while (i > 0 && tp->tmp.v[i].unit == ' ')
            i--;
        last = tp->tmp.v[i].unit;
        if (i > 0) {
            before = tp->tmp.v[i - 1].unit;
            have_before = 1;
        }
    } else {
        int i = tp->chars.n - 1, seen = 0;
        while (i >= 0 && !tp->chars.v[i].in_text)
            i--;
        if (i < 0)
            return 0;
        for (;;) {
            int j = i - 1;
            while (j >= 0 && !tp->chars.v[j].in_text)
                j--;
            if (tp->chars.v[i].unit == ' ' && j >= 0) {
                i = j;
                continue;
            }
            last = tp->chars.v[i].unit;
            if (j >= 0) {
                before = tp->chars.v[j].unit;
                have_before = 1;
            }
            break;
        }
        (void)seen;
    }
    if (!is_hyphen_code(last))
        return 0;
    if (have_before && is_alpha(before) && is_alnum(cur))
        return 1;
    const tchar *pv = prev_char(tp);
    return pv && pv->type == CT_PIECE && is_hyphen_code(pv->uni);
}

static int generate_space(fz_point pos, float last_pos, float this_width, float last_width, float threshold) {
    if (fabsf(last_pos + last_width - pos.x) <= threshold)
        return 0;
    float threshold_pos = threshold + last_width;
    float diff = pos.x - last_pos;
    if (fabsf(diff) > threshold_pos)
        return 1;
    if (pos.x < 0 && -threshold_pos > diff)
        return 1;
    return diff > this_width + last_width;
}

static int end_horizontal_line(fz_rect this_rect, fz_rect prev_rect) {
    if (height_of(this_rect) <= 4.5f || height_of(prev_rect) <= 4.5f)
        return 0;
    float top = fz_min(this_rect.y1, prev_rect.y1), bottom = fz_max(this_rect.y0, prev_rect.y0);
    return bottom >= top;
}

static int end_vertical_line(fz_rect this_rect, fz_rect prev_rect, fz_rect curline, float this_size, float prev_size) {
    if (width_of(this_rect) <= this_size * 0.1f || width_of(prev_rect) <= prev_size * 0.1f)
        return 0;
    float left = fz_max(this_rect.x0, curline.x0), right = fz_min(this_rect.x1, curline.x1);
    return right <= left;
}

static int process_insert_object(struct sd_textpage *tp, sd_obj *o) {
    const tchar *pc = prev_char(tp);
    if (pc && pc->obj >= 0)
        tp->prev_obj = pc->obj;
    sd_obj *prev = obj_at(tp, tp->prev_obj);
    int wm = writing_mode(tp, o);
    if (wm == DIR_UNKNOWN)
        wm = writing_mode(tp, prev);
    if (!prev || prev->nitems == 0)
        return GEN_NONE;
    sd_item *prev_item = last_item(tp, prev), *item = first_item(tp, o);
    unsigned int cur = first_ucs(item);
    if (wm == DIR_HORIZONTAL) {
        if (end_horizontal_line(o->bounds, prev->bounds))
            return is_hyphen(tp, cur) ? GEN_HYPHEN : GEN_LINEBREAK;
    } else if (wm == DIR_VERTICAL) {
        if (end_vertical_line(o->bounds, prev->bounds, tp->curline, o->size, prev->size))
            return is_hyphen(tp, cur) ? GEN_HYPHEN : GEN_LINEBREAK;
    }
    fz_matrix prev_reverse = safe_invert(prev->m);
    float last_pos = fz_transform_point(fz_make_point(prev_item->trm.e, prev_item->trm.f), prev_reverse).x;
    int last_w = width1000(prev_item), this_w = width1000(item);
    float last_width = fabsf(last_w * prev->size / 1000), this_width = fabsf(this_w * o->size / 1000);
    float threshold = fz_max(last_width, this_width) / 4;
    fz_point pos = fz_transform_point(pos_of(o), prev_reverse);
    if (last_width < this_width)
        threshold = transform_distance(prev_reverse, threshold);
    int newline = 0;
    if (wm == DIR_HORIZONTAL) {
        fz_rect rect = prev->bounds;
        if ((is_empty(rect) && height_of(rect) > 5) ||
            ((pos.y > threshold * 2 || pos.y < threshold * -3) && (fabsf(pos.y) >= 1 || fabsf(pos.y) > fabsf(pos.x)))) {
            newline = 1;
            if (prev->nitems > 1) {
                sd_item *first = first_item(tp, prev);
                float first_x = fz_transform_point(fz_make_point(first->trm.e, first->trm.f), prev_reverse).x;
                fz_matrix d = tp->display, m = prev->m;
                if (last_pos > first_x && d.a > 0.9f && d.b < 0.1f && d.c < 0.1f && d.d < -0.9f && m.b < 0.1f &&
                    m.c < 0.1f) {
                    if (contains(fz_make_rect(0, prev->bounds.y0, 1000, prev->bounds.y1), pos_of(o)))
                        newline = 0;
                    else if (contains(fz_make_rect(0, o->bounds.y0, 1000, o->bounds.y1), pos_of(prev)))
                        newline = 0;
                }
            }
        }
    }
    if (newline)
        return is_hyphen(tp, cur) ? GEN_HYPHEN : GEN_LINEBREAK;
    if (o->nitems == 1 && is_hyphen_code(cur) && is_hyphen(tp, cur))
        return GEN_HYPHEN;
    if (cur == ' ')
        return GEN_NONE;
    if (last_ucs(prev_item) == ' ')
        return GEN_NONE;
    float threshold2 = normalize_threshold((float)(last_w > this_w ? last_w : this_w), 400, 700, 800);
    if (last_w >= this_w) {
        threshold2 *= fabsf(prev->size);
    } else {
        threshold2 *= fabsf(o->size);
        threshold2 = transform_distance(o->m, threshold2);
        threshold2 = transform_distance(prev_reverse, threshold2);
    }
    threshold2 /= 1000;
    if ((threshold2 < 1.4881f && threshold2 > 1.4879f) || (threshold2 < 1.39001f && threshold2 > 1.38999f))
        threshold2 *= 1.5f;
    return generate_space(pos, last_pos, this_width, last_width, threshold2) ? GEN_SPACE : GEN_NONE;
}

static float space_threshold(fz_context *ctx, sd_obj *o, sd_item *it) {
    float size = o->size, threshold = 0;
    int space = fz_encode_character(ctx, o->font, ' ');
    if (space > 0)
        threshold = size * fz_advance_glyph(ctx, o->font, space, 0);
    if (threshold > size / 3)
        threshold = 0;
    else
        threshold /= 2;
    if (threshold == 0)
        threshold = normalize_threshold((float)width1000(it), 300, 500, 700) * size / 1000;
    return threshold;
}

static void process_object(fz_context *ctx, struct sd_textpage *tp, sd_obj *o) {
    struct sd_page *p = tp->page;
    if (fabsf(width_of(o->bounds)) < 0.01f)
        return;
    if (tp->prev_obj >= 0) {
        int result = process_insert_object(tp, o);
        if (result == GEN_LINEBREAK)
            tp->curline = o->bounds;
        else
            tp->curline = fz_union_rect(tp->curline, o->bounds);
        tchar c;
        switch (result) {
        case GEN_SPACE:
            if (generate_char(tp, ' ', &c))
                push(ctx, &tp->tmp, &c);
            break;
        case GEN_LINEBREAK:
            close_temp_line(ctx, tp);
            if (tp->textlen) {
                append_generated(ctx, tp, '\r');
                append_generated(ctx, tp, '\n');
            }
            break;
        case GEN_HYPHEN:
            if (o->nitems == 1 && is_hyphen_code(first_ucs(first_item(tp, o))))
                return;
            while (tp->tmp.n && tp->tmp.v[tp->tmp.n - 1].unit == ' ')
                tp->tmp.n--;
            if (tp->tmp.n) {
                tchar *last = &tp->tmp.v[tp->tmp.n - 1];
                last->uni = 0x2;
                last->type = CT_HYPHEN;
                last->unit = 0xFFFE;
            }
            break;
        }
    } else {
        tp->curline = o->bounds;
    }
    tp->prev_obj = o->index;
    for (int i = 0; i < o->nitems; i++) {
        int idx = o->first_item + i;
        sd_item *it = &p->items[idx];
        if (i > 0) {
            /* The gap left after the glyph before, along the baseline: kerning, char spacing. */
            sd_item *pv = &p->items[idx - 1];
            float vx = pv->wmode ? -pv->trm.c : pv->trm.a, vy = pv->wmode ? -pv->trm.d : pv->trm.b;
            float vl = hypotf(vx, vy), spacing = 0;
            if (vl > 0 && last_unit(tp) != ' ' && (tp->tmp.n || tp->textlen))
                spacing = ((it->trm.e - (pv->trm.e + pv->adv * vx)) * vx + (it->trm.f - (pv->trm.f + pv->adv * vy)) * vy) / vl;
            if (fabsf(spacing) > 0.001f) {
                float threshold = space_threshold(ctx, o, it);
                if (threshold && spacing >= threshold) {
                    tchar c;
                    memset(&c, 0, sizeof c);
                    c.uni = c.unit = ' ';
                    c.type = CT_GENERATED;
                    c.obj = o->index;
                    c.item = -1;
                    c.origin = fz_make_point(it->trm.e, it->trm.f);
                    c.box = fz_make_rect(c.origin.x, c.origin.y, c.origin.x, c.origin.y);
                    c.m = fz_identity;
                    push(ctx, &tp->tmp, &c);
                }
            }
        }
        if (it->nucs == 0)
            continue;
        tchar c;
        memset(&c, 0, sizeof c);
        c.type = it->ucs[0] == 0xFFFD ? CT_NOTUNICODE : CT_NORMAL;
        c.obj = o->index;
        c.item = idx;
        c.origin = fz_make_point(it->trm.e, it->trm.f);
        c.box = it->tight;
        c.m = o->m;
        /* An overprinted copy of a glyph just drawn is dropped. */
        int dropped = 0, count = tp->tmp.n < 7 ? tp->tmp.n : 7;
        float threshold = transform_x_distance(c.m, 0.07f * o->size);
        for (int n = tp->tmp.n; n > tp->tmp.n - count; n--) {
            const tchar *c1 = &tp->tmp.v[n - 1];
            sd_item *i1 = item_at(tp, c1->item);
            if (i1 && i1->gid == it->gid && i1->font == it->font && fabsf(c1->origin.x - c.origin.x) < threshold &&
                fabsf(c1->origin.y - c.origin.y) < threshold) {
                dropped = 1;
                break;
            }
        }
        if (!dropped) {
            for (int k = 0; k < it->nucs; k++) {
                c.uni = (unsigned int)it->ucs[k];
                c.unit = c.uni ? c.uni : 0xFFFE;
                push(ctx, &tp->tmp, &c);
            }
        } else if (i == 0 && tp->tmp.n && tp->tmp.v[tp->tmp.n - 1].unit == ' ') {
            tp->tmp.n--;
        }
    }
}

static int same_text_object(struct sd_textpage *tp, sd_obj *t1, sd_obj *t2) {
    fz_rect pre = t2->bounds, cur = t1->bounds;
    if (is_empty(pre) && is_empty(cur)) {
        float xdif = fabsf(pre.x0 - cur.x0);
        if (tp->chars.n >= 2 && xdif > width_of(tp->chars.v[tp->chars.n - 2].box))
            return 0;
    }
    if (!is_empty(pre) || !is_empty(cur)) {
        pre = fz_intersect_rect(pre, cur);
        if (is_empty(pre))
            return 0;
        if (fabsf(width_of(pre) - width_of(cur)) > width_of(cur) / 2)
            return 0;
        if (t2->size != t1->size)
            return 0;
    }
    if (t1->nitems != t2->nitems)
        return 0;
    if (t1->nitems == 0)
        return 1;
    for (int i = 0; i < t1->nitems; i++) {
        sd_item *a = &tp->page->items[t1->first_item + i], *b = &tp->page->items[t2->first_item + i];
        if (a->gid != b->gid || a->font != b->font)
            return 0;
    }
    float dx = t1->m.e - t2->m.e, dy = t1->m.f - t2->m.f;
    float char_size = (float)width1000(last_item(tp, t2));
    float max_pre = fz_max(fz_max(height_of(pre), width_of(pre)), t2->size);
    return fabsf(dx) <= 0.9f * char_size * t2->size / 1000 && fabsf(dy) <= max_pre / 8;
}

static int same_as_previous(struct sd_textpage *tp, sd_obj *o) {
    int seen = 0;
    for (int i = o->index - 1; i >= 0 && seen < 5; i--) {
        sd_obj *other = tp->page->objs[i];
        if (other->type != FPDF_PAGEOBJ_TEXT)
            continue;
        if (same_text_object(tp, other, o))
            return 1;
        seen++;
    }
    return 0;
}

static int textline_dir(struct sd_textpage *tp) {
    struct sd_page *p = tp->page;
    int w = (int)p->g.width, h = (int)p->g.height;
    if (w <= 0 || h <= 0)
        return DIR_UNKNOWN;
    char *hmask = calloc((size_t)w, 1), *vmask = calloc((size_t)h, 1);
    int result = DIR_UNKNOWN;
    if (!hmask || !vmask)
        goto done;
    float line_height = 0;
    int start_h = w, end_h = 0, start_v = h, end_v = 0;
    for (int i = 0; i < p->nobjs; i++) {
        sd_obj *o = p->objs[i];
        if (o->type != FPDF_PAGEOBJ_TEXT)
            continue;
        int min_h = (int)fz_clamp(o->bounds.x0, 0, w), max_h = (int)fz_clamp(o->bounds.x1, 0, w);
        int min_v = (int)fz_clamp(o->bounds.y0, 0, h), max_v = (int)fz_clamp(o->bounds.y1, 0, h);
        if (min_h >= max_h || min_v >= max_v)
            continue;
        memset(hmask + min_h, 1, (size_t)(max_h - min_h));
        memset(vmask + min_v, 1, (size_t)(max_v - min_v));
        start_h = fz_mini(start_h, min_h);
        end_h = fz_maxi(end_h, max_h);
        start_v = fz_mini(start_v, min_v);
        end_v = fz_maxi(end_v, max_v);
        if (line_height <= 0)
            line_height = height_of(o->bounds);
    }
    int double_line = (int)(2 * line_height);
    if (end_v - start_v < double_line) {
        result = DIR_HORIZONTAL;
        goto done;
    }
    if (end_h - start_h < double_line) {
        result = DIR_VERTICAL;
        goto done;
    }
    float sum_h = 0, sum_v = 0;
    if (start_h < end_h) {
        for (int i = start_h; i < end_h; i++)
            sum_h += hmask[i];
        sum_h /= (float)(end_h - start_h);
    }
    if (sum_h > 0.8f) {
        result = DIR_HORIZONTAL;
        goto done;
    }
    if (start_v < end_v) {
        for (int i = start_v; i < end_v; i++)
            sum_v += vmask[i];
        sum_v /= (float)(end_v - start_v);
    }
    result = sum_h > sum_v ? DIR_HORIZONTAL : sum_h < sum_v ? DIR_VERTICAL : DIR_UNKNOWN;
done:
    free(hmask);
    free(vmask);
    return result;
}

static void build(fz_context *ctx, struct sd_textpage *tp) {
    struct sd_page *p = tp->page;
    sd_build_content(ctx, p);
    if (p->nobjs == 0)
        return;
    tp->textline_dir = textline_dir(tp);
    tp->display = sd_display_matrix(&p->g, 0, 0, (int)p->g.width, (int)p->g.height, 0);
    int *line = fz_malloc_array(ctx, p->nobjs, int);
    int nline = 0;
    for (int i = 0; i < p->nobjs; i++) {
        sd_obj *o = p->objs[i];
        if (o->type != FPDF_PAGEOBJ_TEXT || o->nitems == 0 || fabsf(width_of(o->bounds)) < 0.01f)
            continue;
        if (nline == 0) {
            line[nline++] = i;
            continue;
        }
        if (same_as_previous(tp, o))
            continue;
        /* Objects on one line are taken by their x position. */
        sd_obj *prev = p->objs[line[nline - 1]];
        float prev_width = transform_distance(prev->m, fabsf(width1000(last_item(tp, prev)) * prev->size / 1000));
        float this_width = transform_distance(o->m, fabsf(width1000(first_item(tp, o)) * o->size / 1000));
        float threshold = fz_max(prev_width, this_width) / 4;
        fz_point prev_pos = fz_transform_point(pos_of(prev), tp->display);
        fz_point this_pos = fz_transform_point(pos_of(o), tp->display);
        if (fabsf(this_pos.y - prev_pos.y) > threshold * 2) {
            for (int k = 0; k < nline; k++)
                process_object(ctx, tp, p->objs[line[k]]);
            nline = 0;
            line[nline++] = i;
            continue;
        }
        int at = 0;
        for (int k = nline; k > 0; k--) {
            fz_point q = fz_transform_point(pos_of(p->objs[line[k - 1]]), tp->display);
            if (this_pos.x >= q.x) {
                at = k;
                break;
            }
        }
        memmove(line + at + 1, line + at, (size_t)(nline - at) * sizeof *line);
        line[at] = i;
        nline++;
    }
    for (int k = 0; k < nline; k++)
        process_object(ctx, tp, p->objs[line[k]]);
    fz_free(ctx, line);
    close_temp_line(ctx, tp);
}

/* ---------------------------------------------------------------- API */

FPDF_EXPORT FPDF_TEXTPAGE FPDFText_LoadPage(FPDF_PAGE page) {
    if (!page)
        return NULL;
    fz_context *ctx = sd_enter();
    struct sd_textpage *tp = NULL;
    fz_var(tp);
    fz_try(ctx) {
        tp = fz_malloc_struct(ctx, struct sd_textpage);
        tp->page = page;
        tp->prev_obj = -1;
        tp->textline_dir = DIR_HORIZONTAL;
        build(ctx, tp);
    }
    fz_catch(ctx) {
        /* Keep the characters found so far. */
        if (tp)
            close_temp_line(ctx, tp);
    }
    sd_leave();
    return tp;
}

FPDF_EXPORT void FPDFText_ClosePage(FPDF_TEXTPAGE text_page) {
    if (!text_page)
        return;
    fz_context *ctx = sd_enter();
    fz_free(ctx, text_page->chars.v);
    fz_free(ctx, text_page->tmp.v);
    fz_free(ctx, text_page->rects);
    fz_free(ctx, text_page);
    sd_leave();
}

FPDF_EXPORT int FPDFText_CountChars(FPDF_TEXTPAGE text_page) { return text_page ? text_page->chars.n : -1; }

static const tchar *char_at(FPDF_TEXTPAGE tp, int index) {
    if (!tp || index < 0 || index >= tp->chars.n)
        return NULL;
    return &tp->chars.v[index];
}

FPDF_EXPORT unsigned int FPDFText_GetUnicode(FPDF_TEXTPAGE text_page, int index) {
    const tchar *c = char_at(text_page, index);
    return c ? c->uni : 0;
}

FPDF_EXPORT int FPDFText_IsGenerated(FPDF_TEXTPAGE text_page, int index) {
    const tchar *c = char_at(text_page, index);
    return c ? c->type == CT_GENERATED : -1;
}

FPDF_EXPORT int FPDFText_HasUnicodeMapError(FPDF_TEXTPAGE text_page, int index) {
    const tchar *c = char_at(text_page, index);
    return c ? c->type == CT_NOTUNICODE : -1;
}

FPDF_EXPORT double FPDFText_GetFontSize(FPDF_TEXTPAGE text_page, int index) {
    const tchar *c = char_at(text_page, index);
    if (!c)
        return 0;
    return c->obj >= 0 ? text_page->page->objs[c->obj]->size : 1.0;
}

FPDF_EXPORT unsigned long FPDFText_GetFontInfo(FPDF_TEXTPAGE text_page, int index, void *buffer, unsigned long buflen,
                                               int *flags) {
    const tchar *c = char_at(text_page, index);
    if (!c || c->obj < 0)
        return 0;
    fz_context *ctx = sd_enter();
    unsigned long len = 0;
    fz_try(ctx) {
        int f = 0;
        const char *name = sd_font_name(ctx, text_page->page, text_page->page->objs[c->obj]->font, &f);
        if (flags)
            *flags = f;
        len = (unsigned long)strlen(name) + 1;
        if (buffer && buflen >= len)
            memcpy(buffer, name, len);
    }
    fz_catch(ctx) len = 0;
    sd_leave();
    return len;
}

FPDF_EXPORT FPDF_BOOL FPDFText_GetCharBox(FPDF_TEXTPAGE text_page, int index, double *left, double *right,
                                          double *bottom, double *top) {
    if (!left || !right || !bottom || !top)
        return 0;
    const tchar *c = char_at(text_page, index);
    if (!c)
        return 0;
    *left = c->box.x0;
    *right = c->box.x1;
    *bottom = c->box.y0;
    *top = c->box.y1;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFText_GetLooseCharBox(FPDF_TEXTPAGE text_page, int index, FS_RECTF *rect) {
    if (!rect)
        return 0;
    const tchar *c = char_at(text_page, index);
    if (!c)
        return 0;
    fz_rect r = c->item >= 0 ? text_page->page->items[c->item].loose : c->box;
    rect->left = r.x0;
    rect->top = r.y1;
    rect->right = r.x1;
    rect->bottom = r.y0;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFText_GetMatrix(FPDF_TEXTPAGE text_page, int index, FS_MATRIX *matrix) {
    if (!matrix)
        return 0;
    const tchar *c = char_at(text_page, index);
    if (!c)
        return 0;
    matrix->a = c->m.a;
    matrix->b = c->m.b;
    matrix->c = c->m.c;
    matrix->d = c->m.d;
    matrix->e = c->m.e;
    matrix->f = c->m.f;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFText_GetCharOrigin(FPDF_TEXTPAGE text_page, int index, double *x, double *y) {
    const tchar *c = char_at(text_page, index);
    if (!c || !x || !y)
        return 0;
    *x = c->origin.x;
    *y = c->origin.y;
    return 1;
}

FPDF_EXPORT int FPDFText_GetCharIndexAtPos(FPDF_TEXTPAGE text_page, double x, double y, double xTolerance,
                                           double yTolerance) {
    if (!text_page)
        return -3;
    fz_point pt = fz_make_point((float)x, (float)y);
    float tw = (float)xTolerance, th = (float)yTolerance;
    int near = -1;
    double xdif = 5000, ydif = 5000;
    for (int i = 0; i < text_page->chars.n; i++) {
        fz_rect r = text_page->chars.v[i].box;
        if (contains(r, pt))
            return i;
        if (tw <= 0 && th <= 0)
            continue;
        fz_rect ext = fz_make_rect(r.x0 - tw / 2, r.y0 - th / 2, r.x1 + tw / 2, r.y1 + th / 2);
        if (!contains(ext, pt))
            continue;
        double cx = fmin(fabs(pt.x - r.x0), fabs(pt.x - r.x1));
        double cy = fmin(fabs(pt.y - r.y0), fabs(pt.y - r.y1));
        if (cy + cx < xdif + ydif) {
            ydif = cy;
            xdif = cx;
            near = i;
        }
    }
    return near;
}

FPDF_EXPORT int FPDFText_GetText(FPDF_TEXTPAGE text_page, int start_index, int char_count, unsigned short *result) {
    if (!text_page || start_index < 0 || char_count < 0 || !result)
        return 0;
    int n = text_page->chars.n;
    int available = n - start_index;
    if (available <= 0)
        return 0;
    if (char_count > available)
        char_count = available;
    if (char_count == 0) {
        *result = 0;
        return 1;
    }
    /* PDFium's GetPageText: begin at the first character that is part of the text,
     * take the count from there, end at the last character that is. */
    int start = start_index, written = 0;
    while (start < n && !text_page->chars.v[start].in_text)
        start++;
    if (start < n) {
        int count = char_count < n - start ? char_count : n - start;
        int last = start + count - 1;
        while (last >= start && !text_page->chars.v[last].in_text)
            last--;
        for (int i = start; i <= last && written < char_count; i++)
            if (text_page->chars.v[i].in_text)
                result[written++] = (unsigned short)(text_page->chars.v[i].unit & 0xFFFF);
    }
    result[written] = 0;
    return written + 1;
}

FPDF_EXPORT int FPDFText_CountRects(FPDF_TEXTPAGE text_page, int start, int count) {
    if (!text_page)
        return 0;
    if (start < 0)
        return -1;
    fz_context *ctx = sd_enter();
    fz_free(ctx, text_page->rects);
    text_page->rects = NULL;
    text_page->nrects = 0;
    int n = text_page->chars.n;
    if (count != 0 && start < n) {
        if (count < 0 || start + count > n)
            count = n - start;
        text_page->rects = fz_malloc_array(ctx, count + 1, fz_rect);
        int obj = -2, fresh = 1;
        fz_rect rect = fz_make_rect(0, 0, 0, 0);
        for (int pos = start; pos < start + count; pos++) {
            const tchar *c = &text_page->chars.v[pos];
            if (c->type == CT_GENERATED)
                continue;
            if (width_of(c->box) < 0.01f || height_of(c->box) < 0.01f)
                continue;
            if (obj == -2)
                obj = c->obj;
            if (obj != c->obj) {
                text_page->rects[text_page->nrects++] = rect;
                obj = c->obj;
                fresh = 1;
            }
            if (fresh) {
                fresh = 0;
                rect = c->box;
                continue;
            }
            rect = fz_union_rect(rect, c->box);
        }
        text_page->rects[text_page->nrects++] = rect;
    }
    int result = text_page->nrects;
    sd_leave();
    return result;
}

FPDF_EXPORT FPDF_BOOL FPDFText_GetRect(FPDF_TEXTPAGE text_page, int rect_index, double *left, double *top,
                                       double *right, double *bottom) {
    if (!text_page)
        return 0;
    fz_rect r = fz_make_rect(0, 0, 0, 0);
    int ok = rect_index >= 0 && rect_index < text_page->nrects;
    if (ok)
        r = text_page->rects[rect_index];
    if (left) *left = r.x0;
    if (top) *top = r.y1;
    if (right) *right = r.x1;
    if (bottom) *bottom = r.y0;
    return ok;
}

/* ---------------------------------------------------------------- search */

typedef struct {
    unsigned int *s;
    int len;
} word;

struct sd_find {
    struct sd_textpage *tp;
    unsigned int *text;  /* page text, lower-cased unless the case must match */
    int *chars;          /* text index -> character index */
    int len;
    word *words;
    int nwords;
    int whole_word, consecutive;
    int next_start;      /* -1: no forward search */
    int res_start, res_end;
};

static int ignore_space_char(unsigned int c) {
    if (c < 255 || (c >= 0x0600 && c <= 0x06FF) || (c >= 0xFE70 && c <= 0xFEFF) || (c >= 0xFB50 && c <= 0xFDFF) ||
        (c >= 0x0400 && c <= 0x04FF) || (c >= 0x0500 && c <= 0x052F) || (c >= 0xA640 && c <= 0xA69F) ||
        (c >= 0x2DE0 && c <= 0x2DFF) || c == 8467 || (c >= 0x2000 && c <= 0x206F))
        return 0;
    return 1;
}

static int is_space_char(unsigned int c) { return c == '\n' || c == ' ' || c == '\r' || c == 160; }

static void add_word(fz_context *ctx, struct sd_find *f, const unsigned int *s, int len) {
    f->words = fz_realloc_array(ctx, f->words, f->nwords + 1, word);
    word *w = &f->words[f->nwords++];
    w->s = fz_malloc_array(ctx, len + 1, unsigned int);
    if (len)
        memcpy(w->s, s, (size_t)len * sizeof *s);
    w->len = len;
}

/* PDFium's ExtractFindWhat: words split at spaces, and at every character of a
 * script written without spaces. */
static void extract_words(fz_context *ctx, struct sd_find *f, const unsigned int *s, int len) {
    int i = 0;
    while (i < len && s[i] == ' ')
        i++;
    if (i == len) {
        add_word(ctx, f, s, len);
        return;
    }
    int at = 0;
    for (int index = 0;; index++) {
        /* The index-th space-separated substring. */
        int p = 0, k = index, ok = 1;
        while (k--) {
            while (p < len && s[p] != ' ')
                p++;
            if (p >= len) {
                ok = 0;
                break;
            }
            p++;
            while (p < len && s[p] == ' ')
                p++;
        }
        if (!ok)
            break;
        int end = p;
        while (end < len && s[end] != ' ')
            end++;
        const unsigned int *w = s + p;
        int wl = end - p;
        (void)at;
        if (wl == 0) {
            add_word(ctx, f, w, 0);
            continue;
        }
        int pos = 0;
        while (pos < wl) {
            unsigned int c = w[pos];
            if (ignore_space_char(c)) {
                if (pos > 0 && c == 0x2019) {
                    pos++;
                    continue;
                }
                if (pos > 0)
                    add_word(ctx, f, w, pos);
                add_word(ctx, f, w + pos, 1);
                if (pos == wl - 1) {
                    wl = 0;
                    break;
                }
                w += pos + 1;
                wl -= pos + 1;
                pos = 0;
                continue;
            }
            pos++;
        }
        if (wl > 0)
            add_word(ctx, f, w, wl);
    }
}

static int find_from(const struct sd_find *f, const word *w, int from) {
    for (int i = from; i + w->len <= f->len; i++) {
        if (!memcmp(f->text + i, w->s, (size_t)w->len * sizeof(unsigned int)))
            return i;
    }
    return -1;
}

static int match_whole_word(const struct sd_find *f, int start, int end) {
    unsigned int left = 0, right = 0;
    int count = end - start + 1;
    if (count < 1)
        return 0;
    if (count == 1 && f->text[start] > 255)
        return 1;
    if (start >= 1)
        left = f->text[start - 1];
    if (start + count < f->len)
        right = f->text[start + count];
    if ((left > 'A' && left < 'a') || (left > 'a' && left < 'z') || (left > 0xFB00 && left < 0xFB06) ||
        is_digit(left) || (right > 'A' && right < 'a') || (right > 'a' && right < 'z') ||
        (right > 0xFB00 && right < 0xFB06) || is_digit(right))
        return 0;
    if (!(('A' > left || left > 'Z') && ('a' > left || left > 'z') && ('A' > right || right > 'Z') &&
          ('a' > right || right > 'z')))
        return 0;
    if (is_digit(left) && is_digit(f->text[start]))
        return 0;
    if (is_digit(right) && is_digit(f->text[end]))
        return 0;
    return 1;
}

FPDF_EXPORT FPDF_SCHHANDLE FPDFText_FindStart(FPDF_TEXTPAGE text_page, FPDF_WIDESTRING findwhat, unsigned long flags,
                                              int start_index) {
    if (!text_page)
        return NULL;
    fz_context *ctx = sd_enter();
    struct sd_find *f = NULL;
    unsigned int *needle = NULL;
    fz_var(f);
    fz_var(needle);
    fz_try(ctx) {
        f = fz_malloc_struct(ctx, struct sd_find);
        f->tp = text_page;
        int match_case = (flags & 1) != 0;
        f->whole_word = (flags & 2) != 0;
        f->consecutive = (flags & 4) != 0;
        f->text = fz_malloc_array(ctx, text_page->textlen + 1, unsigned int);
        f->chars = fz_malloc_array(ctx, text_page->textlen + 1, int);
        for (int i = 0; i < text_page->chars.n; i++) {
            const tchar *c = &text_page->chars.v[i];
            if (!c->in_text)
                continue;
            f->text[f->len] = match_case ? c->unit : (unsigned int)fz_tolower((int)c->unit);
            f->chars[f->len++] = i;
        }
        int nlen = 0;
        while (findwhat && findwhat[nlen])
            nlen++;
        needle = fz_malloc_array(ctx, nlen + 1, unsigned int);
        int k = 0;
        for (int i = 0; i < nlen; i++) {
            unsigned int c = findwhat[i];
            if (c >= 0xD800 && c < 0xDC00 && i + 1 < nlen && findwhat[i + 1] >= 0xDC00 && findwhat[i + 1] < 0xE000) {
                c = 0x10000 + ((c - 0xD800) << 10) + (findwhat[i + 1] - 0xDC00);
                i++;
            }
            needle[k++] = match_case ? c : (unsigned int)fz_tolower((int)c);
        }
        extract_words(ctx, f, needle, k);
        f->next_start = f->len > 0 && start_index >= 0 ? start_index : -1;
        f->res_end = -1;
    }
    fz_always(ctx) fz_free(ctx, needle);
    fz_catch(ctx) {
        f = NULL;
    }
    sd_leave();
    return f;
}

FPDF_EXPORT FPDF_BOOL FPDFText_FindNext(FPDF_SCHHANDLE handle) {
    struct sd_find *f = handle;
    if (!f || f->len == 0 || f->next_start < 0 || f->nwords == 0)
        return 0;
    int start = f->next_start;
    if (start >= f->len)
        return 0;
    int result = 0, space_start = 0;
    for (int iw = 0; iw < f->nwords; iw++) {
        const word *w = &f->words[iw];
        if (w->len == 0) {
            if (iw == f->nwords - 1) {
                if (start >= f->len)
                    return 0;
                if (is_space_char(f->text[start])) {
                    result = start + 1;
                    break;
                }
                iw = -1;
            } else if (iw == 0) {
                space_start = 1;
            }
            continue;
        }
        result = find_from(f, w, start);
        if (result < 0)
            return 0;
        int end = result + w->len - 1;
        if (iw == 0)
            f->res_start = result;
        int match = 1;
        if (iw != 0 && !space_start) {
            const word *lw = &f->words[iw - 1];
            unsigned int cur = w->s[0], lastc = lw->len ? lw->s[lw->len - 1] : 0;
            if (start == result && !(ignore_space_char(lastc) || ignore_space_char(cur)))
                match = 0;
            for (int d = start; d < result; d++) {
                if (!is_space_char(f->text[d])) {
                    match = 0;
                    break;
                }
            }
        } else if (space_start) {
            if (result > 0) {
                if (!is_space_char(f->text[result - 1])) {
                    match = 0;
                    f->res_start = result;
                } else {
                    f->res_start = result - 1;
                }
            }
        }
        if (f->whole_word && match)
            match = match_whole_word(f, result, end);
        if (match) {
            start = end + 1;
        } else {
            iw = -1;
            int index = space_start && f->nwords > 1 ? 1 : 0;
            start = f->res_start + (f->words[index].len ? f->words[index].len : 1);
        }
    }
    f->res_end = result + f->words[f->nwords - 1].len - 1;
    if (f->res_end < f->res_start)
        f->res_end = f->res_start;
    if (f->res_end >= f->len)
        f->res_end = f->len - 1;
    f->next_start = f->consecutive ? f->res_start + 1 : f->res_end + 1;
    return 1;
}

FPDF_EXPORT int FPDFText_GetSchResultIndex(FPDF_SCHHANDLE handle) {
    struct sd_find *f = handle;
    if (!f || f->res_end < 0 || f->len == 0)
        return 0;
    return f->chars[f->res_start];
}

FPDF_EXPORT int FPDFText_GetSchCount(FPDF_SCHHANDLE handle) {
    struct sd_find *f = handle;
    if (!f || f->res_end < 0 || f->len == 0)
        return 0;
    return f->chars[f->res_end] - f->chars[f->res_start] + 1;
}

FPDF_EXPORT void FPDFText_FindClose(FPDF_SCHHANDLE handle) {
    struct sd_find *f = handle;
    if (!f)
        return;
    fz_context *ctx = sd_enter();
    for (int i = 0; i < f->nwords; i++)
        fz_free(ctx, f->words[i].s);
    fz_free(ctx, f->words);
    fz_free(ctx, f->text);
    fz_free(ctx, f->chars);
    fz_free(ctx, f);
    sd_leave();
}
