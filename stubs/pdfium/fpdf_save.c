/*
 * Stand-in for PDFium built on MuPDF: the writing side of fpdf_edit.h (new path,
 * image and text objects, inserting and removing page objects, generating the
 * page content) and fpdf_save.h (FPDF_SaveAsCopy), plus FPDF_LoadDocument.
 *
 * A new object keeps what its setters gave it and turns into content operators
 * when FPDFPage_GenerateContent runs: the page's old content is kept whole, in a
 * q/Q pair, and the inserted objects are drawn after it. Removing a text object
 * of the page takes its glyphs out of the content stream (MuPDF's content
 * filter) when the content is generated. Changes take effect on the document
 * only through FPDFPage_GenerateContent, as in PDFium.
 */
#include "fpdf_standin.h"

#include <math.h>
#include <stdio.h>
#include <string.h>

/* FPDF_SaveAsCopy flags */
#define FPDF_INCREMENTAL 1
#define FPDF_NO_INCREMENTAL 2
#define FPDF_REMOVE_SECURITY 3

/* FPDFPath_SetDrawMode fill modes */
#define FPDF_FILLMODE_NONE 0
#define FPDF_FILLMODE_ALTERNATE 1
#define FPDF_FILLMODE_WINDING 2

#define FPDF_TEXTRENDERMODE_UNKNOWN -1
#define FPDF_TEXTRENDERMODE_LAST 7

typedef struct FPDF_FILEWRITE_ {
    int version;
    int (*WriteBlock)(struct FPDF_FILEWRITE_ *pThis, const void *pData, unsigned long size);
} FPDF_FILEWRITE;

FPDF_EXPORT int FPDFBitmap_GetWidth(FPDF_BITMAP bitmap);
FPDF_EXPORT int FPDFBitmap_GetHeight(FPDF_BITMAP bitmap);
FPDF_EXPORT int FPDFBitmap_GetStride(FPDF_BITMAP bitmap);
FPDF_EXPORT int FPDFBitmap_GetFormat(FPDF_BITMAP bitmap);
FPDF_EXPORT void *FPDFBitmap_GetBuffer(FPDF_BITMAP bitmap);

/* A standard font named by a text object. */
struct sd_newfont {
    char name[64];
    fz_font *font;
};

/* An object made through this file. Its reading-model part [base] has no page and an index
 * of -1 until it is inserted; base.bounds follow what was set. */
typedef struct {
    sd_obj base;
    pdf_document *doc;      /* the document an image or text object was made for */
    int inserted;
    /* path */
    fz_buffer *ops;
    float cx, cy;           /* current point, for the bounds */
    int fill_mode, stroke;
    int fill[4], strokec[4];
    int has_fill, has_stroke;
    float width;
    int join, cap;
    char blend[32];
    /* image */
    pdf_obj *image;
    /* text */
    struct sd_newfont *font;
    float size;
    int mode;
    int *text;
    int ntext;
} sd_new;

/* Objects inserted into or removed from one page, waiting for FPDFPage_GenerateContent. */
typedef struct sd_edit {
    struct sd_page *page;
    sd_new **objs;
    int nobjs, capobjs;
    fz_point *removed;      /* glyph origins of removed text objects, user space */
    int nremoved, capremoved;
    struct sd_edit *next;
} sd_edit;

static sd_edit *g_edits;

static int is_new(FPDF_PAGEOBJECT obj) { return obj && obj->index == -1 && !obj->page; }

static sd_edit *edit_of(fz_context *ctx, struct sd_page *page, int create) {
    for (sd_edit *e = g_edits; e; e = e->next)
        if (e->page == page)
            return e;
    if (!create)
        return NULL;
    sd_edit *e = fz_malloc_struct(ctx, sd_edit);
    e->page = page;
    e->next = g_edits;
    g_edits = e;
    return e;
}

static void drop_new(fz_context *ctx, sd_new *o) {
    fz_drop_buffer(ctx, o->ops);
    pdf_drop_obj(ctx, o->image);
    if (o->font) {
        fz_drop_font(ctx, o->font->font);
        fz_free(ctx, o->font);
    }
    fz_free(ctx, o->text);
    fz_free(ctx, o);
}

static void drop_edit(fz_context *ctx, sd_edit *edit) {
    for (sd_edit **p = &g_edits; *p; p = &(*p)->next)
        if (*p == edit) {
            *p = edit->next;
            break;
        }
    for (int i = 0; i < edit->nobjs; i++)
        drop_new(ctx, edit->objs[i]);
    fz_free(ctx, edit->objs);
    fz_free(ctx, edit->removed);
    fz_free(ctx, edit);
}

/* ---------------------------------------------------------------- documents */

FPDF_EXPORT FPDF_DOCUMENT FPDF_LoadDocument(FPDF_BYTESTRING file_path, FPDF_BYTESTRING password) {
    struct sd_doc *d = NULL;
    unsigned long err = FPDF_ERR_SUCCESS;
    if (!file_path) {
        sd_set_error(FPDF_ERR_FILE);
        return NULL;
    }
    fz_context *ctx = sd_enter();
    if (!ctx) {
        sd_set_error(FPDF_ERR_UNKNOWN);
        sd_leave();
        return NULL;
    }
    fz_var(d);
    fz_var(err);
    fz_try(ctx) {
        d = fz_malloc_struct(ctx, struct sd_doc);
        fz_try(ctx) d->pdf = pdf_open_document(ctx, file_path);
        fz_catch(ctx) {
            FILE *f = fopen(file_path, "rb");
            if (f)
                fclose(f);
            err = f ? FPDF_ERR_FORMAT : FPDF_ERR_FILE;
            fz_rethrow(ctx);
        }
        if (pdf_needs_password(ctx, d->pdf) && !pdf_authenticate_password(ctx, d->pdf, password ? password : ""))
            err = FPDF_ERR_PASSWORD;
        else if (pdf_count_pages(ctx, d->pdf) < 0)
            err = FPDF_ERR_FORMAT;
    }
    fz_catch(ctx) {
        if (err == FPDF_ERR_SUCCESS)
            err = FPDF_ERR_FORMAT;
    }
    if (err != FPDF_ERR_SUCCESS) {
        if (d)
            pdf_drop_document(ctx, d->pdf);
        fz_free(ctx, d);
        d = NULL;
    }
    sd_set_error(err);
    sd_leave();
    return d;
}

/* ---------------------------------------------------------------- new objects */

static sd_new *new_object(fz_context *ctx, int type) {
    sd_new *o = fz_malloc_struct(ctx, sd_new);
    o->base.type = type;
    o->base.index = -1;
    o->base.m = fz_identity;
    o->base.bounds = fz_empty_rect;
    o->width = 1;
    o->mode = 0;
    return o;
}

static void grow(sd_new *o, float x, float y) {
    fz_point p = fz_transform_point(fz_make_point(x, y), o->base.m);
    o->base.bounds = fz_include_point_in_rect(o->base.bounds, p);
}

FPDF_EXPORT FPDF_PAGEOBJECT FPDFPageObj_CreateNewPath(float x, float y) {
    sd_new *o = NULL;
    fz_context *ctx = sd_enter();
    fz_var(o);
    fz_try(ctx) {
        o = new_object(ctx, FPDF_PAGEOBJ_PATH);
        o->ops = fz_new_buffer(ctx, 256);
        fz_append_printf(ctx, o->ops, "%g %g m\n", x, y);
        o->cx = x;
        o->cy = y;
        o->base.bounds = fz_make_rect(x, y, x, y);
    }
    fz_catch(ctx) {
        if (o)
            drop_new(ctx, o);
        o = NULL;
    }
    sd_leave();
    return o ? &o->base : NULL;
}

/* Appends a path operator to [path]; false for anything but a new path object. */
static FPDF_BOOL path_op(FPDF_PAGEOBJECT path, const char *fmt, int n, const float *v) {
    FPDF_BOOL ok = 0;
    if (!is_new(path) || path->type != FPDF_PAGEOBJ_PATH)
        return 0;
    sd_new *o = (sd_new *)path;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        for (int i = 0; i < n; i++)
            fz_append_printf(ctx, o->ops, "%g ", v[i]);
        fz_append_string(ctx, o->ops, fmt);
        for (int i = 0; i + 1 < n; i += 2)
            grow(o, v[i], v[i + 1]);
        if (n >= 2) {
            o->cx = v[n - 2];
            o->cy = v[n - 1];
        }
        ok = 1;
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}

FPDF_EXPORT FPDF_BOOL FPDFPath_MoveTo(FPDF_PAGEOBJECT path, float x, float y) {
    float v[] = {x, y};
    return path_op(path, "m\n", 2, v);
}

FPDF_EXPORT FPDF_BOOL FPDFPath_LineTo(FPDF_PAGEOBJECT path, float x, float y) {
    float v[] = {x, y};
    return path_op(path, "l\n", 2, v);
}

FPDF_EXPORT FPDF_BOOL FPDFPath_BezierTo(FPDF_PAGEOBJECT path, float x1, float y1, float x2, float y2, float x3,
                                        float y3) {
    float v[] = {x1, y1, x2, y2, x3, y3};
    return path_op(path, "c\n", 6, v);
}

FPDF_EXPORT FPDF_BOOL FPDFPath_Close(FPDF_PAGEOBJECT path) { return path_op(path, "h\n", 0, NULL); }

FPDF_EXPORT FPDF_BOOL FPDFPath_SetDrawMode(FPDF_PAGEOBJECT path, int fillmode, FPDF_BOOL stroke) {
    if (!is_new(path) || path->type != FPDF_PAGEOBJ_PATH || fillmode < FPDF_FILLMODE_NONE ||
        fillmode > FPDF_FILLMODE_WINDING)
        return 0;
    sd_new *o = (sd_new *)path;
    o->fill_mode = fillmode;
    o->stroke = stroke != 0;
    return 1;
}

static FPDF_BOOL set_color(int *out, int *has, unsigned int R, unsigned int G, unsigned int B, unsigned int A) {
    if (R > 255 || G > 255 || B > 255 || A > 255)
        return 0;
    out[0] = (int)R;
    out[1] = (int)G;
    out[2] = (int)B;
    out[3] = (int)A;
    *has = 1;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFPageObj_SetFillColor(FPDF_PAGEOBJECT page_object, unsigned int R, unsigned int G,
                                               unsigned int B, unsigned int A) {
    if (!is_new(page_object))
        return 0;
    sd_new *o = (sd_new *)page_object;
    return set_color(o->fill, &o->has_fill, R, G, B, A);
}

FPDF_EXPORT FPDF_BOOL FPDFPageObj_SetStrokeColor(FPDF_PAGEOBJECT page_object, unsigned int R, unsigned int G,
                                                 unsigned int B, unsigned int A) {
    if (!is_new(page_object))
        return 0;
    sd_new *o = (sd_new *)page_object;
    return set_color(o->strokec, &o->has_stroke, R, G, B, A);
}

FPDF_EXPORT FPDF_BOOL FPDFPageObj_SetStrokeWidth(FPDF_PAGEOBJECT page_object, float width) {
    if (!is_new(page_object) || width < 0)
        return 0;
    ((sd_new *)page_object)->width = width;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFPageObj_SetLineJoin(FPDF_PAGEOBJECT page_object, int line_join) {
    if (!is_new(page_object) || line_join < 0 || line_join > 2)
        return 0;
    ((sd_new *)page_object)->join = line_join;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFPageObj_SetLineCap(FPDF_PAGEOBJECT page_object, int line_cap) {
    if (!is_new(page_object) || line_cap < 0 || line_cap > 2)
        return 0;
    ((sd_new *)page_object)->cap = line_cap;
    return 1;
}

FPDF_EXPORT void FPDFPageObj_SetBlendMode(FPDF_PAGEOBJECT page_object, FPDF_BYTESTRING blend_mode) {
    if (!is_new(page_object) || !blend_mode || strlen(blend_mode) >= sizeof ((sd_new *)0)->blend)
        return;
    strcpy(((sd_new *)page_object)->blend, blend_mode);
}

static int is_symbolic(const struct sd_newfont *font) {
    return !strcmp(font->name, "Symbol") || !strcmp(font->name, "ZapfDingbats");
}

/* The code a standard font shows [c] with (WinAnsi, or the font's own codes for the two
 * symbolic fonts), or -1 when it has none: such characters are left out. */
static int font_code(const struct sd_newfont *font, int c) {
    int code = is_symbolic(font) ? (c < 256 ? c : -1) : fz_windows_1252_from_unicode(c);
    return code > 0 && code < 256 ? code : -1;
}

/* Bounds of an image or text object: its unit box (image) or text box through its matrix. */
static void refresh_bounds(fz_context *ctx, sd_new *o) {
    if (o->base.type == FPDF_PAGEOBJ_IMAGE) {
        o->base.bounds = fz_transform_rect(fz_make_rect(0, 0, 1, 1), o->base.m);
    } else if (o->base.type == FPDF_PAGEOBJ_TEXT && o->font) {
        float w = 0;
        for (int i = 0; i < o->ntext; i++) {
            if (font_code(o->font, o->text[i]) < 0)
                continue;
            int gid = fz_encode_character(ctx, o->font->font, o->text[i]);
            w += fz_advance_glyph(ctx, o->font->font, gid, 0);
        }
        fz_rect box = fz_make_rect(0, o->font->font->bbox.y0 * o->size, w * o->size,
                                   o->font->font->bbox.y1 * o->size);
        o->base.bounds = o->ntext ? fz_transform_rect(box, o->base.m) : fz_empty_rect;
    }
}

FPDF_EXPORT FPDF_PAGEOBJECT FPDFPageObj_NewImageObj(FPDF_DOCUMENT document) {
    sd_new *o = NULL;
    if (!document)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        o = new_object(ctx, FPDF_PAGEOBJ_IMAGE);
        o->doc = document->pdf;
        refresh_bounds(ctx, o);
    }
    fz_catch(ctx) o = NULL;
    sd_leave();
    return o ? &o->base : NULL;
}

/* Applies [m] after the object's matrix. */
FPDF_EXPORT void FPDFPageObj_Transform(FPDF_PAGEOBJECT page_object, double a, double b, double c, double d, double e,
                                       double f) {
    if (!is_new(page_object))
        return;
    sd_new *o = (sd_new *)page_object;
    fz_context *ctx = sd_enter();
    fz_matrix m = fz_make_matrix(a, b, c, d, e, f);
    o->base.m = fz_concat(o->base.m, m);
    if (o->base.type == FPDF_PAGEOBJ_PATH)
        o->base.bounds = fz_transform_rect(o->base.bounds, m);
    else
        refresh_bounds(ctx, o);
    sd_leave();
}

FPDF_EXPORT FPDF_BOOL FPDFPageObj_SetMatrix(FPDF_PAGEOBJECT page_object, const FS_MATRIX *matrix) {
    if (!is_new(page_object) || !matrix)
        return 0;
    sd_new *o = (sd_new *)page_object;
    if (o->base.type == FPDF_PAGEOBJ_PATH)
        return 0; /* the path's bounds are kept in page space as it is built */
    fz_context *ctx = sd_enter();
    o->base.m = fz_make_matrix(matrix->a, matrix->b, matrix->c, matrix->d, matrix->e, matrix->f);
    refresh_bounds(ctx, o);
    sd_leave();
    return 1;
}

/* The 14 standard PDF fonts, by the names PDFium accepts. */
static const char *standard_font(const char *name) {
    static const char *const names[] = {
        "Courier", "Courier-Bold", "Courier-BoldOblique", "Courier-Oblique", "Helvetica", "Helvetica-Bold",
        "Helvetica-BoldOblique", "Helvetica-Oblique", "Times-Roman", "Times-Bold", "Times-BoldItalic",
        "Times-Italic", "Symbol", "ZapfDingbats"};
    for (size_t i = 0; i < sizeof names / sizeof names[0]; i++)
        if (name && !strcmp(name, names[i]))
            return names[i];
    return NULL;
}

FPDF_EXPORT FPDF_PAGEOBJECT FPDFPageObj_NewTextObj(FPDF_DOCUMENT document, FPDF_BYTESTRING font, float font_size) {
    sd_new *o = NULL;
    const char *name = standard_font(font);
    if (!document || !name)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_var(o);
    fz_try(ctx) {
        o = new_object(ctx, FPDF_PAGEOBJ_TEXT);
        o->doc = document->pdf;
        o->font = fz_malloc_struct(ctx, struct sd_newfont);
        strcpy(o->font->name, name);
        o->font->font = fz_new_base14_font(ctx, name);
        o->size = font_size;
        o->base.size = font_size;
    }
    fz_catch(ctx) {
        if (o)
            drop_new(ctx, o);
        o = NULL;
    }
    sd_leave();
    return o ? &o->base : NULL;
}

FPDF_EXPORT FPDF_BOOL FPDFText_SetText(FPDF_PAGEOBJECT text_object, FPDF_WIDESTRING text) {
    FPDF_BOOL ok = 0;
    if (!is_new(text_object) || text_object->type != FPDF_PAGEOBJ_TEXT || !text)
        return 0;
    sd_new *o = (sd_new *)text_object;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        int n = 0;
        while (text[n])
            n++;
        fz_free(ctx, o->text);
        o->text = NULL;
        o->ntext = 0;
        o->text = fz_malloc_array(ctx, n + 1, int);
        for (int i = 0; i < n; i++) {
            int c = text[i];
            if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && text[i + 1] >= 0xDC00 && text[i + 1] < 0xE000) {
                c = 0x10000 + ((c - 0xD800) << 10) + (text[i + 1] - 0xDC00);
                i++;
            }
            o->text[o->ntext++] = c;
        }
        refresh_bounds(ctx, o);
        ok = 1;
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}

FPDF_EXPORT FPDF_BOOL FPDFTextObj_SetTextRenderMode(FPDF_PAGEOBJECT text, int render_mode) {
    if (!is_new(text) || text->type != FPDF_PAGEOBJ_TEXT || render_mode <= FPDF_TEXTRENDERMODE_UNKNOWN ||
        render_mode > FPDF_TEXTRENDERMODE_LAST)
        return 0;
    ((sd_new *)text)->mode = render_mode;
    return 1;
}

FPDF_EXPORT void FPDFPageObj_Destroy(FPDF_PAGEOBJECT page_object) {
    /* Objects of the page's own content belong to the page; inserted ones to the page's edit. */
    if (!is_new(page_object) || ((sd_new *)page_object)->inserted)
        return;
    fz_context *ctx = sd_enter();
    drop_new(ctx, (sd_new *)page_object);
    sd_leave();
}

/* ---------------------------------------------------------------- pages */

FPDF_EXPORT void FPDFPage_InsertObject(FPDF_PAGE page, FPDF_PAGEOBJECT page_object) {
    if (!page || !is_new(page_object) || ((sd_new *)page_object)->inserted)
        return;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        sd_edit *e = edit_of(ctx, page, 1);
        if (e->nobjs == e->capobjs) {
            int cap = e->capobjs ? e->capobjs * 2 : 16;
            e->objs = fz_realloc_array(ctx, e->objs, cap, sd_new *);
            e->capobjs = cap;
        }
        e->objs[e->nobjs++] = (sd_new *)page_object;
        ((sd_new *)page_object)->inserted = 1;
    }
    fz_catch(ctx) {
    }
    sd_leave();
}

/* A text object of the page's own content is taken out, glyph by glyph, when the content is
 * generated. Other kinds of the page's objects are not removed. */
FPDF_EXPORT FPDF_BOOL FPDFPage_RemoveObject(FPDF_PAGE page, FPDF_PAGEOBJECT page_object) {
    FPDF_BOOL ok = 0;
    if (!page || !page_object || page_object->page != page || page_object->type != FPDF_PAGEOBJ_TEXT)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        sd_edit *e = edit_of(ctx, page, 1);
        for (int i = 0; i < page_object->nitems; i++) {
            if (e->nremoved == e->capremoved) {
                int cap = e->capremoved ? e->capremoved * 2 : 64;
                e->removed = fz_realloc_array(ctx, e->removed, cap, fz_point);
                e->capremoved = cap;
            }
            fz_matrix trm = page->items[page_object->first_item + i].trm;
            e->removed[e->nremoved++] = fz_make_point(trm.e, trm.f);
        }
        ok = 1;
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}

/* The content filter asks about each glyph: drop it when it is drawn where a removed glyph was.
 * [trm] maps glyph space into the content stream's space and [ctm] that into user space. */
static int drop_glyph(fz_context *ctx, void *opaque, int *ucsbuf, int ucslen, fz_matrix trm, fz_matrix ctm,
                      fz_rect bbox) {
    sd_edit *e = opaque;
    fz_point o = fz_transform_point(fz_make_point(trm.e, trm.f), ctm);
    for (int i = 0; i < e->nremoved; i++)
        if (fabsf(o.x - e->removed[i].x) < 0.01f && fabsf(o.y - e->removed[i].y) < 0.01f)
            return 1;
    return 0;
}

/* A resource name not yet used in [dict]. */
static pdf_obj *fresh_name(fz_context *ctx, pdf_obj *dict, const char *prefix, int *counter) {
    char name[32];
    do
        snprintf(name, sizeof name, "%s%d", prefix, ++*counter);
    while (pdf_dict_gets(ctx, dict, name));
    return pdf_new_name(ctx, name);
}

static pdf_obj *sub_dict(fz_context *ctx, pdf_obj *res, pdf_obj *key) {
    pdf_obj *d = pdf_dict_get(ctx, res, key);
    if (!pdf_is_dict(ctx, d))
        d = pdf_dict_put_dict(ctx, res, key, 4);
    return d;
}

static void append_color(fz_context *ctx, fz_buffer *buf, const int *c, const char *op) {
    fz_append_printf(ctx, buf, "%g %g %g %s\n", c[0] / 255.0f, c[1] / 255.0f, c[2] / 255.0f, op);
}

/* Content operators for [o], adding the resources it names to [res]. */
static void append_object(fz_context *ctx, pdf_document *doc, pdf_obj *res, fz_buffer *buf, sd_new *o, int *counter) {
    fz_matrix m = o->base.m;
    fz_append_string(ctx, buf, "q\n");
    if (o->base.type == FPDF_PAGEOBJ_PATH) {
        int fa = o->has_fill ? o->fill[3] : 255, sa = o->has_stroke ? o->strokec[3] : 255;
        if (fa != 255 || sa != 255 || o->blend[0]) {
            pdf_obj *gs = pdf_new_dict(ctx, doc, 4);
            fz_try(ctx) {
                pdf_dict_put(ctx, gs, PDF_NAME(Type), PDF_NAME(ExtGState));
                pdf_dict_put_real(ctx, gs, PDF_NAME(ca), fa / 255.0);
                pdf_dict_put_real(ctx, gs, PDF_NAME(CA), sa / 255.0);
                if (o->blend[0])
                    pdf_dict_put_name(ctx, gs, PDF_NAME(BM), o->blend);
                pdf_obj *dict = sub_dict(ctx, res, PDF_NAME(ExtGState));
                pdf_obj *name = fresh_name(ctx, dict, "SdGS", counter);
                pdf_dict_put(ctx, dict, name, gs);
                fz_append_printf(ctx, buf, "/%s gs\n", pdf_to_name(ctx, name));
                pdf_drop_obj(ctx, name);
            }
            fz_always(ctx) pdf_drop_obj(ctx, gs);
            fz_catch(ctx) fz_rethrow(ctx);
        }
        if (o->has_fill)
            append_color(ctx, buf, o->fill, "rg");
        if (o->has_stroke)
            append_color(ctx, buf, o->strokec, "RG");
        fz_append_printf(ctx, buf, "%g w %d j %d J\n", o->width, o->join, o->cap);
        /* The path is built in page space; its matrix only ever applies afterwards. */
        if (!fz_is_identity(m))
            fz_append_printf(ctx, buf, "%g %g %g %g %g %g cm\n", m.a, m.b, m.c, m.d, m.e, m.f);
        fz_append_buffer(ctx, buf, o->ops);
        static const char *const paint[3][2] = {{"n", "S"}, {"f*", "B*"}, {"f", "B"}};
        fz_append_printf(ctx, buf, "%s\n", paint[o->fill_mode][o->stroke]);
    } else if (o->base.type == FPDF_PAGEOBJ_IMAGE && o->image) {
        pdf_obj *dict = sub_dict(ctx, res, PDF_NAME(XObject));
        pdf_obj *name = fresh_name(ctx, dict, "SdIm", counter);
        pdf_dict_put(ctx, dict, name, o->image);
        fz_append_printf(ctx, buf, "%g %g %g %g %g %g cm /%s Do\n", m.a, m.b, m.c, m.d, m.e, m.f,
                         pdf_to_name(ctx, name));
        pdf_drop_obj(ctx, name);
    } else if (o->base.type == FPDF_PAGEOBJ_TEXT && o->font && o->ntext > 0) {
        pdf_obj *font = pdf_new_dict(ctx, doc, 4);
        fz_try(ctx) {
            pdf_dict_put(ctx, font, PDF_NAME(Type), PDF_NAME(Font));
            pdf_dict_put(ctx, font, PDF_NAME(Subtype), PDF_NAME(Type1));
            pdf_dict_put_name(ctx, font, PDF_NAME(BaseFont), o->font->name);
            if (!is_symbolic(o->font))
                pdf_dict_put(ctx, font, PDF_NAME(Encoding), PDF_NAME(WinAnsiEncoding));
            pdf_obj *dict = sub_dict(ctx, res, PDF_NAME(Font));
            pdf_obj *name = fresh_name(ctx, dict, "SdF", counter);
            pdf_dict_put(ctx, dict, name, font);
            fz_append_printf(ctx, buf, "BT /%s %g Tf %d Tr %g %g %g %g %g %g Tm <", pdf_to_name(ctx, name), o->size,
                             o->mode, m.a, m.b, m.c, m.d, m.e, m.f);
            pdf_drop_obj(ctx, name);
            for (int i = 0; i < o->ntext; i++) {
                int code = font_code(o->font, o->text[i]);
                if (code >= 0)
                    fz_append_printf(ctx, buf, "%02x", code);
            }
            fz_append_string(ctx, buf, "> Tj ET\n");
        }
        fz_always(ctx) pdf_drop_obj(ctx, font);
        fz_catch(ctx) fz_rethrow(ctx);
    }
    fz_append_string(ctx, buf, "Q\n");
}

/* The page's own /Resources, made from the inherited ones when it has none. */
static pdf_obj *own_resources(fz_context *ctx, pdf_document *doc, pdf_obj *pageobj) {
    pdf_obj *res = pdf_dict_get(ctx, pageobj, PDF_NAME(Resources));
    if (pdf_is_dict(ctx, res))
        return res;
    pdf_obj *inherited = pdf_dict_get_inheritable(ctx, pageobj, PDF_NAME(Resources));
    pdf_obj *copy = pdf_is_dict(ctx, inherited) ? pdf_copy_dict(ctx, inherited) : pdf_new_dict(ctx, doc, 4);
    pdf_dict_put_drop(ctx, pageobj, PDF_NAME(Resources), copy);
    return copy;
}

static pdf_obj *new_content(fz_context *ctx, pdf_document *doc, fz_buffer *buf) {
    return pdf_add_stream(ctx, doc, buf, NULL, 0);
}

FPDF_EXPORT FPDF_BOOL FPDFPage_GenerateContent(FPDF_PAGE page) {
    FPDF_BOOL ok = 0;
    if (!page)
        return 0;
    fz_context *ctx = sd_enter();
    sd_edit *e = edit_of(ctx, page, 0);
    if (!e) {
        sd_leave();
        return 1; /* nothing changed */
    }
    pdf_document *doc = page->doc->pdf;
    pdf_obj *pageobj = page->page->obj;
    fz_buffer *head = NULL, *tail = NULL;
    pdf_obj *head_ref = NULL, *tail_ref = NULL, *contents = NULL;
    fz_var(head);
    fz_var(tail);
    fz_var(head_ref);
    fz_var(tail_ref);
    fz_var(contents);
    fz_try(ctx) {
        if (e->nremoved > 0) {
            /* The filter leaves the graphics state balanced, so what follows starts from the default. */
            pdf_filter_options opts;
            memset(&opts, 0, sizeof opts);
            opts.opaque = e;
            opts.text_filter = drop_glyph;
            opts.sanitize = 1;
            pdf_filter_page_contents(ctx, doc, page->page, &opts);
        }
        if (e->nobjs > 0) {
            pdf_obj *res = own_resources(ctx, doc, pageobj);
            int counter = 0;
            tail = fz_new_buffer(ctx, 1024);
            if (e->nremoved == 0)
                fz_append_string(ctx, tail, "Q\n");
            for (int i = 0; i < e->nobjs; i++)
                append_object(ctx, doc, res, tail, e->objs[i], &counter);
            tail_ref = new_content(ctx, doc, tail);
            pdf_obj *old = pdf_dict_get(ctx, pageobj, PDF_NAME(Contents));
            contents = pdf_new_array(ctx, doc, 4);
            if (e->nremoved == 0) {
                head = fz_new_buffer_from_copied_data(ctx, (const unsigned char *)"q\n", 2);
                head_ref = new_content(ctx, doc, head);
                pdf_array_push(ctx, contents, head_ref);
            }
            if (pdf_is_array(ctx, old)) {
                for (int i = 0, n = pdf_array_len(ctx, old); i < n; i++)
                    pdf_array_push(ctx, contents, pdf_array_get(ctx, old, i));
            } else if (old) {
                pdf_array_push(ctx, contents, old);
            }
            pdf_array_push(ctx, contents, tail_ref);
            pdf_dict_put(ctx, pageobj, PDF_NAME(Contents), contents);
        }
        /* What is drawn and read from the page is built again from the new content. */
        sd_free_content(ctx, page);
        page->capobjs = page->capitems = page->capclips = page->capfonts = 0;
        fz_drop_display_list(ctx, page->contents);
        page->contents = NULL;
        ok = 1;
    }
    fz_always(ctx) {
        fz_drop_buffer(ctx, head);
        fz_drop_buffer(ctx, tail);
        pdf_drop_obj(ctx, head_ref);
        pdf_drop_obj(ctx, tail_ref);
        pdf_drop_obj(ctx, contents);
        drop_edit(ctx, e);
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}

/* ---------------------------------------------------------------- images */

FPDF_EXPORT FPDF_BOOL FPDFImageObj_SetBitmap(FPDF_PAGE *pages, int count, FPDF_PAGEOBJECT image_object,
                                             FPDF_BITMAP bitmap) {
    FPDF_BOOL ok = 0;
    if (!is_new(image_object) || image_object->type != FPDF_PAGEOBJ_IMAGE || !bitmap)
        return 0;
    (void)pages;
    (void)count;
    sd_new *o = (sd_new *)image_object;
    int w = FPDFBitmap_GetWidth(bitmap), h = FPDFBitmap_GetHeight(bitmap), stride = FPDFBitmap_GetStride(bitmap);
    int format = FPDFBitmap_GetFormat(bitmap);
    const unsigned char *src = FPDFBitmap_GetBuffer(bitmap);
    if (w <= 0 || h <= 0 || !src || format < FPDFBitmap_Gray || format > FPDFBitmap_BGRA)
        return 0;
    fz_context *ctx = sd_enter();
    fz_pixmap *pix = NULL;
    fz_image *image = NULL;
    fz_var(pix);
    fz_var(image);
    fz_try(ctx) {
        int alpha = format == FPDFBitmap_BGRA;
        fz_colorspace *cs = format == FPDFBitmap_Gray ? fz_device_gray(ctx) : fz_device_rgb(ctx);
        pix = fz_new_pixmap(ctx, cs, w, h, NULL, alpha);
        for (int y = 0; y < h; y++) {
            const unsigned char *s = src + (size_t)y * stride;
            unsigned char *d = pix->samples + (size_t)y * pix->stride;
            for (int x = 0; x < w; x++) {
                if (format == FPDFBitmap_Gray) {
                    *d++ = s[x];
                    continue;
                }
                const unsigned char *p = s + x * (format == FPDFBitmap_BGR ? 3 : 4);
                int a = alpha ? p[3] : 255;
                /* MuPDF keeps colour premultiplied by alpha. */
                *d++ = (unsigned char)((p[2] * a + 127) / 255);
                *d++ = (unsigned char)((p[1] * a + 127) / 255);
                *d++ = (unsigned char)((p[0] * a + 127) / 255);
                if (alpha)
                    *d++ = (unsigned char)a;
            }
        }
        image = fz_new_image_from_pixmap(ctx, pix, NULL);
        pdf_obj *ref = pdf_add_image(ctx, o->doc, image);
        pdf_drop_obj(ctx, o->image);
        o->image = ref;
        ok = 1;
    }
    fz_always(ctx) {
        fz_drop_pixmap(ctx, pix);
        fz_drop_image(ctx, image);
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}

/* ---------------------------------------------------------------- saving */

/* Hands [size] bytes to the caller's WriteBlock, in blocks of at most 1 MiB. */
static int write_out(FPDF_FILEWRITE *sink, const unsigned char *p, size_t size) {
    while (size > 0) {
        unsigned long n = size > (1u << 20) ? (1u << 20) : (unsigned long)size;
        if (!sink->WriteBlock(sink, p, n))
            return 0;
        p += n;
        size -= n;
    }
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDF_SaveAsCopy(FPDF_DOCUMENT document, FPDF_FILEWRITE *pFileWrite, FPDF_DWORD flags) {
    FPDF_BOOL ok = 0;
    if (!document || !pFileWrite || !pFileWrite->WriteBlock)
        return 0;
    fz_context *ctx = sd_enter();
    fz_buffer *buf = NULL;
    fz_output *out = NULL;
    fz_var(buf);
    fz_var(out);
    fz_try(ctx) {
        pdf_write_options opts = pdf_default_write_options;
        opts.do_incremental = flags == FPDF_INCREMENTAL && pdf_can_be_saved_incrementally(ctx, document->pdf);
        if (flags == FPDF_REMOVE_SECURITY)
            opts.do_encrypt = PDF_ENCRYPT_NONE;
        opts.do_compress = !opts.do_incremental;
        /* The writer seeks back in its output, so the copy is made in memory first. */
        buf = fz_new_buffer(ctx, 1 << 16);
        out = fz_new_output_with_buffer(ctx, buf);
        pdf_write_document(ctx, document->pdf, out, &opts);
        fz_close_output(ctx, out);
        unsigned char *data;
        size_t len = fz_buffer_storage(ctx, buf, &data);
        ok = write_out(pFileWrite, data, len);
    }
    fz_always(ctx) {
        fz_drop_output(ctx, out);
        fz_drop_buffer(ctx, buf);
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}
