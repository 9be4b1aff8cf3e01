/*
 * Stand-in for PDFium built on MuPDF: the page content model.
 *
 * PDFium parses a page into page objects (text, path, image, shading) that carry
 * their matrix, bounds and clip path, and builds its text page from the text
 * objects. Here MuPDF interprets the page and a device collects the same model in
 * PDF user space: one text object per run of glyphs drawn contiguously with one
 * font and matrix, one path object per painted path, one image object per image,
 * one shading object per shading fill. Form XObjects are flattened into the page,
 * so every object's matrix and bounds are already in page space.
 */
#include "fpdf_standin.h"

#include <math.h>
#include <string.h>

typedef struct {
    fz_device super;
    struct sd_page *p;
    sd_clip *clip;
    int mask_depth;
    int tile_depth;
    const fz_text *last_text;
    const fz_path *last_path;
    int last_path_obj;
} sd_dev;

#define GROW(ctx, arr, n, cap, type)                                      \
    do {                                                                  \
        if ((n) >= (cap)) {                                               \
            int newcap = (cap) ? (cap) * 2 : 64;                          \
            (arr) = fz_realloc_array(ctx, (arr), newcap, type);           \
            (cap) = newcap;                                               \
        }                                                                 \
    } while (0)

static int rect_is_empty(fz_rect r) { return !(r.x0 <= r.x1 && r.y0 <= r.y1); }

static fz_rect finite_or(fz_rect r, fz_rect fallback) {
    if (!isfinite(r.x0) || !isfinite(r.y0) || !isfinite(r.x1) || !isfinite(r.y1) || fz_is_infinite_rect(r))
        return fallback;
    return r;
}

static sd_obj *new_obj(fz_context *ctx, sd_dev *dev, int type, fz_rect bounds, fz_matrix m) {
    struct sd_page *p = dev->p;
    GROW(ctx, p->objs, p->nobjs, p->capobjs, sd_obj *);
    sd_obj *o = fz_malloc_struct(ctx, sd_obj);
    o->page = p;
    o->index = p->nobjs;
    o->type = type;
    o->bounds = bounds;
    o->m = m;
    o->clip = dev->clip;
    o->first_item = -1;
    p->objs[p->nobjs++] = o;
    return o;
}

/* ---------------------------------------------------------------- clips */

typedef struct {
    fz_context *ctx;
    sd_clip *node;
    int cap;
    fz_matrix ctm;
} seg_sink;

static void add_seg(seg_sink *s, float x, float y, int type) {
    GROW(s->ctx, s->node->segs, s->node->nsegs, s->cap, sd_seg);
    fz_point pt = fz_transform_point(fz_make_point(x, y), s->ctm);
    sd_seg *seg = &s->node->segs[s->node->nsegs++];
    seg->x = pt.x;
    seg->y = pt.y;
    seg->type = type;
    seg->close = 0;
}

static void w_moveto(fz_context *ctx, void *arg, float x, float y) { (void)ctx; add_seg(arg, x, y, FPDF_SEGMENT_MOVETO); }
static void w_lineto(fz_context *ctx, void *arg, float x, float y) { (void)ctx; add_seg(arg, x, y, FPDF_SEGMENT_LINETO); }
static void w_curveto(fz_context *ctx, void *arg, float x1, float y1, float x2, float y2, float x3, float y3) {
    (void)ctx;
    add_seg(arg, x1, y1, FPDF_SEGMENT_BEZIERTO);
    add_seg(arg, x2, y2, FPDF_SEGMENT_BEZIERTO);
    add_seg(arg, x3, y3, FPDF_SEGMENT_BEZIERTO);
}
static void w_close(fz_context *ctx, void *arg) {
    seg_sink *s = arg;
    (void)ctx;
    if (s->node->nsegs > 0)
        s->node->segs[s->node->nsegs - 1].close = 1;
}

static const fz_path_walker seg_walker = {w_moveto, w_lineto, w_curveto, w_close, NULL, NULL, NULL, NULL};

static sd_clip *push_clip(fz_context *ctx, sd_dev *dev, fz_rect bounds) {
    struct sd_page *p = dev->p;
    GROW(ctx, p->clips, p->nclips, p->capclips, sd_clip *);
    sd_clip *c = fz_malloc_struct(ctx, sd_clip);
    p->clips[p->nclips++] = c;
    c->parent = dev->clip;
    c->bbox = bounds;
    if (dev->clip)
        c->bbox = fz_intersect_rect(bounds, dev->clip->bbox);
    dev->clip = c;
    return c;
}

static void clip_path(fz_context *ctx, fz_device *d, const fz_path *path, int even_odd, fz_matrix ctm, fz_rect scissor) {
    sd_dev *dev = (sd_dev *)d;
    (void)even_odd;
    (void)scissor;
    sd_clip *c = push_clip(ctx, dev, fz_bound_path(ctx, path, NULL, ctm));
    c->is_path = 1;
    seg_sink sink = {ctx, c, 0, ctm};
    fz_walk_path(ctx, path, &seg_walker, &sink);
}

static void clip_stroke_path(fz_context *ctx, fz_device *d, const fz_path *path, const fz_stroke_state *stroke,
                             fz_matrix ctm, fz_rect scissor) {
    (void)scissor;
    push_clip(ctx, (sd_dev *)d, fz_bound_path(ctx, path, stroke, ctm));
}

static void pop_clip(fz_context *ctx, fz_device *d) {
    sd_dev *dev = (sd_dev *)d;
    (void)ctx;
    if (dev->clip)
        dev->clip = dev->clip->parent;
}

static void begin_mask(fz_context *ctx, fz_device *d, fz_rect area, int luminosity, fz_colorspace *cs,
                       const float *bc, fz_color_params cp) {
    (void)ctx; (void)area; (void)luminosity; (void)cs; (void)bc; (void)cp;
    ((sd_dev *)d)->mask_depth++;
}

static void end_mask(fz_context *ctx, fz_device *d) {
    sd_dev *dev = (sd_dev *)d;
    if (dev->mask_depth > 0)
        dev->mask_depth--;
    /* The mask now clips what follows until its pop_clip. */
    push_clip(ctx, dev, dev->clip ? dev->clip->bbox : fz_infinite_rect);
}

static int begin_tile(fz_context *ctx, fz_device *d, fz_rect area, fz_rect view, float xstep, float ystep,
                      fz_matrix ctm, int id) {
    (void)ctx; (void)area; (void)view; (void)xstep; (void)ystep; (void)ctm; (void)id;
    ((sd_dev *)d)->tile_depth++;
    return 0;
}

static void end_tile(fz_context *ctx, fz_device *d) {
    sd_dev *dev = (sd_dev *)d;
    (void)ctx;
    if (dev->tile_depth > 0)
        dev->tile_depth--;
}

static int hidden(sd_dev *dev) { return dev->mask_depth > 0 || dev->tile_depth > 0; }

/* ---------------------------------------------------------------- paths, images, shadings */

static void path_obj(fz_context *ctx, sd_dev *dev, const fz_path *path, const fz_stroke_state *stroke, fz_matrix ctm) {
    if (hidden(dev))
        return;
    fz_rect b = finite_or(fz_bound_path(ctx, path, stroke, ctm), fz_empty_rect);
    if (path == dev->last_path && dev->last_path_obj >= 0 && dev->last_path_obj < dev->p->nobjs) {
        sd_obj *o = dev->p->objs[dev->last_path_obj];
        o->bounds = fz_union_rect(o->bounds, b);
        return;
    }
    sd_obj *o = new_obj(ctx, dev, FPDF_PAGEOBJ_PATH, b, ctm);
    dev->last_path = path;
    dev->last_path_obj = o->index;
}

static void fill_path(fz_context *ctx, fz_device *d, const fz_path *path, int even_odd, fz_matrix ctm,
                      fz_colorspace *cs, const float *color, float alpha, fz_color_params cp) {
    (void)even_odd; (void)cs; (void)color; (void)alpha; (void)cp;
    path_obj(ctx, (sd_dev *)d, path, NULL, ctm);
}

static void stroke_path(fz_context *ctx, fz_device *d, const fz_path *path, const fz_stroke_state *stroke,
                        fz_matrix ctm, fz_colorspace *cs, const float *color, float alpha, fz_color_params cp) {
    (void)cs; (void)color; (void)alpha; (void)cp;
    path_obj(ctx, (sd_dev *)d, path, stroke, ctm);
}

static void image_obj(fz_context *ctx, sd_dev *dev, fz_matrix ctm) {
    if (hidden(dev))
        return;
    new_obj(ctx, dev, FPDF_PAGEOBJ_IMAGE, fz_transform_rect(fz_unit_rect, ctm), ctm);
}

static void fill_image(fz_context *ctx, fz_device *d, fz_image *img, fz_matrix ctm, float alpha, fz_color_params cp) {
    (void)img; (void)alpha; (void)cp;
    image_obj(ctx, (sd_dev *)d, ctm);
}

static void fill_image_mask(fz_context *ctx, fz_device *d, fz_image *img, fz_matrix ctm, fz_colorspace *cs,
                            const float *color, float alpha, fz_color_params cp) {
    (void)img; (void)cs; (void)color; (void)alpha; (void)cp;
    image_obj(ctx, (sd_dev *)d, ctm);
}

static void clip_image_mask(fz_context *ctx, fz_device *d, fz_image *img, fz_matrix ctm, fz_rect scissor) {
    sd_dev *dev = (sd_dev *)d;
    (void)img; (void)scissor;
    image_obj(ctx, dev, ctm);
    push_clip(ctx, dev, fz_transform_rect(fz_unit_rect, ctm));
}

static void fill_shade(fz_context *ctx, fz_device *d, fz_shade *shade, fz_matrix ctm, float alpha, fz_color_params cp) {
    sd_dev *dev = (sd_dev *)d;
    (void)alpha; (void)cp;
    if (hidden(dev))
        return;
    fz_rect b = fz_bound_shade(ctx, shade, ctm);
    if (dev->clip)
        b = fz_intersect_rect(b, dev->clip->bbox);
    b = finite_or(b, dev->p->g.media);
    new_obj(ctx, dev, FPDF_PAGEOBJ_SHADING, b, ctm);
}

/* ---------------------------------------------------------------- text */

static void glyph_boxes(fz_context *ctx, sd_item *it, float size) {
    fz_rect gb = fz_bound_glyph(ctx, it->font, it->gid, fz_identity);
    if (rect_is_empty(gb) || !isfinite(gb.x0) || !isfinite(gb.y0) || !isfinite(gb.x1) || !isfinite(gb.y1) ||
        fz_is_infinite_rect(gb))
        gb = fz_make_rect(0, 0, 0, 0);
    /* As PDFium: a box without height gets 1/1000 em, one without width the advance. */
    if ((gb.y1 - gb.y0) * size < 0.01f)
        gb.y1 = gb.y0 + 0.001f;
    if ((gb.x1 - gb.x0) * size < 0.01f)
        gb.x1 = gb.x0 + it->adv;
    it->tight = fz_transform_rect(gb, it->trm);
    float asc = fz_font_ascender(ctx, it->font), desc = fz_font_descender(ctx, it->font);
    if (asc != desc && isfinite(asc) && isfinite(desc)) {
        float h = asc - desc;
        fz_rect em = it->wmode ? fz_make_rect(-0.5f, -it->adv, 0.5f, 0)
                               : fz_make_rect(0, desc / h, it->adv, asc / h);
        it->loose = fz_transform_rect(em, it->trm);
    } else {
        it->loose = it->tight;
    }
}

static void add_text(fz_context *ctx, sd_dev *dev, const fz_text *text, fz_matrix ctm) {
    struct sd_page *p = dev->p;
    if (hidden(dev) || text == dev->last_text)
        return;
    dev->last_text = text;
    for (const fz_text_span *span = text->head; span; span = span->next) {
        sd_obj *cur = NULL;
        int last = -1;
        for (int i = 0; i < span->len; i++) {
            const fz_text_item *ti = &span->items[i];
            if (ti->gid < 0) {
                /* One glyph, several characters (a ligature): more text for the glyph before. */
                if (last >= 0 && ti->ucs >= 0 && p->items[last].nucs < 8)
                    p->items[last].ucs[p->items[last].nucs++] = ti->ucs;
                continue;
            }
            fz_matrix trm = span->trm;
            trm.e = ti->x;
            trm.f = ti->y;
            trm = fz_concat(trm, ctm);
            float size = hypotf(trm.c, trm.d);
            if (size == 0)
                size = hypotf(trm.a, trm.b);
            float adv = fz_advance_glyph(ctx, span->font, ti->gid, span->wmode);
            if (!isfinite(adv))
                adv = 0;
            if (cur && last >= 0) {
                const sd_item *pv = &p->items[last];
                float vx = span->wmode ? -pv->trm.c : pv->trm.a, vy = span->wmode ? -pv->trm.d : pv->trm.b;
                float vl = hypotf(vx, vy);
                if (vl > 0) {
                    float dx = trm.e - (pv->trm.e + pv->adv * vx), dy = trm.f - (pv->trm.f + pv->adv * vy);
                    float along = (dx * vx + dy * vy) / vl, perp = (vx * dy - vy * dx) / vl;
                    float em = cur->size;
                    if (fabsf(perp) > 0.05f * em || along < -0.3f * em || along > 2.0f * em)
                        cur = NULL;
                }
            }
            if (!cur) {
                fz_matrix m = fz_make_matrix(trm.a / size, trm.b / size, trm.c / size, trm.d / size, trm.e, trm.f);
                if (size == 0)
                    m = fz_make_matrix(1, 0, 0, 1, trm.e, trm.f);
                cur = new_obj(ctx, dev, FPDF_PAGEOBJ_TEXT, fz_empty_rect, m);
                cur->first_item = p->nitems;
                cur->size = size;
                cur->font = span->font;
            }
            GROW(ctx, p->items, p->nitems, p->capitems, sd_item);
            sd_item *it = &p->items[p->nitems];
            memset(it, 0, sizeof *it);
            it->obj = cur->index;
            it->font = span->font;
            it->gid = ti->gid;
            if (ti->ucs >= 0)
                it->ucs[it->nucs++] = ti->ucs;
            it->trm = trm;
            it->adv = adv;
            it->wmode = span->wmode;
            glyph_boxes(ctx, it, size);
            cur->bounds = cur->nitems ? fz_union_rect(cur->bounds, it->tight) : it->tight;
            cur->nitems++;
            last = p->nitems++;
        }
    }
}

static fz_rect text_bounds(fz_context *ctx, const fz_text *text, fz_matrix ctm) {
    return finite_or(fz_bound_text(ctx, text, NULL, ctm), fz_infinite_rect);
}

static void fill_text(fz_context *ctx, fz_device *d, const fz_text *text, fz_matrix ctm, fz_colorspace *cs,
                      const float *color, float alpha, fz_color_params cp) {
    (void)cs; (void)color; (void)alpha; (void)cp;
    add_text(ctx, (sd_dev *)d, text, ctm);
}

static void stroke_text(fz_context *ctx, fz_device *d, const fz_text *text, const fz_stroke_state *stroke,
                        fz_matrix ctm, fz_colorspace *cs, const float *color, float alpha, fz_color_params cp) {
    (void)stroke; (void)cs; (void)color; (void)alpha; (void)cp;
    add_text(ctx, (sd_dev *)d, text, ctm);
}

static void clip_text(fz_context *ctx, fz_device *d, const fz_text *text, fz_matrix ctm, fz_rect scissor) {
    (void)scissor;
    add_text(ctx, (sd_dev *)d, text, ctm);
    push_clip(ctx, (sd_dev *)d, text_bounds(ctx, text, ctm));
}

static void clip_stroke_text(fz_context *ctx, fz_device *d, const fz_text *text, const fz_stroke_state *stroke,
                             fz_matrix ctm, fz_rect scissor) {
    (void)stroke; (void)scissor;
    add_text(ctx, (sd_dev *)d, text, ctm);
    push_clip(ctx, (sd_dev *)d, text_bounds(ctx, text, ctm));
}

static void ignore_text(fz_context *ctx, fz_device *d, const fz_text *text, fz_matrix ctm) {
    add_text(ctx, (sd_dev *)d, text, ctm);
}

/* ---------------------------------------------------------------- building */

void sd_build_content(fz_context *ctx, struct sd_page *p) {
    if (p->built)
        return;
    sd_dev *dev = NULL;
    fz_var(dev);
    fz_try(ctx) {
        fz_display_list *list = sd_contents(ctx, p);
        dev = fz_new_derived_device(ctx, sd_dev);
        dev->p = p;
        dev->last_path_obj = -1;
        dev->super.fill_path = fill_path;
        dev->super.stroke_path = stroke_path;
        dev->super.clip_path = clip_path;
        dev->super.clip_stroke_path = clip_stroke_path;
        dev->super.fill_text = fill_text;
        dev->super.stroke_text = stroke_text;
        dev->super.clip_text = clip_text;
        dev->super.clip_stroke_text = clip_stroke_text;
        dev->super.ignore_text = ignore_text;
        dev->super.fill_shade = fill_shade;
        dev->super.fill_image = fill_image;
        dev->super.fill_image_mask = fill_image_mask;
        dev->super.clip_image_mask = clip_image_mask;
        dev->super.pop_clip = pop_clip;
        dev->super.begin_mask = begin_mask;
        dev->super.end_mask = end_mask;
        dev->super.begin_tile = begin_tile;
        dev->super.end_tile = end_tile;
        fz_run_display_list(ctx, list, &dev->super, p->from_fz, fz_infinite_rect, NULL);
        fz_close_device(ctx, &dev->super);
    }
    fz_always(ctx) fz_drop_device(ctx, &dev->super);
    fz_catch(ctx) {
        /* Keep what was collected before the failure, as PDFium keeps what it parsed. */
    }
    p->built = 1;
}

void sd_free_content(fz_context *ctx, struct sd_page *p) {
    for (int i = 0; i < p->nobjs; i++)
        fz_free(ctx, p->objs[i]);
    fz_free(ctx, p->objs);
    for (int i = 0; i < p->nclips; i++) {
        fz_free(ctx, p->clips[i]->segs);
        fz_free(ctx, p->clips[i]);
    }
    fz_free(ctx, p->clips);
    fz_free(ctx, p->items);
    for (int i = 0; i < p->nfonts; i++)
        fz_free(ctx, p->fonts[i].name);
    fz_free(ctx, p->fonts);
    p->objs = NULL;
    p->clips = NULL;
    p->items = NULL;
    p->fonts = NULL;
    p->nobjs = p->nclips = p->nitems = p->nfonts = 0;
    p->built = 0;
    p->fonts_scanned = 0;
}

/* ---------------------------------------------------------------- fonts */

static int flags_without_descriptor(const char *name) {
    int flags = (strstr(name, "Symbol") || strstr(name, "Dingbats")) ? 4 : 32;
    if (strstr(name, "Courier"))
        flags |= 1;
    if (strstr(name, "Times"))
        flags |= 2;
    if (strstr(name, "Italic") || strstr(name, "Oblique"))
        flags |= 64;
    return flags;
}

static void scan_resources(fz_context *ctx, struct sd_page *p, pdf_obj *res, int depth);

static void add_font(fz_context *ctx, struct sd_page *p, pdf_obj *res, pdf_obj *dict, int depth) {
    pdf_font_desc *desc = NULL;
    fz_var(desc);
    fz_try(ctx) {
        desc = pdf_load_font(ctx, p->doc->pdf, res, dict);
        int known = 0;
        for (int i = 0; i < p->nfonts; i++)
            known |= p->fonts[i].font == desc->font;
        if (!known) {
            const char *name = pdf_to_name(ctx, pdf_dict_get(ctx, dict, PDF_NAME(BaseFont)));
            pdf_obj *fd = pdf_dict_get(ctx, dict, PDF_NAME(FontDescriptor));
            if (pdf_name_eq(ctx, pdf_dict_get(ctx, dict, PDF_NAME(Subtype)), PDF_NAME(Type0)))
                fd = pdf_dict_get(ctx, pdf_array_get(ctx, pdf_dict_get(ctx, dict, PDF_NAME(DescendantFonts)), 0),
                                  PDF_NAME(FontDescriptor));
            GROW(ctx, p->fonts, p->nfonts, p->capfonts, sd_font);
            sd_font *f = &p->fonts[p->nfonts];
            f->font = desc->font;
            f->flags = pdf_is_dict(ctx, fd) ? pdf_dict_get_int(ctx, fd, PDF_NAME(Flags)) : flags_without_descriptor(name);
            f->name = fz_strdup(ctx, name);
            p->nfonts++;
        }
        if (pdf_name_eq(ctx, pdf_dict_get(ctx, dict, PDF_NAME(Subtype)), PDF_NAME(Type3)))
            scan_resources(ctx, p, pdf_dict_get(ctx, dict, PDF_NAME(Resources)), depth + 1);
    }
    fz_always(ctx) pdf_drop_font(ctx, desc);
    fz_catch(ctx) {
    }
}

static void scan_resources(fz_context *ctx, struct sd_page *p, pdf_obj *res, int depth) {
    if (!pdf_is_dict(ctx, res) || depth > 8 || pdf_mark_obj(ctx, res))
        return;
    fz_try(ctx) {
        pdf_obj *fonts = pdf_dict_get(ctx, res, PDF_NAME(Font));
        for (int i = 0, n = pdf_dict_len(ctx, fonts); i < n; i++) {
            pdf_obj *font = pdf_dict_get_val(ctx, fonts, i);
            if (pdf_is_dict(ctx, font))
                add_font(ctx, p, res, font, depth);
        }
        pdf_obj *xobjs = pdf_dict_get(ctx, res, PDF_NAME(XObject));
        for (int i = 0, n = pdf_dict_len(ctx, xobjs); i < n; i++) {
            pdf_obj *x = pdf_dict_get_val(ctx, xobjs, i);
            if (pdf_name_eq(ctx, pdf_dict_get(ctx, x, PDF_NAME(Subtype)), PDF_NAME(Form)))
                scan_resources(ctx, p, pdf_dict_get(ctx, x, PDF_NAME(Resources)), depth + 1);
        }
        pdf_obj *patterns = pdf_dict_get(ctx, res, PDF_NAME(Pattern));
        for (int i = 0, n = pdf_dict_len(ctx, patterns); i < n; i++)
            scan_resources(ctx, p, pdf_dict_get(ctx, pdf_dict_get_val(ctx, patterns, i), PDF_NAME(Resources)), depth + 1);
    }
    fz_always(ctx) pdf_unmark_obj(ctx, res);
    fz_catch(ctx) {
    }
}

const char *sd_font_name(fz_context *ctx, struct sd_page *p, fz_font *font, int *flags) {
    if (!p->fonts_scanned) {
        p->fonts_scanned = 1;
        scan_resources(ctx, p, pdf_dict_get_inheritable(ctx, p->page->obj, PDF_NAME(Resources)), 0);
    }
    for (int i = 0; i < p->nfonts; i++) {
        if (p->fonts[i].font == font) {
            *flags = p->fonts[i].flags;
            return p->fonts[i].name;
        }
    }
    const char *name = fz_font_name(ctx, font);
    *flags = (fz_font_is_monospaced(ctx, font) ? 1 : 0) | (fz_font_is_serif(ctx, font) ? 2 : 0) |
             (fz_font_is_italic(ctx, font) ? 64 : 0) | 32;
    return name ? name : "";
}
