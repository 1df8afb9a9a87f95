package galledor.messenger.ui.screens

import android.content.Context

/** Сохранить открытое медиа в галерею: зовёт общий [saveToGallery]. */
internal suspend fun saveViewerMedia(ctx: Context, u: String, pg: ViewerPage): String =
    saveToGallery(ctx, u, pg.att.kind)
