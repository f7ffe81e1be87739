/*
 * Declares how a provider's video is drawn: callers paint frames through paintVideoFrame or
 * paintVideo, listeners learn of each new frame, and getData fills a VideoDataBuffer in a format
 * from getFormats.
 */
package com.sun.media.jmc.control;

import com.sun.media.jmc.event.VideoRendererListener;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.util.List;

/**
 * Paints the video frames into a caller's Graphics and tells the listeners of each new frame.
 */
public interface VideoRenderControl extends MediaControl {

    boolean isRenderable();

    void setDefaultRendering(boolean renderToDefault);

    boolean getDefaultRendering();

    /**
     * MediaView calls this from paintComponent with a rectangle covering the whole component.
     */
    void paintVideoFrame(Graphics g, Rectangle destRect);

    void paintVideo(Graphics g, Rectangle sourceRect, Rectangle destRect);

    void addVideoRendererListener(VideoRendererListener listener);

    void removeVideoRendererListener(VideoRendererListener listener);

    void getData(VideoDataBuffer data);

    List<VideoDataBuffer.Format> getFormats();

    List<ColorSpace> getColorSpaces(VideoDataBuffer.Format format);

    Dimension getFrameSize();
}
