/*
 * Decides whether the one-time AI places prompt appears and which choices it lists. reason checks
 * its inputs in a fixed order and gives the first reason that applies; ways then builds the
 * choices for that reason. Each enum carries a wire string alongside its constant.
 */
package com.bradania.zotero.reading.guide

import com.bradania.mendeley.ai.OnDeviceAI

/**
 * The one-time prompt that shows a reader without AI where the guide's AI can come from: the
 * model on this machine, an own key, or reading on without it.
 */
object ReadingGuideAIPlaces {

    /** Why the places are shown. */
    enum class Reason(val wire: String) {
        /** On-device AI runs on this machine; its model is not installed yet. */
        MODEL_MISSING("modelMissing"),
        /** On-device AI does not run here; an own key is the place. */
        NO_DEVICE("noDevice"),
        /** A mainland reader: an own key, with the providers offered there. */
        MAINLAND("mainland"),
    }

    /** A place the reader chose from the prompt. */
    enum class Way(val wire: String) {
        ON_DEVICE("onDevice"),
        OWN_KEY("ownKey"),
        OWN_KEY_GUIDE("ownKeyGuide"),
        OWN_WAY("ownWay"),
    }

    /**
     * Why the places are shown now, or null when they are not: already shown once, a free
     * surface, AI already there, or no place to offer.
     */
    fun reason(
        freeSurface: Boolean,
        readerMax: Boolean,
        onDeviceStatus: OnDeviceAI.Status,
        onDeviceRunsOnThisOs: Boolean,
        byokOffered: Boolean,
        alreadyShown: Boolean,
    ): Reason? = when {
        // Having been shown before, or being on a free surface, outranks every AI state.
        alreadyShown || freeSurface -> null
        // The model is in, or an own key answers: nothing is missing.
        onDeviceStatus == OnDeviceAI.Status.READY -> null
        // A missing model is offered only where on-device AI runs. Otherwise the check falls
        // through to the own-key cases, and when no own key is offered there is nothing to show.
        onDeviceRunsOnThisOs && onDeviceStatus == OnDeviceAI.Status.NEEDS_MODEL -> Reason.MODEL_MISSING
        !byokOffered -> null
        // Example: with on-device AI not running and an own key offered, readerMax true gives
        // MAINLAND and readerMax false gives NO_DEVICE.
        readerMax -> Reason.MAINLAND
        else -> Reason.NO_DEVICE
    }

    /** The places offered for [reason]; reading on without AI is always one. */
    fun ways(reason: Reason, ownKeyOffered: Boolean): List<Way> = buildList {
        // Example: MODEL_MISSING with an own key offered lists ON_DEVICE, OWN_KEY, OWN_KEY_GUIDE
        // and OWN_WAY, in that order. ownKeyOffered is independent of reason, so NO_DEVICE without
        // it lists only OWN_WAY.
        if (reason == Reason.MODEL_MISSING) add(Way.ON_DEVICE)
        if (ownKeyOffered) {
            add(Way.OWN_KEY)
            add(Way.OWN_KEY_GUIDE)
        }
        add(Way.OWN_WAY)
    }
}
