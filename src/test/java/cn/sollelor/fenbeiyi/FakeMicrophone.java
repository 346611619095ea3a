package cn.sollelor.fenbeiyi;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The tests' microphone: a 440 Hz sine of the given amplitude, delivered at the real rate of 44100
 * samples a second, as a device's AudioRecord.read blocks. Amplitude A reads 10·log10(A²/2) dB,
 * e.g. 1000 gives 57 dB.
 */
public class FakeMicrophone {
    public static void install(int amplitude) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private final long start = System.nanoTime();
            private long samples;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * (samples + i) / 44100));
                samples += size;
                long wait = start + samples * 1_000_000_000L / 44100 - System.nanoTime();
                try {
                    if (wait > 0) Thread.sleep(wait / 1_000_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
