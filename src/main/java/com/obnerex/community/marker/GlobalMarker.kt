/*
 * Names the instrumentation events that a MarkerScope records, from process start through sessions
 * and downloads.
 */
package com.obnerex.community.marker

/** The app's instrumentation markers. */
enum class GlobalMarker {
    ProcessCreated,
    AppColdStart,
    NativeLoad,
    ClearSessionCookies,
    BiometricLoginButtonPressed,
    BiometricAuthentication,
    FileDownload,
    SessionRefresh,
    SessionAccountNotFound,
    SessionCookiesFailed,
}
