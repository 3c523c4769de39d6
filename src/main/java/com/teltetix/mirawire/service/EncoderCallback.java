/*
 * Receives encoded H.264 output from the service's encoder and copies each output buffer into a
 * byte array. It hands that array to ScreenCastService.sendFrame with the service's width and
 * height, then returns the buffer to the codec. Input comes from a Surface, so the input-buffer
 * callback has nothing to do, and errors are only logged.
 */
package com.teltetix.mirawire.service;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.teltetix.mirawire.util.Logger;

import java.nio.ByteBuffer;

class EncoderCallback extends MediaCodec.Callback {
    final ScreenCastService service;

    EncoderCallback(ScreenCastService service) {
        super();
        this.service = service;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

        Logger.debug(TAG, "onOutputBufferAvailable");
        long now = System.currentTimeMillis();

        ByteBuffer encodedData = codec.getOutputBuffer(index);
        // BufferInfo's offset and size bound the valid bytes; setting position and limit makes get
        // copy exactly info.size bytes into h264Data.
        encodedData.position(info.offset);
        encodedData.limit(info.offset + info.size);
        byte[] h264Data = new byte[info.size];
        encodedData.get(h264Data);
        // The low five bits of byte 4 are read as the NAL unit type, which is used only for
        // logging.
        int headerNalType = (h264Data[4] & 0x1f);
        Logger.debug(TAG, "H264 data size = " + h264Data.length + ", nal type " + headerNalType);
        try {
            long sendH264 = System.currentTimeMillis();
            service.sendFrame(h264Data, service.width, service.height);
            Logger.debug(TAG, "sendH264Time elapse time = " + (System.currentTimeMillis() - sendH264));
        } catch (Exception e) {
            e.printStackTrace();
        }
        service.encoder.releaseOutputBuffer(index, System.nanoTime());
        long elapse = System.currentTimeMillis() - now;
        Logger.debug(TAG, "elapse time = " + elapse);
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        Logger.error(TAG, "onError", e.getCause());
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

    }

    private static final String TAG = "ScreenCastService";
}
