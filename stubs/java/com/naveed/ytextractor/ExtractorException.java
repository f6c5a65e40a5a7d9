/*
 * Stand-in for the YouTube stream extractor library (com.naveed.ytextractor), which no registry
 * serves here. The error handed to ExtractorListner.onExtractionGoesWrong.
 */
package com.naveed.ytextractor;

public class ExtractorException extends Exception {

    public ExtractorException(String message) {
        super(message);
    }
}
