/*
 * Declares callbacks for back presses, resets and handing back a fragment result.
 */
package de.norlalin.htd.android.lib.system;

import de.norlalin.htd.android.lib.BaseFragment;

public interface SystemListener {

    void onBackPressed();

    void reset();

    void handleResult(BaseFragment result);

}
