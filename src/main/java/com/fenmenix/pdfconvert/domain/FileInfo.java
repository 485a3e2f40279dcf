package com.fenmenix.pdfconvert.domain;

/**
 * One entry of a folder listing: a directory or a file, with its modification time when known.
 */
public class FileInfo {

    public enum FileType { DIRECTORY, FILE }

    public String filePath;
    public String fileName;
    public FileType fileType;
    public long fileDatetime;

    public FileInfo(String filePath, String fileName, boolean isDirectory) {
        this(filePath, fileName, isDirectory, 0L);
    }

    public FileInfo(String filePath, String fileName, boolean isDirectory, long fileDatetime) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileType = isDirectory ? FileType.DIRECTORY : FileType.FILE;
        this.fileDatetime = fileDatetime;
    }

    public boolean isDirectory() {
        return fileType == FileType.DIRECTORY;
    }

    public String getFilePath() {
        return filePath;
    }
}
