/*
 * Kinds of notice a LinkNotice can carry in its kind field.
 */
package com.privinor.core.core

enum class LinkNoticeKind{ NOT_ANSWERING, SLOW, RECOVERING, RETRYING, NO_PICTURE }
