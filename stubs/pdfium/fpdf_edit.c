/*
 * Stand-in for PDFium built on MuPDF: the reading side of fpdf_edit.h (page
 * objects, their bounds, matrices and clip paths) and of fpdf_annot.h (count,
 * subtype and flags of the page's /Annots entries).
 */
#include "fpdf_standin.h"

#include <string.h>

static struct sd_page *built(FPDF_PAGE page) {
    fz_context *ctx = sd_enter();
    sd_build_content(ctx, page);
    sd_leave();
    return page;
}

FPDF_EXPORT int FPDFPage_CountObjects(FPDF_PAGE page) {
    if (!page)
        return -1;
    return built(page)->nobjs;
}

FPDF_EXPORT FPDF_PAGEOBJECT FPDFPage_GetObject(FPDF_PAGE page, int index) {
    if (!page || index < 0)
        return NULL;
    struct sd_page *p = built(page);
    return index < p->nobjs ? p->objs[index] : NULL;
}

FPDF_EXPORT int FPDFPageObj_GetType(FPDF_PAGEOBJECT page_object) { return page_object ? page_object->type : 0; }

FPDF_EXPORT FPDF_BOOL FPDFPageObj_GetBounds(FPDF_PAGEOBJECT page_object, float *left, float *bottom, float *right,
                                            float *top) {
    if (!page_object || !left || !bottom || !right || !top)
        return 0;
    *left = page_object->bounds.x0;
    *bottom = page_object->bounds.y0;
    *right = page_object->bounds.x1;
    *top = page_object->bounds.y1;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFPageObj_GetMatrix(FPDF_PAGEOBJECT page_object, FS_MATRIX *matrix) {
    if (!page_object || !matrix)
        return 0;
    matrix->a = page_object->m.a;
    matrix->b = page_object->m.b;
    matrix->c = page_object->m.c;
    matrix->d = page_object->m.d;
    matrix->e = page_object->m.e;
    matrix->f = page_object->m.f;
    return 1;
}

/* Form XObjects are flattened into the page, so no object is a form object. */
FPDF_EXPORT int FPDFFormObj_CountObjects(FPDF_PAGEOBJECT form_object) {
    return form_object && form_object->type == FPDF_PAGEOBJ_FORM ? 0 : -1;
}

FPDF_EXPORT FPDF_PAGEOBJECT FPDFFormObj_GetObject(FPDF_PAGEOBJECT form_object, unsigned long index) {
    (void)form_object;
    (void)index;
    return NULL;
}

/* ---------------------------------------------------------------- clip paths */

FPDF_EXPORT FPDF_CLIPPATH FPDFPageObj_GetClipPath(FPDF_PAGEOBJECT page_object) {
    return page_object ? page_object->clip : NULL;
}

/* The path_index-th path clip, counted from the first one applied. */
static sd_clip *path_at(FPDF_CLIPPATH clip_path, int path_index, int *count) {
    int n = 0;
    for (sd_clip *c = clip_path; c; c = c->parent)
        n += c->is_path;
    if (count)
        *count = n;
    if (path_index < 0 || path_index >= n)
        return NULL;
    int from_top = n - 1 - path_index;
    for (sd_clip *c = clip_path; c; c = c->parent) {
        if (!c->is_path)
            continue;
        if (from_top-- == 0)
            return c;
    }
    return NULL;
}

FPDF_EXPORT int FPDFClipPath_CountPaths(FPDF_CLIPPATH clip_path) {
    int n = -1;
    if (!clip_path)
        return -1;
    path_at(clip_path, -1, &n);
    return n;
}

FPDF_EXPORT int FPDFClipPath_CountPathSegments(FPDF_CLIPPATH clip_path, int path_index) {
    sd_clip *c = path_at(clip_path, path_index, NULL);
    return c ? c->nsegs : -1;
}

FPDF_EXPORT FPDF_PATHSEGMENT FPDFClipPath_GetPathSegment(FPDF_CLIPPATH clip_path, int path_index, int segment_index) {
    sd_clip *c = path_at(clip_path, path_index, NULL);
    if (!c || segment_index < 0 || segment_index >= c->nsegs)
        return NULL;
    return &c->segs[segment_index];
}

FPDF_EXPORT FPDF_BOOL FPDFPathSegment_GetPoint(FPDF_PATHSEGMENT segment, float *x, float *y) {
    if (!segment || !x || !y)
        return 0;
    *x = segment->x;
    *y = segment->y;
    return 1;
}

/* ---------------------------------------------------------------- annotations */

static pdf_obj *annots_of(fz_context *ctx, FPDF_PAGE page) {
    pdf_obj *annots = pdf_dict_get(ctx, page->page->obj, PDF_NAME(Annots));
    return pdf_is_array(ctx, annots) ? annots : NULL;
}

FPDF_EXPORT int FPDFPage_GetAnnotCount(FPDF_PAGE page) {
    int n = 0;
    if (!page)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) n = pdf_array_len(ctx, annots_of(ctx, page));
    fz_catch(ctx) n = 0;
    sd_leave();
    return n;
}

FPDF_EXPORT FPDF_ANNOTATION FPDFPage_GetAnnot(FPDF_PAGE page, int index) {
    struct sd_annot *a = NULL;
    if (!page || index < 0)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_obj *annots = annots_of(ctx, page);
        if (index < pdf_array_len(ctx, annots)) {
            pdf_obj *dict = pdf_array_get(ctx, annots, index);
            if (pdf_is_dict(ctx, dict)) {
                a = fz_malloc_struct(ctx, struct sd_annot);
                a->page = page;
                a->obj = pdf_keep_obj(ctx, pdf_resolve_indirect(ctx, dict));
            }
        }
    }
    fz_catch(ctx) a = NULL;
    sd_leave();
    return a;
}

FPDF_EXPORT void FPDFPage_CloseAnnot(FPDF_ANNOTATION annot) {
    if (!annot)
        return;
    fz_context *ctx = sd_enter();
    pdf_drop_obj(ctx, annot->obj);
    fz_free(ctx, annot);
    sd_leave();
}

FPDF_EXPORT int FPDFAnnot_GetSubtype(FPDF_ANNOTATION annot) {
    static const char *const names[] = {
        "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine", "Highlight", "Underline",
        "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget",
        "Screen", "PrinterMark", "TrapNet", "Watermark", "3D", "RichMedia", "XFAWidget", "Redact"};
    int type = 0;
    if (!annot)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        const char *subtype = pdf_to_name(ctx, pdf_dict_get(ctx, annot->obj, PDF_NAME(Subtype)));
        type = 0;
        for (int i = 0; i < (int)(sizeof names / sizeof names[0]); i++)
            if (!strcmp(subtype, names[i]))
                type = i + 1;
    }
    fz_catch(ctx) type = 0;
    sd_leave();
    return type;
}

FPDF_EXPORT int FPDFAnnot_GetFlags(FPDF_ANNOTATION annot) {
    int flags = 0;
    if (!annot)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) flags = pdf_dict_get_int(ctx, annot->obj, PDF_NAME(F));
    fz_catch(ctx) flags = 0;
    sd_leave();
    return flags;
}

FPDF_EXPORT FPDF_BOOL FPDFAnnot_SetFlags(FPDF_ANNOTATION annot, int flags) {
    FPDF_BOOL ok = 0;
    if (!annot)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_dict_put_int(ctx, annot->obj, PDF_NAME(F), flags);
        /* Annotations are drawn again from the changed flags. */
        fz_drop_display_list(ctx, annot->page->annots);
        annot->page->annots = NULL;
        ok = 1;
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}
