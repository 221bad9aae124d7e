// Stand-in for the phone's back camera under Robolectric: CameraX stays real, and these shadows play the
// camera device, streaming frames made from a picture to the ImageReaders the repeating request names.
package net.ralmevan.atomgrader.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.camera.lifecycle.ProcessCameraProvider
import java.awt.color.ColorSpace
import java.awt.image.BufferedImage
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNativeSurface
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Runs and tests register all four shadows: @Config(shadows = [CameraSessionStandIn::class,
 * CameraImageReaderStandIn::class, CameraTextureViewStandIn::class, CameraSurfaceStandIn::class]).
 */
object CameraStandIn {
    private const val FRAME_MS = 33L
    private const val SENSOR_ORIENTATION = 90
    private val sizes = listOf(
        Size(4032, 3024), Size(2560, 1920), Size(1920, 1440), Size(1920, 1080),
        Size(1280, 960), Size(1280, 720), Size(640, 480), Size(320, 240),
    )
    internal val streams = ConcurrentHashMap<Any, Collection<Surface>>()
    private class Scene(val gray: ByteArray, val width: Int, val height: Int)
    @Volatile private var scene = Scene(ByteArray(1), 1, 1)
    @Volatile private var frame: Pair<Size, ByteBuffer>? = null

    /** Adds the back camera "0" to the device; call before the activity starts the camera. */
    fun install(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            for (size in sizes) {
                addOutputSize(ImageFormat.YUV_420_888, size)
                addOutputSize(size)
            }
        }.build()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION)
            set(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
            )
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /**
     * What the camera sees, upright as on the phone's portrait screen; it is fitted into the frame
     * (centred, gray around) and turned into the sensor's landscape buffer.
     */
    fun show(file: File) = show(ImageIO.read(file))

    fun show(picture: BufferedImage) {
        val raster = picture.raster
        val gray = picture.colorModel.colorSpace.type == ColorSpace.TYPE_GRAY
        val max = (1 shl picture.colorModel.getComponentSize(0)) - 1
        show(ByteArray(picture.width * picture.height) { index ->
            val x = index % picture.width
            val y = index / picture.width
            if (gray) {
                (raster.getSample(x, y, 0) * 255 / max).toByte()
            } else {
                val rgb = picture.getRGB(x, y)
                (((rgb shr 16 and 255) * 299 + (rgb shr 8 and 255) * 587 + (rgb and 255) * 114) / 1000).toByte()
            }
        }, picture.width, picture.height)
    }

    fun show(gray: ByteArray, width: Int, height: Int) {
        scene = Scene(gray, width, height)
        frame = null
    }

    /**
     * Runs the camera as a 30 fps sensor: each step sends one frame to every streaming ImageReader
     * and idles the main looper for a frame's time, until [condition] holds (true) or [timeoutMs] of
     * real time pass (false).
     */
    fun streamUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            streams.values.flatten().filterIsInstance<ReaderSurface>().toSet().forEach { it.reader.deliver() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
            if (condition()) return true
            if (System.nanoTime() > end) return false
            Thread.sleep(FRAME_MS)
        }
    }

    /** Shuts CameraX's provider down (call after each test) and forgets the picture. */
    fun shutdown() {
        val done = ProcessCameraProvider.shutdown()
        check(streamUntil(10_000) { done.isDone }) { "CameraX did not shut down" }
        streams.clear()
        show(ByteArray(1), 1, 1)
    }

    /** The I420 buffer for a sensor of this size: the scene turned a quarter left, as LumaFrame turns it back. */
    internal fun sensorFrame(width: Int, height: Int): ByteBuffer {
        // Frames are cached per size and rebuilt only after show(). Unlike a real sensor, every
        // frame of a given size is the same direct buffer, and each FrameImage's planes are views
        // into it.
        frame?.let { (size, data) -> if (size.width == width && size.height == height) return data }
        val upright = fit(scene, height, width)
        val yuv = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) yuv[y * width + x] = upright[x * height + height - 1 - y]
        val data = ByteBuffer.allocateDirect(yuv.size).put(yuv).rewind() as ByteBuffer
        frame = Size(width, height) to data
        return data
    }

    private fun fit(scene: Scene, width: Int, height: Int): ByteArray {
        val scale = minOf(width.toDouble() / scene.width, height.toDouble() / scene.height)
        val left = (width - scene.width * scale) / 2
        val top = (height - scene.height * scale) / 2
        fun span(at: Int, offset: Double, count: Int): IntRange? {
            val first = Math.floor((at - offset) / scale).toInt()
            val last = Math.ceil((at + 1 - offset) / scale).toInt() - 1
            if (((at + 0.5 - offset) / scale).let { it < 0 || it >= count }) return null
            return first.coerceIn(0, count - 1)..last.coerceIn(first.coerceIn(0, count - 1), count - 1)
        }
        val output = ByteArray(width * height) { 128.toByte() }
        for (y in 0 until height) {
            val rows = span(y, top, scene.height) ?: continue
            for (x in 0 until width) {
                val columns = span(x, left, scene.width) ?: continue
                var sum = 0
                for (row in rows) for (column in columns) sum += scene.gray[row * scene.width + column].toInt() and 255
                output[y * width + x] = (sum / (rows.count() * columns.count())).toByte()
            }
        }
        return output
    }
}

/** The capture session: remembers the Surfaces its repeating request streams to. */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int {
        CameraStandIn.streams[this] = request.targets.toList()
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor?, callback: CaptureCallback?): Int {
        CameraStandIn.streams[this] = request.targets.toList()
        return super.setSingleRepeatingRequest(request, executor, callback)
    }

    /**
     * This stopRepeating only forgets the session's Surfaces and does nothing else. The
     * framework's stopRepeating cancels the repeating request on the camera device.
     */
    @Implementation
    protected fun stopRepeating() {
        CameraStandIn.streams.remove(this)
    }

    @Implementation
    override fun close() {
        CameraStandIn.streams.remove(this)
        super.close()
    }
}

/**
 * This Surface has no buffer queue behind it and reports itself valid even after its reader is
 * closed. A real ImageReader's surface is where the camera writes, and it stops being valid once
 * released; here, frames reach the reader only through deliver.
 */
internal class ReaderSurface(val reader: CameraImageReaderStandIn) : Surface() {
    override fun isValid() = true
}

/** The ImageReader's producer side: YUV_420_888 frames of the picture, announced the framework's way. */
@Implements(ImageReader::class)
class CameraImageReaderStandIn {
    @RealObject private lateinit var reader: ImageReader
    private val readerSurface by lazy { ReaderSurface(this) }
    private val pending = ArrayDeque<Pair<ByteBuffer, Long>>()

    @Implementation
    protected fun getSurface(): Surface = readerSurface

    @Implementation
    protected fun acquireNextImage(): Image? = synchronized(this) {
        val acquired = ReflectionHelpers.getField<MutableList<Image>>(reader, "mAcquiredImages")
        check(acquired.size < reader.maxImages) {
            "maxImages (${reader.maxImages}) has already been acquired, call #close before acquiring more."
        }
        val (data, time) = pending.removeFirstOrNull() ?: return null
        FrameImage(reader, acquired, data, time).also { acquired.add(it) }
    }

    @Implementation
    protected fun acquireLatestImage(): Image? = synchronized(this) {
        while (pending.size > 1) pending.removeFirst()
        acquireNextImage()
    }

    internal fun deliver() {
        if (reader.imageFormat != ImageFormat.YUV_420_888) return
        val data = CameraStandIn.sensorFrame(reader.width, reader.height)
        synchronized(this) {
            pending.addLast(data to SystemClock.elapsedRealtimeNanos())
            while (pending.size > reader.maxImages) pending.removeFirst()
        }
        ReflectionHelpers.callStaticMethod<Unit>(
            ImageReader::class.java,
            "postEventFromNative",
            ClassParameter.from(Any::class.java, WeakReference(reader)),
        )
    }
}

private class FrameImage(
    private val reader: ImageReader,
    private val acquired: MutableList<Image>,
    data: ByteBuffer,
    private val time: Long,
) : Image() {
    private val planes: Array<Plane>

    init {
        mIsImageValid = true
        val luma = reader.width * reader.height
        fun plane(start: Int, length: Int, stride: Int): Plane {
            val buffer = data.duplicate().apply { position(start).limit(start + length) }.slice()
            return object : Plane() {
                override fun getRowStride() = stride
                override fun getPixelStride() = 1
                override fun getBuffer() = buffer
            }
        }
        planes = arrayOf(
            plane(0, luma, reader.width),
            plane(luma, luma / 4, reader.width / 2),
            plane(luma + luma / 4, luma / 4, reader.width / 2),
        )
    }

    override fun getFormat() = reader.imageFormat
    override fun getWidth() = reader.width
    override fun getHeight() = reader.height
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> {
        throwISEIfImageIsInvalid()
        return planes
    }

    override fun close() {
        mIsImageValid = false
        acquired.remove(this)
    }
}

/** PreviewView's TextureView gets its SurfaceTexture once on screen, as the first frame drawn would give it. */
@Implements(TextureView::class)
class CameraTextureViewStandIn : ShadowTextureView() {
    @Implementation
    protected fun onAttachedToWindow() {
        val view = realView as TextureView
        reflector(TextureViewDirect::class.java, view).onAttachedToWindow()
        view.post {
            if (view.surfaceTexture == null && view.isAttachedToWindow) {
                val texture = SurfaceTexture(false)
                view.setSurfaceTexture(texture)
                view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
            }
        }
    }

    @ForType(TextureView::class)
    interface TextureViewDirect {
        @Direct
        fun onAttachedToWindow()
    }
}

/** A Surface made from a SurfaceTexture (the preview's) is valid until released, as GraphicsMode NATIVE can't make it. */
@Implements(Surface::class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class CameraSurfaceStandIn : ShadowNativeSurface() {
    @RealObject private lateinit var surface: Surface
    private var fromTexture = false

    @Implementation
    protected fun __constructor__(texture: SurfaceTexture) {
        fromTexture = true
        Shadow.invokeConstructor(Surface::class.java, surface, ClassParameter.from(SurfaceTexture::class.java, texture))
    }

    @Implementation
    protected fun isValid(): Boolean = fromTexture || reflector(SurfaceDirect::class.java, surface).isValid()

    @Implementation
    override fun release() {
        fromTexture = false
        super.release()
    }

    @ForType(Surface::class)
    interface SurfaceDirect {
        @Direct
        fun isValid(): Boolean
    }
}
