package de.norlalin.htd.android.lib.api.oauth

/**
 * Carries no message and no cause.
 */
class OAuthException : Exception()
