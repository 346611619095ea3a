// 把一组 JPEG 帧用平台的 MediaCodec（H.264 编码）和 MediaMuxer 合成 MP4，固定帧率，无音轨。
package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaHelper {
    private static final String MIME = "video/avc";
    /**
     * Sets both the encoder's frame rate and the spacing of presentation times.
     */
    private final int fps;

    public MediaHelper(int fps) {
        this.fps = fps;
    }

    /**
     * 按顺序编码 frames 写入 out，每帧 1/fps 秒。尺寸取第一帧（裁成偶数），其余帧缩放到同一尺寸。
     */
    public void encode(File[] frames, File out) throws IOException {
        Bitmap first = BitmapFactory.decodeFile(frames[0].getPath());
        // Even sizes are required because NV12 holds one U,V pair per 2x2 block. For example,
        // 1081x721 becomes 1080x720.
        int w = first.getWidth() & ~1, h = first.getHeight() & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, w, h);
        // This layout must match what toNv12 writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Bit rate is 2 bits per pixel: 1280x720 gives 1843200 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 2);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Requests a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // track stays -1 until the encoder reports its output format. index counts queued input
        // buffers: the frames first, then one end-of-stream buffer.
        int track = -1, index = 0;
        try {
            while (true) {
                // index runs up to frames.length inclusive, and that extra slot carries end of
                // stream. After it, no input is requested and the loop only drains output.
                int in = index <= frames.length ? codec.dequeueInputBuffer(10000) : -1;
                if (in >= 0) {
                    // Presentation time is in microseconds: at 10 fps, frame 3 is at 300000.
                    long pts = index * 1000000L / fps;
                    if (index < frames.length) {
                        // Frame 0 reuses the bitmap already decoded for sizing. Scaling every
                        // frame to w x h also handles the one-pixel crop of an odd-sized first
                        // frame.
                        Bitmap bitmap = index == 0 ? first : BitmapFactory.decodeFile(frames[index].getPath());
                        byte[] yuv = toNv12(Bitmap.createScaledBitmap(bitmap, w, h, true), w, h);
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        // clear resets the position, so put writes from offset 0, the offset
                        // passed to queueInputBuffer.
                        buffer.clear();
                        buffer.put(yuv);
                        codec.queueInputBuffer(in, 0, yuv.length, pts, 0);
                    } else {
                        // An empty buffer with this flag tells the encoder no more input follows,
                        // so it flushes and flags its last output.
                        codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    index++;
                }
                // Output is polled after every input attempt, so the encoder's output queue keeps
                // draining.
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can start only after its track is added, and the track's format is
                    // known only at this point.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (outIndex >= 0) {
                    // 编码配置（SPS/PPS）已在输出格式里，不作为样本写入
                    if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(outIndex), info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends once the encoder returns the buffer that carries end of
                    // stream.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
            // stop is valid only on a started muxer, which happens only once a track exists.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }

    /**
     * ARGB 转 NV12（YUV420SemiPlanar）：先 w*h 个 Y，再每 2x2 像素一组 U、V。
     */
    private static byte[] toNv12(Bitmap bitmap, int w, int h) {
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                // This is integer limited-range BT.601 luma. For example, white (255,255,255)
                // gives ((56100+128)>>8)+16 = 235.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, U before V.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // A grey pixel, with r = g = b, gives 128 for both U and V.
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
