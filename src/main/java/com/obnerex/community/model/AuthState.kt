/*
 * Three values saying whether a user is logged in, logging out or not.
 */
package com.obnerex.community.model

enum class AuthState { IsLoggedIn, LoggingOut, NotLoggedIn }
