/*
 * Turns compressed VP6 frames into BufferedImages using the native ON2DecoderEngine. The int array
 * dxFrame is the pixel buffer behind image, so each RGB fetch from the engine updates the image in
 * place. onDataAvailable decodes a frame and copies the image into a fresh VideoFrameData for the
 * listeners. Along the way it keeps running averages of keyframe decode time, inter-frame decode
 * time and color conversion time. setSize swaps array and image together, so they always stay
 * linked.
 */
package com.sun.media.jmcimpl.plugins.on2;

import com.sun.media.jmcimpl.Logger;
import com.sun.media.jmcimpl.Utils;
import com.sun.media.jmcimpl.plugins.javapeer.CompressedVideoData;
import com.sun.media.jmcimpl.plugins.javapeer.VideoDecoder;
import com.sun.media.jmcimpl.plugins.javapeer.VideoFrameData;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

class VP6Decoder extends VideoDecoder {

    static final boolean trace = false;
    static final Logger log = null;

    /**
     * Exponential averaging weights: keyframe averages take a quarter of each new sample, and
     * inter-frame and conversion averages take one sixteenth.
     */
    private static final double IFRAME_WEIGHT_PRESENT = 0.25;
    private static final double IFRAME_WEIGHT_PAST    = 0.75;
    private static final double WEIGHT_PRESENT        = 0.0625;
    private static final double WEIGHT_PAST           = 0.9375;

    private ON2DecoderEngine vp60;
    private int width  = 1280;
    private int height = 544;

    private BufferedImage image;
    private int[] dxFrame;

    private boolean isInitialized = false;
    /**
     * The first keyframe is left out of the keyframe average; only later ones update it.
     */
    private boolean isFirstIFrame = true;

    // Running averages over all calls.
    private long decodeTimeIFrame  = 0;
    private long decodeTimePFrame  = 0;
    private long colorConvertTime  = 0;

    // Allocate default frame size.
    VP6Decoder() {
        this(1280, 544);
    }

    // Allocate instance of VP60 decoder
    VP6Decoder(int initialWidth, int initialHeight) {
        width  = initialWidth;
        height = initialHeight;
        vp60 = new ON2DecoderEngine();
        int[] masks = new int[] {0x00FF0000, 0x0000FF00, 0x000000FF};
        // The scanline stride equals width and the array holds width * height ints, so pixel (x,
        // y) is dxFrame[y * width + x], with red, green and blue in bits 16-23, 8-15 and 0-7.
        SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, width, masks);
        dxFrame = new int[width * height];
        DataBuffer db = new DataBufferInt(dxFrame, dxFrame.length);
        ColorModel cm = new DirectColorModel(32, masks[0], masks[1], masks[2], 0);
        WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0, 0));
        image = new BufferedImage(cm, wr, false, null);
        Utils.restoreImageAcceleration(image);
        vp60.init();
        isInitialized = true;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void onDataAvailable(CompressedVideoData md) {
        // A frame is sent only when the data is non-null and decode reports success; failed or
        // empty frames produce no callback.
        if (md.getData() != null && decode(md.getFrameType(), md.getData())) {
		Utils.markImageDirty(image);
		// each frame keeps its own picture, since the next one is decoded into the same image
		VideoFrameData fd = new VideoFrameData(md.getTime(),
				new BufferedImage(image.getColorModel(), image.copyData(null), false, null));
		updateListeners(fd);
        }
     
    }

    /**
     * Decode frame data
     * @param data frame data to decode
     */
    public void decodeVideoFrame(byte[] data) {
        try {
            vp60.decode(data, 0, data.length);
        } catch (Exception e) {
            // the frame is skipped
            e.printStackTrace();
        }
    }

    /**
     * Fills and returns dxFrame itself, which the next conversion overwrites. The result of
     * getRGBFrame is not checked, so the array may still hold the previous picture.
     */
    public int[] convertAndGetFrame() {
            
        try {
            vp60.getRGBFrame(dxFrame);
        } catch (Exception e) {
            // the frame is skipped
            e.printStackTrace();
        }
        return dxFrame;
    }
    /**
     * Decode frame data
     * @param frameType frame type
     * @param data frame data to decode
     * @return true if frame was decoded successfully
     */
    private boolean decode(int frameType, byte[] data) {
        boolean rVal = false;
        try {
            long t0 = System.nanoTime();
            vp60.decode(data, 0, data.length);
		long t  = System.nanoTime();
		// Only keyframe (1) and inter-frame (2) types are timed; other frame types decode without
		// touching the averages.
		switch (frameType) {
			case FlvVideoTag.KEYFRAME:
				if (isFirstIFrame) {
				    isFirstIFrame = false;
				    
				} else {
				    // A zero average takes the first sample directly. After that, with a previous
				    // average of 4000 ns and a new sample of 8000 ns, the result is 0.25 * 8000 +
				    // 0.75 * 4000 = 5000 ns. The inter-frame rule works the same way with 1/16 and
				    // 15/16.
				    if (decodeTimeIFrame == 0)
					decodeTimeIFrame = t - t0;
				    else
					decodeTimeIFrame = (long) (IFRAME_WEIGHT_PRESENT * (t - t0) + IFRAME_WEIGHT_PAST    * decodeTimeIFrame);
				}

				break;
			case FlvVideoTag.INTER_FRAME:
				if (decodeTimePFrame == 0)
				    decodeTimePFrame = t - t0;
				else
				    decodeTimePFrame = (long) (WEIGHT_PRESENT * (t - t0) + WEIGHT_PAST    * decodeTimePFrame);
				break;
			default:
				break;
		}
		// In decoding-only mode no RGB data is fetched and the result is still true, so the image
		// keeps the last converted picture.
		if (isDecodingOnly) {
		    rVal = true;
		} else {
		    t0 = System.nanoTime();
		    rVal = vp60.getRGBFrame(dxFrame);

		    t  = System.nanoTime();
		    if (colorConvertTime == 0)
			colorConvertTime = t - t0;
		    else
			colorConvertTime = (long) (WEIGHT_PRESENT * (t - t0) + WEIGHT_PAST     * colorConvertTime);
		}
        } catch (Exception e) {
            // the frame is skipped
            e.printStackTrace();
        }
        return rVal;
    }

    private boolean frameAvailable() {
        return true;
    }

    /**
     * Set size. Do nothing if current size equals to input values.
     * @param width frame width
     * @param height frame height
     */
    void setSize(int width, int height) {
        int[] masks = new int[] {0x00FF0000, 0x0000FF00, 0x000000FF};
        // When the size changes, a new array and image replace the old ones together; an equal
        // size keeps both.
        if (this.width != width || this.height != height) {
            SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, width, masks);
            int[] frame = new int[width * height];
            DataBuffer db = new DataBufferInt(frame, frame.length);
            ColorModel cm = new DirectColorModel(24, masks[0], masks[1], masks[2], 0);
            WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0, 0));
            BufferedImage newImage = new BufferedImage(cm, wr, false, null);
            Utils.restoreImageAcceleration(newImage);
            this.width = width;
            this.height = height;
            dxFrame = frame;
            image = newImage;
        }
    }

    void setDecodingOnly(boolean isDecodingOnly) {
        this.isDecodingOnly = isDecodingOnly;
    }

    boolean getDecodingOnly() {
        return isDecodingOnly;
    }

    /**
     * Returns the running average in nanoseconds for keyframes or inter frames. It is 0 until a
     * frame of that kind has been timed.
     */
    long getDecodeTime(boolean isKeyFrame) {
        return isKeyFrame ? decodeTimeIFrame : decodeTimePFrame;
    }

    long getColorConvertTime() {
        return colorConvertTime;
    }

    public void dispose() {
    }
}
