package com.velnodex.qts.androidapp.protocol.response;

/**
 *The purpose of this class is to help linking the various parts needed to store a downloaded image.
 */
public class ImageFilePath {
    public String imageURL = "";
    public String filePath = "";
    public String fileName = "";
    
    // Constructor
    public ImageFilePath (String pathURL, String fPath, String fName) {
       this.imageURL = pathURL;
       this.filePath = fPath;
       this.fileName = fName;
    }
}
