/*
 * Runs a background thread that reads 50 ms blocks from an AudioRecord, updates the live level
 * after each block and closes a frame after about 500 ms. startRecord opens the recorder and the
 * optional file, readLoop fills them, and stopRecord joins that thread before releasing the
 * recorder. stopRecord then patches the 44-byte WAV header and saves the frames as a
 * comma-separated string through RecordDao. The reading thread and callers share mFrames, and
 * every access locks on the list itself. The min, max and avg getters read that list.
 */
package cn.sollelor.fenbeiyi;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.sollelor.fenbeiyi.database.RecordDao;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Meters the microphone (16-bit mono PCM). Each reading is 10·log10 of the mean square sample, plus
 * the calibration offset; one frame is kept for every 500 ms of audio. Started with a name, the
 * audio also goes to <name>.wav in the files folder and stopRecord stores the record.
 */
public class Recorder {
    private static final int SAMPLE_RATE = 44100;
    /**
     * This is 22050 samples, 500 ms at 44100 Hz. A frame closes at the first block that reaches
     * this count, which with full 2205-sample reads is exactly ten blocks.
     */
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 2;

    private final Context mContext;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private volatile boolean mIsRecord = false;
    /**
     * The caller writes mCalValue and the reading thread reads it, while for mDb the reading
     * thread writes and the caller reads, hence both are volatile.
     */
    private volatile int mCalValue = 0;
    /**
     * Holds the latest block's level without calibration. getdB adds the offset when it reads the
     * value, whereas frames have it added when they are stored.
     */
    private volatile int mDb = 0;
    private final List<Integer> mFrames = new ArrayList<>();
    private long mStartTime;
    /**
     * Counts every sample read. stopRecord turns it into the WAV data size (2 bytes per sample)
     * and the duration in whole seconds.
     */
    private long mSamples;
    private String mFileName;
    private RandomAccessFile mWav;
    //stopRecord保存的记录id
    public int record_id = -1;

    public Recorder(Context context) {
        mContext = context;
    }

    public void setCalValue(int calValue) {
        mCalValue = calValue;
    }

    //开始测量，name不为null时同时录音
    public boolean startRecord(String name) {
        // A second call while running keeps the current session and its file and reports success.
        if (mIsRecord) return true;
        // SAMPLE_RATE / 5 is 8820 bytes, 100 ms of 16-bit mono audio. The buffer therefore holds
        // at least two 50 ms reads, even when the platform minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // The constructor can return an object that failed to open the microphone instead of
            // throwing, and its state is the only sign of that.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.release();
                return false;
            }
            mFileName = name == null ? null : name + ".wav";
            if (mFileName != null) {
                mWav = new RandomAccessFile(new File(mContext.getFilesDir(), mFileName), "rw");
                // setLength(0) drops any older file with the same name. The 44 zero bytes reserve
                // room for the header, which writeWavHeader fills in once the data size is known.
                mWav.setLength(0);
                mWav.write(new byte[44]);
            }
            mAudioRecord.startRecording();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            if (mAudioRecord != null) mAudioRecord.release();
            return false;
        }
        synchronized (mFrames) {
            mFrames.clear();
        }
        mDb = 0;
        mSamples = 0;
        record_id = -1;
        mStartTime = System.currentTimeMillis();
        // The flag must be true before the thread starts, because readLoop leaves its loop as soon
        // as it reads false.
        mIsRecord = true;
        mThread = new Thread(this::readLoop);
        mThread.start();
        return true;
    }

    private void readLoop() {
        // Each read takes 2205 samples, i.e. 50 ms. bytes holds the same samples as little-endian
        // 16-bit values for the WAV data.
        short[] buffer = new short[SAMPLE_RATE / 20];
        byte[] bytes = new byte[buffer.length * 2];
        double frameSum = 0;
        int frameCount = 0;
        while (mIsRecord) {
            // The read blocks until samples arrive. A result of 0 retries, while a negative error
            // code ends the thread and leaves the last level in mDb.
            int n = mAudioRecord.read(buffer, 0, buffer.length);
            if (n <= 0) {
                if (n < 0) break;
                continue;
            }
            double sum = 0;
            for (int i = 0; i < n; i++) {
                // The square is computed as an int, and even the largest, 32768², fits. sum is a
                // double, so a whole block cannot overflow.
                sum += buffer[i] * buffer[i];
                bytes[2 * i] = (byte) buffer[i];
                bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
            }
            // For example, a sine of amplitude 1000 has a mean square of 500000, and
            // 10·log10(500000) = 56.99 rounds to 57.
            mDb = level(sum, n);
            mSamples += n;
            if (mWav != null) {
                try {
                    mWav.write(bytes, 0, 2 * n);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Sums accumulate across blocks, so a frame's level is the mean square of all its
            // samples, not an average of the block levels.
            frameSum += sum;
            frameCount += n;
            // A partial frame left when recording stops is dropped. A 1.3 s session is 26 full
            // blocks, which give two frames and six leftover blocks.
            if (frameCount >= FRAME_SAMPLES) {
                synchronized (mFrames) {
                    // Calibration is fixed into each frame when it closes, so a later setCalValue
                    // affects only new frames.
                    mFrames.add(level(frameSum, frameCount) + mCalValue);
                }
                frameSum = 0;
                frameCount = 0;
            }
        }
    }

    private static int level(double sum, int count) {
        // Silence (sum 0) gives 0, and mean squares below 1 are clamped to 0. The largest 16-bit
        // input, 10·log10(32768²), gives 90.
        return sum <= 0 ? 0 : Math.max(0, (int) Math.round(10 * Math.log10(sum / count)));
    }

    //停止测量，录音时保存wav文件和记录
    public void stopRecord() {
        if (!mIsRecord) return;
        // Clearing the flag ends the loop after its current read. The join waits for that, so the
        // recorder is never stopped or released under a running read.
        mIsRecord = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        // A metering-only session saves nothing, and record_id stays -1.
        if (mWav == null) return;
        try {
            writeWavHeader();
            mWav.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mWav = null;
        StringBuilder frames = new StringBuilder();
        synchronized (mFrames) {
            for (int frame : mFrames) {
                if (frames.length() > 0) frames.append(',');
                frames.append(frame);
            }
        }
        // Duration is whole seconds, rounded down, so 1.3 s stores 1. Max, min and avg come from
        // the same frames that are stored.
        record_id = new RecordDao(mContext).addRecord(mStartTime, (int) (mSamples / SAMPLE_RATE), mFileName,
                getDb_max(), getDb_min(), getDb_avg(), frames.toString());
    }

    private void writeWavHeader() throws IOException {
        // Bytes are 2 per sample. RIFF fields are little-endian but RandomAccessFile writes
        // big-endian, hence every reverseBytes call.
        int dataSize = (int) (mSamples * 2);
        mWav.seek(0);
        mWav.writeBytes("RIFF");
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        mWav.writeInt(Integer.reverseBytes(36 + dataSize));
        mWav.writeBytes("WAVEfmt ");
        mWav.writeInt(Integer.reverseBytes(16));
        mWav.writeShort(Short.reverseBytes((short) 1)); //PCM
        mWav.writeShort(Short.reverseBytes((short) 1)); //单声道
        mWav.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        // The byte rate is 44100 samples times 2 bytes. The next field, 2, is the bytes per sample
        // frame.
        mWav.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        mWav.writeShort(Short.reverseBytes((short) 2));
        mWav.writeShort(Short.reverseBytes((short) 16));
        mWav.writeBytes("data");
        mWav.writeInt(Integer.reverseBytes(dataSize));
    }

    //当前分贝值，未测量时为-1
    public int getdB() {
        // For example, amplitude 1000 (57 dB) with an offset of 3 reads 60.
        return mIsRecord ? mDb + mCalValue : -1;
    }

    public int getDb_min() {
        synchronized (mFrames) {
            // Starting at MAX_VALUE only when frames exist makes an empty list return 0.
            int min = mFrames.isEmpty() ? 0 : Integer.MAX_VALUE;
            for (int frame : mFrames) min = Math.min(min, frame);
            return min;
        }
    }

    public int getDb_max() {
        synchronized (mFrames) {
            // Starting at 0 makes an empty list return 0.
            int max = 0;
            for (int frame : mFrames) max = Math.max(max, frame);
            return max;
        }
    }

    public int getDb_avg() {
        synchronized (mFrames) {
            long sum = 0;
            for (int frame : mFrames) sum += frame;
            // Rounds half up: frames 57 and 58 average 57.5, which becomes 58.
            return mFrames.isEmpty() ? 0 : Math.round(sum / (float) mFrames.size());
        }
    }

    public boolean getIsRecord() {
        return mIsRecord;
    }
}
