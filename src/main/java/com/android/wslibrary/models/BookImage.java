/*
 * Holds one book image with its caption and builds the image address by appending the stored file
 * name, as given, to the showImage path under EndpointRegistry.hostUrlC.
 */
package com.android.wslibrary.models;

import com.android.wslibrary.api.EndpointRegistry;

public class BookImage {
    private int index;
    private String label;
    private String fileName;
    private String caption;

    public BookImage(int index, String label, String fileName, String caption) {
        this.index = index;
        this.label = label;
        this.fileName = fileName;
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public String getImageUrl(){
        return EndpointRegistry.hostUrlC + "wonderpublish/showImage?fileName=" + fileName;
    }

}
