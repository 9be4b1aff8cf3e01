/*
 * Stand-in for PDFium built on MuPDF: fpdf_doc.h (bookmarks, destinations,
 * actions, links). As in PDFium, the handles are the PDF dictionaries and arrays
 * themselves and live as long as the document.
 */
#include "fpdf_standin.h"

#include <string.h>

#define PDFACTION_UNSUPPORTED 0
#define PDFACTION_GOTO 1
#define PDFACTION_REMOTEGOTO 2
#define PDFACTION_URI 3
#define PDFACTION_LAUNCH 4
#define PDFACTION_EMBEDDEDGOTO 5

static pdf_obj *dict_or_null(fz_context *ctx, pdf_obj *obj) { return pdf_is_dict(ctx, obj) ? pdf_resolve_indirect(ctx, obj) : NULL; }

FPDF_EXPORT FPDF_BOOKMARK FPDFBookmark_GetFirstChild(FPDF_DOCUMENT document, FPDF_BOOKMARK bookmark) {
    pdf_obj *result = NULL;
    if (!document)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_obj *parent = bookmark;
        if (!parent) {
            pdf_obj *root = pdf_dict_get(ctx, pdf_trailer(ctx, document->pdf), PDF_NAME(Root));
            parent = dict_or_null(ctx, pdf_dict_get(ctx, root, PDF_NAME(Outlines)));
        }
        if (parent)
            result = dict_or_null(ctx, pdf_dict_get(ctx, parent, PDF_NAME(First)));
    }
    fz_catch(ctx) result = NULL;
    sd_leave();
    return result;
}

FPDF_EXPORT FPDF_BOOKMARK FPDFBookmark_GetNextSibling(FPDF_DOCUMENT document, FPDF_BOOKMARK bookmark) {
    pdf_obj *result = NULL;
    if (!document || !bookmark)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        result = dict_or_null(ctx, pdf_dict_get(ctx, bookmark, PDF_NAME(Next)));
        if (result == pdf_resolve_indirect(ctx, bookmark))
            result = NULL;
    }
    fz_catch(ctx) result = NULL;
    sd_leave();
    return result;
}

FPDF_EXPORT unsigned long FPDFBookmark_GetTitle(FPDF_BOOKMARK bookmark, void *buffer, unsigned long buflen) {
    unsigned long len = 0;
    if (!bookmark)
        return 0;
    fz_context *ctx = sd_enter();
    char *title = NULL;
    fz_var(title);
    fz_try(ctx) {
        pdf_obj *t = pdf_dict_get(ctx, bookmark, PDF_NAME(Title));
        title = fz_strdup(ctx, pdf_is_string(ctx, t) ? pdf_to_text_string(ctx, t) : "");
        /* As PDFium: control characters read as spaces. */
        for (char *s = title; *s; s++)
            if ((unsigned char)*s < 0x20)
                *s = ' ';
        len = sd_utf16_out(title, buffer, buflen);
    }
    fz_always(ctx) fz_free(ctx, title);
    fz_catch(ctx) len = 0;
    sd_leave();
    return len;
}

/* A destination as an explicit array: named destinations are looked up. */
static pdf_obj *resolve_dest(fz_context *ctx, pdf_document *doc, pdf_obj *dest) {
    if (pdf_is_name(ctx, dest) || pdf_is_string(ctx, dest))
        dest = pdf_lookup_dest(ctx, doc, dest);
    if (pdf_is_dict(ctx, dest))
        dest = pdf_dict_get(ctx, dest, PDF_NAME(D));
    return pdf_is_array(ctx, dest) ? pdf_resolve_indirect(ctx, dest) : NULL;
}

static int action_type(fz_context *ctx, pdf_obj *action) {
    pdf_obj *s = pdf_dict_get(ctx, action, PDF_NAME(S));
    if (pdf_name_eq(ctx, s, PDF_NAME(GoTo))) return PDFACTION_GOTO;
    if (pdf_name_eq(ctx, s, PDF_NAME(GoToR))) return PDFACTION_REMOTEGOTO;
    if (pdf_name_eq(ctx, s, PDF_NAME(URI))) return PDFACTION_URI;
    if (pdf_name_eq(ctx, s, PDF_NAME(Launch))) return PDFACTION_LAUNCH;
    if (!strcmp(pdf_to_name(ctx, s), "GoToE")) return PDFACTION_EMBEDDEDGOTO;
    return PDFACTION_UNSUPPORTED;
}

static pdf_obj *action_dest(fz_context *ctx, pdf_document *doc, pdf_obj *action) {
    int type = action_type(ctx, action);
    if (type != PDFACTION_GOTO && type != PDFACTION_REMOTEGOTO && type != PDFACTION_EMBEDDEDGOTO)
        return NULL;
    return resolve_dest(ctx, doc, pdf_dict_get(ctx, action, PDF_NAME(D)));
}

FPDF_EXPORT FPDF_DEST FPDFBookmark_GetDest(FPDF_DOCUMENT document, FPDF_BOOKMARK bookmark) {
    pdf_obj *result = NULL;
    if (!document || !bookmark)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        result = resolve_dest(ctx, document->pdf, pdf_dict_get(ctx, bookmark, PDF_NAME(Dest)));
        if (!result) {
            pdf_obj *action = dict_or_null(ctx, pdf_dict_get(ctx, bookmark, PDF_NAME(A)));
            if (action)
                result = action_dest(ctx, document->pdf, action);
        }
    }
    fz_catch(ctx) result = NULL;
    sd_leave();
    return result;
}

FPDF_EXPORT FPDF_ACTION FPDFBookmark_GetAction(FPDF_BOOKMARK bookmark) {
    pdf_obj *result = NULL;
    if (!bookmark)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) result = dict_or_null(ctx, pdf_dict_get(ctx, bookmark, PDF_NAME(A)));
    fz_catch(ctx) result = NULL;
    sd_leave();
    return result;
}

FPDF_EXPORT unsigned long FPDFAction_GetType(FPDF_ACTION action) {
    unsigned long type = PDFACTION_UNSUPPORTED;
    if (!action)
        return PDFACTION_UNSUPPORTED;
    fz_context *ctx = sd_enter();
    fz_try(ctx) type = (unsigned long)action_type(ctx, action);
    fz_catch(ctx) type = PDFACTION_UNSUPPORTED;
    sd_leave();
    return type;
}

FPDF_EXPORT FPDF_DEST FPDFAction_GetDest(FPDF_DOCUMENT document, FPDF_ACTION action) {
    pdf_obj *result = NULL;
    if (!document || !action)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) result = action_dest(ctx, document->pdf, action);
    fz_catch(ctx) result = NULL;
    sd_leave();
    return result;
}

FPDF_EXPORT unsigned long FPDFAction_GetURIPath(FPDF_DOCUMENT document, FPDF_ACTION action, void *buffer,
                                                unsigned long buflen) {
    unsigned long len = 0;
    if (!document || !action)
        return 0;
    fz_context *ctx = sd_enter();
    fz_buffer *uri = NULL;
    fz_var(uri);
    fz_try(ctx) {
        if (action_type(ctx, action) == PDFACTION_URI) {
            pdf_obj *u = pdf_dict_get(ctx, action, PDF_NAME(URI));
            const char *s = pdf_is_string(ctx, u) ? pdf_to_str_buf(ctx, u) : "";
            size_t n = pdf_is_string(ctx, u) ? pdf_to_str_len(ctx, u) : 0;
            uri = fz_new_buffer(ctx, n + 16);
            /* A relative URI is resolved against the catalog's /URI /Base. */
            pdf_obj *root = pdf_dict_get(ctx, pdf_trailer(ctx, document->pdf), PDF_NAME(Root));
            pdf_obj *base_dict = pdf_dict_get(ctx, root, PDF_NAME(URI));
            if (pdf_is_dict(ctx, base_dict)) {
                const char *colon = memchr(s, ':', n);
                if (!colon || colon == s) {
                    pdf_obj *base = pdf_dict_gets(ctx, base_dict, "Base");
                    if (pdf_is_string(ctx, base))
                        fz_append_data(ctx, uri, pdf_to_str_buf(ctx, base), pdf_to_str_len(ctx, base));
                }
            }
            fz_append_data(ctx, uri, s, n);
            unsigned char *data;
            size_t total = fz_buffer_storage(ctx, uri, &data);
            len = (unsigned long)total + 1;
            if (buffer && buflen >= len) {
                memcpy(buffer, data, total);
                ((char *)buffer)[total] = 0;
            }
        }
    }
    fz_always(ctx) fz_drop_buffer(ctx, uri);
    fz_catch(ctx) len = 0;
    sd_leave();
    return len;
}

FPDF_EXPORT int FPDFDest_GetDestPageIndex(FPDF_DOCUMENT document, FPDF_DEST dest) {
    int index = -1;
    if (!document || !dest)
        return -1;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_obj *page = pdf_array_get(ctx, dest, 0);
        if (pdf_is_number(ctx, page))
            index = pdf_to_int(ctx, page);
        else if (pdf_is_dict(ctx, page))
            index = pdf_lookup_page_number(ctx, document->pdf, page);
    }
    fz_catch(ctx) index = -1;
    sd_leave();
    return index;
}

FPDF_EXPORT FPDF_BOOL FPDFLink_Enumerate(FPDF_PAGE page, int *start_pos, FPDF_LINK *link_annot) {
    FPDF_BOOL found = 0;
    if (!page || !start_pos || !link_annot)
        return 0;
    fz_context *ctx = sd_enter();
    fz_try(ctx) {
        pdf_obj *annots = pdf_dict_get(ctx, page->page->obj, PDF_NAME(Annots));
        int n = pdf_array_len(ctx, annots);
        for (int i = *start_pos < 0 ? 0 : *start_pos; i < n; i++) {
            pdf_obj *dict = pdf_array_get(ctx, annots, i);
            if (!pdf_is_dict(ctx, dict))
                continue;
            if (pdf_name_eq(ctx, pdf_dict_get(ctx, dict, PDF_NAME(Subtype)), PDF_NAME(Link))) {
                *start_pos = i + 1;
                *link_annot = pdf_resolve_indirect(ctx, dict);
                found = 1;
                break;
            }
        }
    }
    fz_catch(ctx) found = 0;
    sd_leave();
    return found;
}

FPDF_EXPORT FPDF_ACTION FPDFLink_GetAction(FPDF_LINK link) {
    pdf_obj *result = NULL;
    if (!link)
        return NULL;
    fz_context *ctx = sd_enter();
    fz_try(ctx) result = dict_or_null(ctx, pdf_dict_get(ctx, link, PDF_NAME(A)));
    fz_catch(ctx) result = NULL;
    sd_leave();
    return result;
}
