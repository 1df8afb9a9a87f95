package galledor.messenger.ui.screens

import android.content.Context
import android.graphics.Bitmap
import galledor.messenger.ui.AttachmentRef

/**
 * Декодирует локальный файл вложения ([AttachmentRef.localUri]) для просмотрщика.
 */
suspend fun loadViewerBitmap(ctx: Context, att: AttachmentRef): Bitmap? = decodeForViewer(ctx, att.localUri!!)
