/*
 * Stand-in for PDFium built on MuPDF.
 *
 * The app binds PDFium's public C API (FPDF_*) through java.lang.foreign. No package
 * registry serves PDFium for every platform the app runs on, so this library exposes
 * the FPDF_* symbols that PdfiumNative.kt binds and hands the work on to MuPDF
 * (Debian's libmupdf-dev). Handles, coordinates (PDF user space, origin bottom-left),
 * error codes, string encodings and the text-page rules follow PDFium's public headers.
 *
 * This header is shared by the files of the stand-in only.
 */
#ifndef FPDF_STANDIN_H
#define FPDF_STANDIN_H

#include <stddef.h>
#include <stdint.h>
#include <mupdf/fitz.h>
#include <mupdf/pdf.h>

#define FPDF_EXPORT __attribute__((visibility("default")))

typedef int FPDF_BOOL;
typedef unsigned long FPDF_DWORD;
typedef const char *FPDF_BYTESTRING;
typedef const unsigned short *FPDF_WIDESTRING;

typedef struct sd_doc *FPDF_DOCUMENT;
typedef struct sd_page *FPDF_PAGE;
typedef struct sd_bitmap *FPDF_BITMAP;
typedef struct sd_textpage *FPDF_TEXTPAGE;
typedef struct sd_find *FPDF_SCHHANDLE;
typedef struct sd_obj *FPDF_PAGEOBJECT;
typedef struct sd_clip *FPDF_CLIPPATH;
typedef struct sd_seg *FPDF_PATHSEGMENT;
typedef struct sd_annot *FPDF_ANNOTATION;
typedef pdf_obj *FPDF_BOOKMARK;
typedef pdf_obj *FPDF_DEST;
typedef pdf_obj *FPDF_ACTION;
typedef pdf_obj *FPDF_LINK;

typedef struct { float a, b, c, d, e, f; } FS_MATRIX;
typedef struct { float left, top, right, bottom; } FS_RECTF;
typedef struct { float width, height; } FS_SIZEF;

typedef struct {
    unsigned long m_FileLen;
    int (*m_GetBlock)(void *param, unsigned long position, unsigned char *pBuf, unsigned long size);
    void *m_Param;
} FPDF_FILEACCESS;

typedef struct {
    int version;
    const char **m_pUserFontPaths;
    void *m_pIsolate;
    unsigned int m_v8EmbedderSlot;
} FPDF_LIBRARY_CONFIG;

/* FPDF_GetLastError codes */
#define FPDF_ERR_SUCCESS 0
#define FPDF_ERR_UNKNOWN 1
#define FPDF_ERR_FILE 2
#define FPDF_ERR_FORMAT 3
#define FPDF_ERR_PASSWORD 4
#define FPDF_ERR_SECURITY 5
#define FPDF_ERR_PAGE 6

/* Page rendering flags */
#define FPDF_ANNOT 0x01
#define FPDF_GRAYSCALE 0x08
#define FPDF_REVERSE_BYTE_ORDER 0x10
#define FPDF_RENDER_NO_SMOOTHTEXT 0x1000
#define FPDF_RENDER_NO_SMOOTHPATH 0x4000

/* Bitmap formats */
#define FPDFBitmap_Gray 1
#define FPDFBitmap_BGR 2
#define FPDFBitmap_BGRx 3
#define FPDFBitmap_BGRA 4

/* Page object types */
#define FPDF_PAGEOBJ_TEXT 1
#define FPDF_PAGEOBJ_PATH 2
#define FPDF_PAGEOBJ_IMAGE 3
#define FPDF_PAGEOBJ_SHADING 4
#define FPDF_PAGEOBJ_FORM 5

/* Path segment types */
#define FPDF_SEGMENT_LINETO 0
#define FPDF_SEGMENT_BEZIERTO 1
#define FPDF_SEGMENT_MOVETO 2

/* ---- shared state (fpdf_view.c) ---- */

/* Takes the library lock (all entry points are serialised, as PDFium is not thread-safe)
 * and returns the one MuPDF context, creating it on first use. */
fz_context *sd_enter(void);
void sd_leave(void);
void sd_set_error(unsigned long code);

/* Copies a UTF-8 string into [buffer] as UTF-16LE with a two-byte terminator when
 * [buflen] bytes suffice; returns the encoded length in bytes, terminator included. */
unsigned long sd_utf16_out(const char *utf8, void *buffer, unsigned long buflen);

struct sd_doc {
    pdf_document *pdf;
    FPDF_FILEACCESS access;
    int read_failed;
};

/* Page geometry as PDFium computes it (CPDF_Page::UpdateDimensions). */
typedef struct {
    fz_rect media;      /* normalised MediaBox, 612 x 792 when missing */
    fz_rect bbox;       /* CropBox intersected with the MediaBox */
    int rotation;       /* 0..3 quarter turns clockwise */
    float width, height;/* bbox size, swapped for a quarter turn */
    fz_matrix page_matrix; /* user space -> rotated page space, origin bottom-left */
} sd_geom;

void sd_geom_of(fz_context *ctx, pdf_obj *pageobj, sd_geom *g);
/* PDFium's CPDF_Page::GetDisplayMatrixForRect. */
fz_matrix sd_display_matrix(const sd_geom *g, float left, float top, float right, float bottom, int rotate);

/* ---- page content model (fpdf_objects.c) ---- */

typedef struct sd_seg {
    float x, y;
    int type;
    int close;
} sd_seg;

/* One clip on the clip stack; the stack is persistent so every object keeps its own. */
typedef struct sd_clip {
    struct sd_clip *parent;
    int is_path;
    int nsegs;
    sd_seg *segs;
    fz_rect bbox;       /* bounds of this clip and every clip under it, user space */
} sd_clip;

/* One glyph drawn as text, in content order. */
typedef struct {
    int obj;            /* index of the text object it belongs to */
    fz_font *font;
    int gid;
    int nucs;
    int ucs[8];
    fz_matrix trm;      /* glyph space (1 em) -> user space */
    float adv;          /* advance in em */
    int wmode;
    fz_rect tight;      /* glyph box in user space (PDFium's char box) */
    fz_rect loose;      /* em box in user space */
} sd_item;

typedef struct sd_obj {
    struct sd_page *page;
    int index;
    int type;
    fz_rect bounds;     /* user space; x0 = left, y0 = bottom */
    fz_matrix m;
    sd_clip *clip;
    /* text objects */
    int first_item, nitems;
    float size;         /* font size in user space */
    fz_font *font;
} sd_obj;

struct sd_page {
    struct sd_doc *doc;
    int index;
    pdf_page *page;
    sd_geom g;
    fz_matrix to_fz;    /* user space -> MuPDF page space */
    fz_matrix from_fz;  /* MuPDF page space -> user space */
    fz_display_list *contents;
    fz_display_list *annots;
    /* content model, built on first use */
    int built;
    sd_obj **objs;
    int nobjs, capobjs;
    sd_item *items;
    int nitems, capitems;
    sd_clip **clips;
    int nclips, capclips;
    /* fonts drawn on the page with their PDF names, found on first use */
    int fonts_scanned;
    struct sd_font *fonts;
    int nfonts, capfonts;
};

typedef struct sd_font {
    fz_font *font;
    char *name;
    int flags;
} sd_font;

struct sd_annot {
    struct sd_page *page;
    pdf_obj *obj;
};

fz_display_list *sd_contents(fz_context *ctx, struct sd_page *p);
void sd_build_content(fz_context *ctx, struct sd_page *p);
void sd_free_content(fz_context *ctx, struct sd_page *p);

/* Font name and descriptor flags of a MuPDF font drawn on [p]. */
const char *sd_font_name(fz_context *ctx, struct sd_page *p, fz_font *font, int *flags);

#endif
