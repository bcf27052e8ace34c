package com.dranoto.dsg.text;

import java.util.Map;

/**
 * A text renderer that TextRenderer hands its frames to, named by class or given as an object in
 * the render parameters.
 */
public interface CustomTextRenderer {
    void init(Map<String, Object> renderParam);

    TextRendererFrameParam getFrame(TextRendererFrameParam param);

    void close();
}
