/*
 * A shared error callback that ignores every error; logout passes it to cancelCheckIn.
 */
package de.norlalin.htd.android.lib.cibo

import net.mentz.cibo.Error

object NoOpErrorHandler : Function1<Error?, Unit> {
    override operator fun invoke(error: Error?) {}
}
