/*
 * Holds the MediaStore video collection URI; every type maps to it.
 */
package app.picker

import android.net.Uri
import android.provider.MediaStore

object MediaUris {
    /**
     * 视频媒体库uri
     */
    val videoUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    fun getVideoUriForType(type: Int): Uri = videoUri
}
