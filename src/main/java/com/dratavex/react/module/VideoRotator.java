/*
 * Re-encodes the first video track of a file into an MPEG-4 file whose format has width and height
 * swapped and a rotation tag set. Samples read by a MediaExtractor go into a MediaCodec encoder's
 * input buffers, and the encoder's output goes to a MediaMuxer, which starts only once the encoder
 * reports its output format. The loop runs until an output buffer carries the end-of-stream flag.
 * The finally block releases the extractor, the encoder and the muxer whether or not an exception
 * was thrown. Only the selected video track is written.
 */
package com.dratavex.react.module;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.Objects;

public class VideoRotator {
    public static void rotateVideo(String inputVideoPath, String outputVideoPath, int rotationDegrees) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(inputVideoPath);
            int videoTrackIndex = selectVideoTrack(extractor);
            extractor.selectTrack(videoTrackIndex);
            MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
            // Width and height are swapped, so a 1920x1080 source becomes a 1080x1920 encoder
            // format with the source MIME type.
            MediaFormat outputFormat = MediaFormat.createVideoFormat(Objects.requireNonNull(format.getString(MediaFormat.KEY_MIME)), format.getInteger(MediaFormat.KEY_HEIGHT), format.getInteger(MediaFormat.KEY_WIDTH));
            outputFormat.setInteger(MediaFormat.KEY_ROTATION, rotationDegrees);
            // Fixed targets: 2,000,000 bits per second, 30 frames per second and a key frame every
            // second.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(Objects.requireNonNull(outputFormat.getString(MediaFormat.KEY_MIME)));
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(outputVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder.start();

            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int muxerTrackIndex = -1;
            boolean inputEOF = false;
            boolean outputEOF = false;
            while (!outputEOF) {
                // Waits up to 10 ms (the timeout is in microseconds) for an input buffer. Once end
                // of input is queued, -1 skips feeding and the loop only drains output.
                int inputIndex = inputEOF ? -1 : encoder.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {
                    int sampleSize = extractor.readSampleData(inputBuffers[inputIndex], 0);
                    if (sampleSize < 0) {
                        // A negative size means the extractor has no samples left, so an empty
                        // buffer carrying the end-of-stream flag is queued.
                        encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEOF = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        encoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                    }
                }
                // Waits up to 1 ms. Other negative results, such as try-again-later, fall through
                // and the loop repeats.
                int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 1000);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer takes the encoder's track and starts before the first sample.
                    muxerTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (outputIndex >= 0) {
                    muxer.writeSampleData(muxerTrackIndex, outputBuffers[outputIndex], bufferInfo);
                    encoder.releaseOutputBuffer(outputIndex, false);
                    // The encoder's last output carries the end-of-stream flag.
                    outputEOF = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Both stop() calls run only when the loop finishes normally. The finally block covers
            // early failures too, skipping objects not yet created.
            encoder.stop();
            muxer.stop();
        } finally {
            extractor.release();
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with video/, or -1 if none does. A
     * track with no MIME type makes requireNonNull throw NullPointerException.
     */
    private static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (Objects.requireNonNull(mime).startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }
}
