/*
 * Tells the user something short from a screen or a store: a toast over whatever is shown.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.widget.Toast

fun notifyUser(ctx: Context, text: String) {
    Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
}
