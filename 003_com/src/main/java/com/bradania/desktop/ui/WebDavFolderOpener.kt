/*
 * Wraps list as a one-argument function that takes a folder URL. It binds the scope, the failure,
 * highlight and loading states, and the browser, so that a caller can move to a folder by passing
 * only its HttpUrl.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.mendeley.webdav.WebDavBrowser
import com.bradania.mendeley.webdav.WebDavProblem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import okhttp3.HttpUrl

private class WebDavFolderOpener(
    private val scope: CoroutineScope,
    private val openFailure: MutableState<WebDavProblem.Failure?>,
    private val highlighted: MutableState<Int>,
    private val keyboardAt: MutableState<Int>,
    private val loading: MutableState<Job?>,
    private val browser: WebDavBrowser,
) : Function1<HttpUrl, Unit> {
    override fun invoke(folderUrl: HttpUrl) = list(scope, openFailure, highlighted, keyboardAt, loading, browser, folderUrl)
}
