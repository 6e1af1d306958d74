// Host part: a camera frame for the CameraX stand-in, since the host has no camera. The frame is a
// QR code made with ZXing's encoder, laid out as the Y (luminance) plane of an image.
package com.quabelix.host

import android.media.Image
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

class QrFrame(content: String, private val size: Int = 320) : ImageProxy {
    private val luminance: ByteArray = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size).let { matrix ->
        ByteArray(size * size) { i -> if (matrix[i % size, i / size]) 0 else 0xFF.toByte() }
    }

    var closed = false
        private set

    override val image: Image = object : Image() {
        override fun getFormat() = 35 // ImageFormat.YUV_420_888
        override fun getWidth() = size
        override fun getHeight() = size
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = size
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        })
        override fun close() = Unit
    }

    override fun close() {
        closed = true
    }
}
