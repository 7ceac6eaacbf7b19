package com.torvodor.decompression;

/** Told of each frame that a multi-frame decode makes; returning false stops the decode. */
public interface RenderableListener {
    boolean renderableAvailable(int theSourceFrameNumber, Renderable theRenderable);
}
