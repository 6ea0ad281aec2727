package com.xt.powersave.relaxed.ui.translation

import android.os.Parcel
import android.os.Parcelable

/**
 * One album entry or one set of photos handed to the translation screen: [path] and [isChoose]
 * describe a single picture in the album grid, [photos] and [name] a batch of picture paths with
 * its title.
 */
class SGPhotoAlbumBean(
    var path: String? = null,
    var isChoose: Boolean = false,
    var photos: MutableList<String>? = null,
    var name: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.createStringArrayList(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeByte(if (isChoose) 1 else 0)
        parcel.writeStringList(photos)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SGPhotoAlbumBean> {
        override fun createFromParcel(parcel: Parcel): SGPhotoAlbumBean = SGPhotoAlbumBean(parcel)

        override fun newArray(size: Int): Array<SGPhotoAlbumBean?> = arrayOfNulls(size)
    }
}
