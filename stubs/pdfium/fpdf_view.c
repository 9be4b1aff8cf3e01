/*
 * Stand-in for PDFium built on MuPDF: fpdfview.h (library, documents, pages,
 * rendering, bitmaps, coordinate transforms) and the page-box, metadata and
 * page-label calls of fpdf_transformpage.h / fpdf_doc.h / fpdf_edit.h.
 */
#include "fpdf_standin.h"

#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static fz_context *g_ctx;
static pthread_mutex_t g_lock;
static pthread_once_t g_once = PTHREAD_ONCE_INIT;
static __thread unsigned long t_last_error;

static void quiet(void *user, const char *message) {
    (void)user;
    (void)message;
}

static void init_lock(void) {
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_lock, &attr);
    pthread_mutexattr_destroy(&attr);
}

fz_context *sd_enter(void) {
    pthread_once(&g_once, init_lock);
    pthread_mutex_lock(&g_lock);
    if (!g_ctx) {
        g_ctx = fz_new_context(NULL, NULL, FZ_STORE_DEFAULT);
        if (g_ctx) {
            fz_set_warning_callback(g_ctx, quiet, NULL);
            fz_set_error_callback(g_ctx, quiet, NULL);
        }
    }
    return g_ctx;
}

void sd_leave(void) { pthread_mutex_unlock(&g_lock); }

void sd_set_error(unsigned long code) { t_last_error = code; }

unsigned long sd_utf16_out(const char *utf8, void *buffer, unsigned long buflen) {
    const char *s = utf8 ? utf8 : "";
    unsigned long units = 0;
    const char *p = s;
    while (*p) {
        int c;
        p += fz_chartorune(&c, p);
        units += c > 0xFFFF ? 2 : 1;
    }
    unsigned long len = (units + 1) * 2;
    if (buffer && buflen >= len) {
        unsigned char *out = buffer;
        p = s;
        while (*p) {
            int c;
            p += fz_chartorune(&c, p);
            if (c > 0xFFFF) {
                int hi = 0xD800 + ((c - 0x10000) >> 10), lo = 0xDC00 + ((c - 0x10000) & 0x3FF);
                *out++ = hi & 0xFF; *out++ = hi >> 8;
                *out++ = lo & 0xFF; *out++ = lo >> 8;
            } else {
                *out++ = c & 0xFF; *out++ = (c >> 8) & 0xFF;
            }
        }
        *out++ = 0;
        *out++ = 0;
    }
    return len;
}

/* ---------------------------------------------------------------- library */

FPDF_EXPORT void FPDF_InitLibraryWithConfig(const FPDF_LIBRARY_CONFIG *config) {
    (void)config;
    sd_enter();
    sd_leave();
}

FPDF_EXPORT unsigned long FPDF_GetLastError(void) { return t_last_error; }

/* ---------------------------------------------------------------- documents */

typedef struct {
    struct sd_doc *doc;
    unsigned char buf[16384];
} custom_state;

static int custom_next(fz_context *ctx, fz_stream *stm, size_t max) {
    custom_state *st = stm->state;
    struct sd_doc *d = st->doc;
    (void)max;
    uint64_t len = d->access.m_FileLen;
    if ((uint64_t)stm->pos >= len)
        return EOF;
    uint64_t n = len - (uint64_t)stm->pos;
    if (n > sizeof st->buf)
        n = sizeof st->buf;
    if (!d->access.m_GetBlock(d->access.m_Param, (unsigned long)stm->pos, st->buf, (unsigned long)n)) {
        d->read_failed = 1;
        fz_throw(ctx, FZ_ERROR_GENERIC, "read error");
    }
    stm->rp = st->buf;
    stm->wp = st->buf + n;
    stm->pos += (int64_t)n;
    return *stm->rp++;
}

static void custom_seek(fz_context *ctx, fz_stream *stm, int64_t offset, int whence) {
    custom_state *st = stm->state;
    int64_t len = (int64_t)st->doc->access.m_FileLen;
    (void)ctx;
    if (whence == SEEK_END)
        offset += len;
    else if (whence == SEEK_CUR)
        offset += stm->pos;
    if (offset < 0)
        offset = 0;
    if (offset > len)
        offset = len;
    stm->pos = offset;
    stm->rp = stm->wp = st->buf;
}

static void custom_drop(fz_context *ctx, void *state) { fz_free(ctx, state); }

/* Opens [stm] (consumed), checks the password and reports PDFium's error code. */
static FPDF_DOCUMENT open_stream(fz_context *ctx, struct sd_doc *d, fz_stream *stm, FPDF_BYTESTRING password) {
    unsigned long err = FPDF_ERR_SUCCESS;
    fz_var(stm);
    fz_try(ctx) {
        d->pdf = pdf_open_document_with_stream(ctx, stm);
        if (pdf_needs_password(ctx, d->pdf) &&
            !pdf_authenticate_password(ctx, d->pdf, password ? password : ""))
            err = FPDF_ERR_PASSWORD;
        else if (pdf_count_pages(ctx, d->pdf) < 0)
            err = FPDF_ERR_FORMAT;
    }
    fz_always(ctx) fz_drop_stream(ctx, stm);
    fz_catch(ctx) {
        const char *msg = fz_caught_message(ctx);
        if (d->read_failed)
            err = FPDF_ERR_FILE;
        else if (fz_caught(ctx) == FZ_ERROR_MEMORY)
            err = FPDF_ERR_UNKNOWN;
        else if (msg && (strstr(msg, "crypt") || strstr(msg, "security")))
            err = FPDF_ERR_SECURITY;
        else
            err = FPDF_ERR_FORMAT;
    }
    if (err != FPDF_ERR_SUCCESS) {
        if (d->pdf)
            pdf_drop_document(ctx, d->pdf);
        fz_free(ctx, d);
        sd_set_error(err);
        return NULL;
    }
    sd_set_error(FPDF_ERR_SUCCESS);
    return d;
}

FPDF_EXPORT FPDF_DOCUMENT FPDF_LoadCustomDocument(FPDF_FILEACCESS *pFileAccess, FPDF_BYTESTRING password) {
    if (!pFileAccess || !pFileAccess->m_GetBlock) {
        sd_set_error(FPDF_ERR_FILE);
        return NULL;
    }
    fz_context *ctx = sd_enter();
    FPDF_DOCUMENT result = NULL;
    struct sd_doc *d = NULL;
    fz_stream *stm = NULL;
    if (!ctx) {
        sd_set_error(FPDF_ERR_UNKNOWN);
        sd_leave();
        return NULL;
    }
    fz_var(d);
    fz_var(stm);
    fz_try(ctx) {
        d = fz_malloc_struct(ctx, struct sd_doc);
        d->access = *pFileAccess;
        custom_state *st = fz_malloc_struct(ctx, custom_state);
        st->doc = d;
        stm = fz_new_stream(ctx, st, custom_next, custom_drop);
        stm->seek = custom_seek;
    }
    fz_catch(ctx) {
        fz_free(ctx, d);
        sd_set_error(FPDF_ERR_UNKNOWN);
        sd_leave();
        return NULL;
    }
    result = open_stream(ctx, d, stm, password);
    sd_leave();
    return result;
}

FPDF_EXPORT FPDF_DOCUMENT FPDF_LoadMemDocument64(const void *data_buf, size_t size, FPDF_BYTESTRING password) {
    fz_context *ctx = sd_enter();
    FPDF_DOCUMENT result = NULL;
    struct sd_doc *d = NULL;
    fz_stream *stm = NULL;
    if (!ctx) {
        sd_set_error(FPDF_ERR_UNKNOWN);
        sd_leave();
        return NULL;
    }
    fz_var(d);
    fz_try(ctx) {
        d = fz_malloc_struct(ctx, struct sd_doc);
        stm = fz_open_memory(ctx, data_buf, size);
    }
    fz_catch(ctx) {
        fz_free(ctx, d);
        sd_set_error(FPDF_ERR_UNKNOWN);
        sd_leave();
        return NULL;
    }
    result = open_stream(ctx, d, stm, password);
    sd_leave();
    return result;
}

FPDF_EXPORT void FPDF_CloseDocument(FPDF_DOCUMENT document) {
    if (!document)
        return;
    fz_context *ctx = sd_enter();
    pdf_drop_document(ctx, document->pdf);
    fz_free(ctx, document);
    sd_leave();
}

FPDF_EXPORT int FPDF_GetPageCount(FPDF_DOCUMENT document) {
    int n = 0;
    if (!document)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) n = pdf_count_pages(ctx, document->pdf);
    fz_catch(ctx) n = 0;
    sd_leave();
    return n;
}

/* ---------------------------------------------------------------- geometry */

static fz_rect box_of(fz_context *ctx, pdf_obj *pageobj, pdf_obj *key) {
    pdf_obj *arr = pdf_dict_get_inheritable(ctx, pageobj, key);
    if (!pdf_is_array(ctx, arr) || pdf_array_len(ctx, arr) != 4)
        return fz_make_rect(0, 0, 0, 0);
    return pdf_to_rect(ctx, arr); /* normalised */
}

static int rect_empty(fz_rect r) { return r.x0 >= r.x1 || r.y0 >= r.y1; }

void sd_geom_of(fz_context *ctx, pdf_obj *pageobj, sd_geom *g) {
    fz_rect media = box_of(ctx, pageobj, PDF_NAME(MediaBox));
    if (rect_empty(media))
        media = fz_make_rect(0, 0, 612, 792);
    fz_rect bbox = box_of(ctx, pageobj, PDF_NAME(CropBox));
    if (rect_empty(bbox)) {
        bbox = media;
    } else {
        bbox.x0 = fz_max(bbox.x0, media.x0);
        bbox.y0 = fz_max(bbox.y0, media.y0);
        bbox.x1 = fz_min(bbox.x1, media.x1);
        bbox.y1 = fz_min(bbox.y1, media.y1);
        if (bbox.x0 > bbox.x1 || bbox.y0 > bbox.y1)
            bbox = fz_make_rect(0, 0, 0, 0);
    }
    pdf_obj *rot = pdf_dict_get_inheritable(ctx, pageobj, PDF_NAME(Rotate));
    int rotation = rot ? ((int)pdf_to_real(ctx, rot) / 90) % 4 : 0;
    if (rotation < 0)
        rotation += 4;
    g->media = media;
    g->bbox = bbox;
    g->rotation = rotation;
    g->width = bbox.x1 - bbox.x0;
    g->height = bbox.y1 - bbox.y0;
    switch (rotation) {
    case 0:
        g->page_matrix = fz_make_matrix(1, 0, 0, 1, -bbox.x0, -bbox.y0);
        break;
    case 1:
        g->width = bbox.y1 - bbox.y0;
        g->height = bbox.x1 - bbox.x0;
        g->page_matrix = fz_make_matrix(0, -1, 1, 0, -bbox.y0, bbox.x1);
        break;
    case 2:
        g->page_matrix = fz_make_matrix(-1, 0, 0, -1, bbox.x1, bbox.y1);
        break;
    default:
        g->width = bbox.y1 - bbox.y0;
        g->height = bbox.x1 - bbox.x0;
        g->page_matrix = fz_make_matrix(0, 1, -1, 0, bbox.y1, -bbox.x0);
        break;
    }
}

fz_matrix sd_display_matrix(const sd_geom *g, float left, float top, float right, float bottom, int rotate) {
    float x0, y0, x1, y1, x2, y2;
    if (g->width == 0 || g->height == 0)
        return fz_identity;
    switch (rotate % 4) {
    case 0:
        x0 = left; y0 = bottom; x1 = left; y1 = top; x2 = right; y2 = bottom;
        break;
    case 1:
        x0 = left; y0 = top; x1 = right; y1 = top; x2 = left; y2 = bottom;
        break;
    case 2:
        x0 = right; y0 = top; x1 = right; y1 = bottom; x2 = left; y2 = top;
        break;
    case 3:
        x0 = right; y0 = bottom; x1 = left; y1 = bottom; x2 = right; y2 = top;
        break;
    default:
        return fz_make_matrix(0, 0, 0, 0, 0, 0);
    }
    fz_matrix m = fz_make_matrix((x2 - x0) / g->width, (y2 - y0) / g->width,
                                 (x1 - x0) / g->height, (y1 - y0) / g->height, x0, y0);
    return fz_concat(g->page_matrix, m);
}

FPDF_EXPORT FPDF_BOOL FPDF_GetPageSizeByIndexF(FPDF_DOCUMENT document, int page_index, FS_SIZEF *size) {
    FPDF_BOOL ok = 0;
    if (!document || !size)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        if (page_index >= 0 && page_index < pdf_count_pages(ctx, document->pdf)) {
            pdf_obj *pageobj = pdf_lookup_page_obj(ctx, document->pdf, page_index);
            if (pageobj) {
                sd_geom g;
                sd_geom_of(ctx, pageobj, &g);
                size->width = g.width;
                size->height = g.height;
                ok = 1;
            }
        }
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}

/* ---------------------------------------------------------------- pages */

FPDF_EXPORT FPDF_PAGE FPDF_LoadPage(FPDF_DOCUMENT document, int page_index) {
    struct sd_page *p = NULL;
    if (!document || page_index < 0)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_var(p);
    fz_try(ctx) {
        if (page_index < pdf_count_pages(ctx, document->pdf)) {
            p = fz_malloc_struct(ctx, struct sd_page);
            p->doc = document;
            p->index = page_index;
            p->page = pdf_load_page(ctx, document->pdf, page_index);
            sd_geom_of(ctx, p->page->obj, &p->g);
            fz_rect media;
            pdf_page_transform(ctx, p->page, &media, &p->to_fz);
            p->from_fz = fz_invert_matrix(p->to_fz);
        }
    }
    fz_catch(ctx) {
        if (p) {
            fz_drop_page(ctx, (fz_page *)p->page);
            fz_free(ctx, p);
        }
        p = NULL;
    }
    sd_leave();
    return p;
}

FPDF_EXPORT void FPDF_ClosePage(FPDF_PAGE page) {
    if (!page)
        return;
    fz_context *ctx = sd_enter();
    sd_free_content(ctx, page);
    fz_drop_display_list(ctx, page->contents);
    fz_drop_display_list(ctx, page->annots);
    fz_drop_page(ctx, (fz_page *)page->page);
    fz_free(ctx, page);
    sd_leave();
}

FPDF_EXPORT int FPDFPage_GetRotation(FPDF_PAGE page) { return page ? page->g.rotation : -1; }

FPDF_EXPORT FPDF_BOOL FPDF_GetPageBoundingBox(FPDF_PAGE page, FS_RECTF *rect) {
    if (!page || !rect)
        return 0;
    rect->left = page->g.bbox.x0;
    rect->top = page->g.bbox.y1;
    rect->right = page->g.bbox.x1;
    rect->bottom = page->g.bbox.y0;
    return 1;
}

FPDF_EXPORT FPDF_BOOL FPDFPage_GetMediaBox(FPDF_PAGE page, float *left, float *bottom, float *right, float *top) {
    FPDF_BOOL ok = 0;
    if (!page || !left || !bottom || !right || !top)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_obj *arr = pdf_dict_get_inheritable(ctx, page->page->obj, PDF_NAME(MediaBox));
        if (pdf_is_array(ctx, arr)) {
            if (pdf_array_len(ctx, arr) == 4) {
                *left = pdf_array_get_real(ctx, arr, 0);
                *bottom = pdf_array_get_real(ctx, arr, 1);
                *right = pdf_array_get_real(ctx, arr, 2);
                *top = pdf_array_get_real(ctx, arr, 3);
            } else {
                *left = *bottom = *right = *top = 0;
            }
            ok = 1;
        }
    }
    fz_catch(ctx) ok = 0;
    sd_leave();
    return ok;
}

FPDF_EXPORT FPDF_BOOL FPDF_DeviceToPage(FPDF_PAGE page, int start_x, int start_y, int size_x, int size_y, int rotate,
                                        int device_x, int device_y, double *page_x, double *page_y) {
    if (!page || !page_x || !page_y)
        return 0;
    fz_matrix m = sd_display_matrix(&page->g, start_x, start_y, start_x + size_x, start_y + size_y, rotate);
    float det = m.a * m.d - m.b * m.c;
    fz_matrix inv = det == 0 ? fz_identity : fz_invert_matrix(m);
    fz_point pt = fz_transform_point(fz_make_point(device_x, device_y), inv);
    *page_x = pt.x;
    *page_y = pt.y;
    return 1;
}

static int round_to_int(float f) {
    if (isnan(f))
        return 0;
    if (f >= 2147483647.0f)
        return 2147483647;
    if (f <= -2147483648.0f)
        return -2147483647 - 1;
    return (int)lroundf(f);
}

FPDF_EXPORT FPDF_BOOL FPDF_PageToDevice(FPDF_PAGE page, int start_x, int start_y, int size_x, int size_y, int rotate,
                                        double page_x, double page_y, int *device_x, int *device_y) {
    if (!page || !device_x || !device_y)
        return 0;
    fz_matrix m = sd_display_matrix(&page->g, start_x, start_y, start_x + size_x, start_y + size_y, rotate);
    fz_point pt = fz_transform_point(fz_make_point((float)page_x, (float)page_y), m);
    *device_x = round_to_int(pt.x);
    *device_y = round_to_int(pt.y);
    return 1;
}

/* ---------------------------------------------------------------- bitmaps */

struct sd_bitmap {
    int width, height, format, stride;
    unsigned char *buffer;
    int owned;
};

static int bytes_per_pixel(int format) {
    switch (format) {
    case FPDFBitmap_Gray: return 1;
    case FPDFBitmap_BGR: return 3;
    case FPDFBitmap_BGRx:
    case FPDFBitmap_BGRA: return 4;
    default: return 0;
    }
}

FPDF_EXPORT FPDF_BITMAP FPDFBitmap_CreateEx(int width, int height, int format, void *first_scan, int stride) {
    int bpp = bytes_per_pixel(format);
    if (!bpp || width <= 0 || height <= 0)
        return NULL;
    int64_t min_stride = (int64_t)width * bpp;
    if (stride == 0 || !first_scan)
        stride = (int)((min_stride + 3) / 4 * 4);
    if (stride < min_stride || (int64_t)stride * height > ((int64_t)1 << 31) - 1)
        return NULL;
    struct sd_bitmap *bm = calloc(1, sizeof *bm);
    if (!bm)
        return NULL;
    bm->width = width;
    bm->height = height;
    bm->format = format;
    bm->stride = stride;
    if (first_scan) {
        bm->buffer = first_scan;
    } else {
        bm->buffer = calloc((size_t)stride, (size_t)height);
        bm->owned = 1;
        if (!bm->buffer) {
            free(bm);
            return NULL;
        }
    }
    return bm;
}

FPDF_EXPORT void *FPDFBitmap_GetBuffer(FPDF_BITMAP bitmap) { return bitmap ? bitmap->buffer : NULL; }
FPDF_EXPORT int FPDFBitmap_GetWidth(FPDF_BITMAP bitmap) { return bitmap ? bitmap->width : 0; }
FPDF_EXPORT int FPDFBitmap_GetHeight(FPDF_BITMAP bitmap) { return bitmap ? bitmap->height : 0; }
FPDF_EXPORT int FPDFBitmap_GetStride(FPDF_BITMAP bitmap) { return bitmap ? bitmap->stride : 0; }
FPDF_EXPORT int FPDFBitmap_GetFormat(FPDF_BITMAP bitmap) { return bitmap ? bitmap->format : 0; }

FPDF_EXPORT void FPDFBitmap_Destroy(FPDF_BITMAP bitmap) {
    if (!bitmap)
        return;
    if (bitmap->owned)
        free(bitmap->buffer);
    free(bitmap);
}

typedef struct { int x0, y0, x1, y1; } irect;

static irect clip_to_bitmap(FPDF_BITMAP bm, irect r) {
    if (r.x0 < 0) r.x0 = 0;
    if (r.y0 < 0) r.y0 = 0;
    if (r.x1 > bm->width) r.x1 = bm->width;
    if (r.y1 > bm->height) r.y1 = bm->height;
    if (r.x1 < r.x0) r.x1 = r.x0;
    if (r.y1 < r.y0) r.y1 = r.y0;
    return r;
}

FPDF_EXPORT FPDF_BOOL FPDFBitmap_FillRect(FPDF_BITMAP bitmap, int left, int top, int width, int height, FPDF_DWORD color) {
    if (!bitmap)
        return 0;
    int64_t right = (int64_t)left + width, bottom = (int64_t)top + height;
    if (right > INT32_MAX || right < INT32_MIN || bottom > INT32_MAX || bottom < INT32_MIN)
        return 0;
    irect r = clip_to_bitmap(bitmap, (irect){left, top, (int)right, (int)bottom});
    uint32_t c = (uint32_t)color;
    if (bitmap->format != FPDFBitmap_BGRA)
        c |= 0xFF000000u;
    unsigned char a = c >> 24, red = (c >> 16) & 0xFF, green = (c >> 8) & 0xFF, blue = c & 0xFF;
    int bpp = bytes_per_pixel(bitmap->format);
    for (int y = r.y0; y < r.y1; y++) {
        unsigned char *row = bitmap->buffer + (size_t)y * bitmap->stride + (size_t)r.x0 * bpp;
        for (int x = r.x0; x < r.x1; x++) {
            switch (bitmap->format) {
            case FPDFBitmap_Gray:
                *row++ = (unsigned char)((red * 299 + green * 587 + blue * 114) / 1000);
                break;
            case FPDFBitmap_BGR:
                *row++ = blue; *row++ = green; *row++ = red;
                break;
            default:
                *row++ = blue; *row++ = green; *row++ = red; *row++ = a;
                break;
            }
        }
    }
    return 1;
}

/* ---------------------------------------------------------------- rendering */

fz_display_list *sd_contents(fz_context *ctx, struct sd_page *p) {
    if (!p->contents)
        p->contents = fz_new_display_list_from_page_contents(ctx, (fz_page *)p->page);
    return p->contents;
}

static fz_display_list *annots_list(fz_context *ctx, struct sd_page *p) {
    if (!p->annots) {
        fz_display_list *list = fz_new_display_list(ctx, fz_infinite_rect);
        fz_device *dev = NULL;
        fz_var(dev);
        fz_try(ctx) {
            dev = fz_new_list_device(ctx, list);
            fz_run_page_annots(ctx, (fz_page *)p->page, dev, fz_identity, NULL);
            fz_close_device(ctx, dev);
        }
        fz_always(ctx) fz_drop_device(ctx, dev);
        fz_catch(ctx) {
            fz_drop_display_list(ctx, list);
            fz_rethrow(ctx);
        }
        p->annots = list;
    }
    return p->annots;
}

/* PDFium bitmaps hold straight (not premultiplied) alpha; MuPDF draws premultiplied.
 * Returns a copy of the region when it holds any pixel that is not opaque, NULL when
 * every pixel is opaque and nothing needs converting. */
static unsigned char *premultiply(fz_context *ctx, FPDF_BITMAP bm, irect r) {
    int row = (r.x1 - r.x0) * 4, opaque = 1;
    for (int y = r.y0; y < r.y1 && opaque; y++) {
        unsigned char *px = bm->buffer + (size_t)y * bm->stride + (size_t)r.x0 * 4;
        for (int x = r.x0; x < r.x1; x++, px += 4)
            if (px[3] != 255) {
                opaque = 0;
                break;
            }
    }
    if (opaque)
        return NULL;
    unsigned char *copy = fz_malloc(ctx, (size_t)row * (size_t)(r.y1 - r.y0));
    for (int y = r.y0; y < r.y1; y++) {
        unsigned char *px = bm->buffer + (size_t)y * bm->stride + (size_t)r.x0 * 4;
        memcpy(copy + (size_t)(y - r.y0) * row, px, (size_t)row);
        for (int x = r.x0; x < r.x1; x++, px += 4)
            for (int k = 0; k < 3; k++)
                px[k] = (unsigned char)((px[k] * px[3] + 127) / 255);
    }
    return copy;
}

/* Back to straight alpha; pixels the drawing left fully transparent get their bytes back. */
static void unpremultiply(fz_context *ctx, FPDF_BITMAP bm, irect r, unsigned char *copy) {
    int row = (r.x1 - r.x0) * 4;
    if (!copy)
        return;
    for (int y = r.y0; y < r.y1; y++) {
        unsigned char *px = bm->buffer + (size_t)y * bm->stride + (size_t)r.x0 * 4;
        const unsigned char *orig = copy + (size_t)(y - r.y0) * row;
        for (int x = r.x0; x < r.x1; x++, px += 4, orig += 4) {
            int a = px[3];
            if (a == 0) {
                memcpy(px, orig, 4);
            } else if (a != 255) {
                for (int k = 0; k < 3; k++) {
                    int v = (px[k] * 255 + a / 2) / a;
                    px[k] = (unsigned char)(v > 255 ? 255 : v);
                }
            }
        }
    }
    fz_free(ctx, copy);
}

static void render(struct sd_page *p, FPDF_BITMAP bm, fz_matrix user_to_device, irect clip, int flags) {
    clip = clip_to_bitmap(bm, clip);
    if (clip.x1 <= clip.x0 || clip.y1 <= clip.y0)
        return;
    fz_context *ctx = sd_enter();
    fz_pixmap *pix = NULL;
    fz_device *dev = NULL;
    unsigned char *saved = NULL;
    int text_aa = fz_text_aa_level(ctx), graphics_aa = fz_aa_level(ctx);
    int alpha = bm->format == FPDFBitmap_BGRx || bm->format == FPDFBitmap_BGRA;
    if (bm->format == FPDFBitmap_BGRx) {
        for (int y = clip.y0; y < clip.y1; y++)
            for (int x = clip.x0; x < clip.x1; x++)
                bm->buffer[(size_t)y * bm->stride + (size_t)x * 4 + 3] = 255;
    } else if (bm->format == FPDFBitmap_BGRA) {
        fz_var(saved);
        fz_try(ctx) saved = premultiply(ctx, bm, clip);
        fz_catch(ctx) saved = NULL;
    }
    fz_var(pix);
    fz_var(dev);
    fz_try(ctx) {
        fz_colorspace *cs = bm->format == FPDFBitmap_Gray ? fz_device_gray(ctx)
                            : (flags & FPDF_REVERSE_BYTE_ORDER) ? fz_device_rgb(ctx) : fz_device_bgr(ctx);
        pix = fz_new_pixmap_with_data(ctx, cs, bm->width, bm->height, NULL, alpha, bm->stride, bm->buffer);
        if (flags & FPDF_RENDER_NO_SMOOTHTEXT)
            fz_set_text_aa_level(ctx, 0);
        if (flags & FPDF_RENDER_NO_SMOOTHPATH)
            fz_set_graphics_aa_level(ctx, 0);
        fz_irect bbox = fz_make_irect(clip.x0, clip.y0, clip.x1, clip.y1);
        dev = fz_new_draw_device_with_bbox(ctx, fz_identity, pix, &bbox);
        fz_matrix ctm = fz_concat(p->from_fz, user_to_device);
        fz_rect scissor = fz_rect_from_irect(bbox);
        fz_run_display_list(ctx, sd_contents(ctx, p), dev, ctm, scissor, NULL);
        if (flags & FPDF_ANNOT)
            fz_run_display_list(ctx, annots_list(ctx, p), dev, ctm, scissor, NULL);
        fz_close_device(ctx, dev);
    }
    fz_always(ctx) {
        fz_drop_device(ctx, dev);
        fz_drop_pixmap(ctx, pix);
        fz_set_text_aa_level(ctx, text_aa);
        fz_set_graphics_aa_level(ctx, graphics_aa);
    }
    fz_catch(ctx) {
        /* PDFium draws what it can and reports nothing. */
    }
    if (bm->format == FPDFBitmap_BGRx) {
        for (int y = clip.y0; y < clip.y1; y++)
            for (int x = clip.x0; x < clip.x1; x++)
                bm->buffer[(size_t)y * bm->stride + (size_t)x * 4 + 3] = 255;
    } else if (bm->format == FPDFBitmap_BGRA) {
        unpremultiply(ctx, bm, clip, saved);
    }
    if ((flags & FPDF_GRAYSCALE) && bm->format != FPDFBitmap_Gray) {
        int bpp = bytes_per_pixel(bm->format);
        for (int y = clip.y0; y < clip.y1; y++) {
            unsigned char *px = bm->buffer + (size_t)y * bm->stride + (size_t)clip.x0 * bpp;
            for (int x = clip.x0; x < clip.x1; x++, px += bpp) {
                unsigned char g = (unsigned char)((px[0] * 114 + px[1] * 587 + px[2] * 299) / 1000);
                if (flags & FPDF_REVERSE_BYTE_ORDER)
                    g = (unsigned char)((px[0] * 299 + px[1] * 587 + px[2] * 114) / 1000);
                px[0] = px[1] = px[2] = g;
            }
        }
    }
    sd_leave();
}

FPDF_EXPORT void FPDF_RenderPageBitmap(FPDF_BITMAP bitmap, FPDF_PAGE page, int start_x, int start_y, int size_x,
                                       int size_y, int rotate, int flags) {
    if (!bitmap || !page)
        return;
    fz_matrix m = sd_display_matrix(&page->g, start_x, start_y, start_x + size_x, start_y + size_y, rotate);
    render(page, bitmap, m, (irect){start_x, start_y, start_x + size_x, start_y + size_y}, flags);
}

FPDF_EXPORT void FPDF_RenderPageBitmapWithMatrix(FPDF_BITMAP bitmap, FPDF_PAGE page, const FS_MATRIX *matrix,
                                                 const FS_RECTF *clipping, int flags) {
    if (!bitmap || !page)
        return;
    fz_matrix m = sd_display_matrix(&page->g, 0, 0, page->g.width, page->g.height, 0);
    if (matrix)
        m = fz_concat(m, fz_make_matrix(matrix->a, matrix->b, matrix->c, matrix->d, matrix->e, matrix->f));
    irect clip = {0, 0, 0, 0};
    if (clipping)
        clip = (irect){(int)clipping->left, (int)clipping->top, (int)clipping->right, (int)clipping->bottom};
    render(page, bitmap, m, clip, flags);
}

/* ---------------------------------------------------------------- metadata */

FPDF_EXPORT unsigned long FPDF_GetMetaText(FPDF_DOCUMENT document, FPDF_BYTESTRING tag, void *buffer,
                                           unsigned long buflen) {
    unsigned long len = 0;
    if (!document || !tag)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_obj *info = pdf_dict_get(ctx, pdf_trailer(ctx, document->pdf), PDF_NAME(Info));
        if (pdf_is_dict(ctx, info)) {
            pdf_obj *value = pdf_dict_gets(ctx, info, tag);
            len = sd_utf16_out(pdf_is_string(ctx, value) ? pdf_to_text_string(ctx, value) : "", buffer, buflen);
        }
    }
    fz_catch(ctx) len = 0;
    sd_leave();
    return len;
}

/* ---------------------------------------------------------------- page labels */

static void append_roman(char *out, size_t cap, int n, int upper) {
    static const int values[] = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    static const char *const lower[] = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
    size_t len = strlen(out);
    n %= 10000;
    for (int i = 0; i < 13 && n > 0; i++) {
        while (n >= values[i]) {
            for (const char *s = lower[i]; *s && len + 1 < cap; s++)
                out[len++] = upper ? (char)(*s - 'a' + 'A') : *s;
            n -= values[i];
        }
    }
    out[len] = 0;
}

static void append_letters(char *out, size_t cap, int n, int upper) {
    size_t len = strlen(out);
    if (n <= 0)
        return;
    int count = (n - 1) / 26 + 1;
    char letter = (char)((n - 1) % 26 + (upper ? 'A' : 'a'));
    if (count > 1000)
        count = 1000;
    while (count-- > 0 && len + 1 < cap)
        out[len++] = letter;
    out[len] = 0;
}

/* Value of the number tree [node] for the largest key <= [key]. */
static pdf_obj *number_tree_floor(fz_context *ctx, pdf_obj *node, int key, int *found_key, int depth) {
    if (!node || depth > 32)
        return NULL;
    pdf_obj *best = NULL;
    pdf_obj *nums = pdf_dict_get(ctx, node, PDF_NAME(Nums));
    if (pdf_is_array(ctx, nums)) {
        int n = pdf_array_len(ctx, nums);
        for (int i = 0; i + 1 < n; i += 2) {
            int k = pdf_array_get_int(ctx, nums, i);
            if (k <= key && k >= *found_key) {
                *found_key = k;
                best = pdf_array_get(ctx, nums, i + 1);
            }
        }
    }
    pdf_obj *kids = pdf_dict_get(ctx, node, PDF_NAME(Kids));
    int n = pdf_array_len(ctx, kids);
    for (int i = 0; i < n; i++) {
        pdf_obj *kid = pdf_array_get(ctx, kids, i);
        pdf_obj *limits = pdf_dict_get(ctx, kid, PDF_NAME(Limits));
        if (pdf_is_array(ctx, limits) && pdf_array_get_int(ctx, limits, 0) > key)
            continue;
        pdf_obj *v = number_tree_floor(ctx, kid, key, found_key, depth + 1);
        if (v)
            best = v;
    }
    return best;
}

FPDF_EXPORT unsigned long FPDF_GetPageLabel(FPDF_DOCUMENT document, int page_index, void *buffer,
                                            unsigned long buflen) {
    unsigned long len = 0;
    if (!document || page_index < 0)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_obj *root = pdf_dict_get(ctx, pdf_trailer(ctx, document->pdf), PDF_NAME(Root));
        pdf_obj *labels = pdf_dict_gets(ctx, root, "PageLabels");
        if (page_index < pdf_count_pages(ctx, document->pdf) && pdf_is_dict(ctx, labels)) {
            char label[512] = "";
            int start = -1;
            pdf_obj *value = number_tree_floor(ctx, labels, page_index, &start, 0);
            if (pdf_is_dict(ctx, value)) {
                pdf_obj *prefix = pdf_dict_get(ctx, value, PDF_NAME(P));
                if (pdf_is_string(ctx, prefix))
                    fz_strlcpy(label, pdf_to_text_string(ctx, prefix), sizeof label);
                const char *style = pdf_to_name(ctx, pdf_dict_get(ctx, value, PDF_NAME(S)));
                pdf_obj *st = pdf_dict_gets(ctx, value, "St");
                int number = page_index - start + (st ? pdf_to_int(ctx, st) : 1);
                if (!strcmp(style, "D")) {
                    char digits[32];
                    fz_snprintf(digits, sizeof digits, "%d", number);
                    fz_strlcat(label, digits, sizeof label);
                } else if (!strcmp(style, "R") || !strcmp(style, "r")) {
                    append_roman(label, sizeof label, number, style[0] == 'R');
                } else if (!strcmp(style, "A") || !strcmp(style, "a")) {
                    append_letters(label, sizeof label, number, style[0] == 'A');
                }
            } else {
                fz_snprintf(label, sizeof label, "%d", page_index + 1);
            }
            len = sd_utf16_out(label, buffer, buflen);
        }
    }
    fz_catch(ctx) len = 0;
    sd_leave();
    return len;
}
