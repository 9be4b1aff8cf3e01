/*
 * Each invocation forwards to cancel on the run bound at construction.
 */
package com.bradania.desktop.ai

private class NoteOrganizeRunCancel(run: NoteOrganizeRun) : () -> Unit by run::cancel
