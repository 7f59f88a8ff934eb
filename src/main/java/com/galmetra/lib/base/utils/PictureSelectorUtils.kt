/*
 * Connects a web page's file input to the picture selector. openGalleryChooseMode turns the
 * input's accept types into a media filter. pictureSelector then opens the gallery with that
 * filter and single or multiple selection, draws thumbnails through Glide and hands back file
 * paths.
 */
package com.galmetra.lib.base.utils

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener

/** The gallery mode for a file input's accept types: images, videos, or all. */
fun openGalleryChooseMode(acceptTypes: Array<String>?): Int {
    // Null or blank-only accept types leave the list empty, which falls through to all media.
    val types = acceptTypes.orEmpty().filter { it.isNotBlank() }
    return when {
        // Every type must be an image type: ["image/png", "image/jpeg"] gives images, but
        // ["image/png", "video/mp4"] matches neither branch and gives all media.
        types.isNotEmpty() && types.all { it.startsWith("image") } -> SelectMimeType.ofImage()
        types.isNotEmpty() && types.all { it.startsWith("video") } -> SelectMimeType.ofVideo()
        else -> SelectMimeType.ofAll()
    }
}

/** Opens the picture selector; onResult gets the paths of the picked files. */
fun Activity.pictureSelector(
    chooseMode: Int,
    isSingle: Boolean,
    onResult: (List<String>) -> Unit,
    onCancel: () -> Unit
) {
    PictureSelector.create(this)
        .openGallery(chooseMode)
        .setImageEngine(GlideEngine)
        .setSelectionMode(if (isSingle) SelectModeConfig.SINGLE else SelectModeConfig.MULTIPLE)
        .forResult(object : OnResultCallbackListener<LocalMedia> {
            // Each picked item is reduced to its realPath, so the caller gets plain file paths.
            override fun onResult(result: ArrayList<LocalMedia>) = onResult.invoke(result.map { it.realPath })
            override fun onCancel() = onCancel.invoke()
        })
}

private object GlideEngine : ImageEngine {
    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) {
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
    }

    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) = loadGridImage(context, url, imageView)

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        // Grid cells, and album covers through loadAlbumCover, load a 200 by 200 centre-cropped
        // thumbnail rather than the full image.
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }

    override fun pauseRequests(context: Context) = Glide.with(context).pauseRequests()

    override fun resumeRequests(context: Context) = Glide.with(context).resumeRequests()
}
