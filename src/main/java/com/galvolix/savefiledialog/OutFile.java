/*
 * Immutable value carrying a chosen output path, its file name and the title, artist and album to
 * write.
 */
package com.galvolix.savefiledialog;

/**
 * What ExportFileDialog hands to its OnSaveListener: the full output path, the metadata typed in
 * "more options" and the file name with its extension.
 */
public class OutFile {

  public final String path;

  public final String title;

  public final String artist;

  public final String album;

  public final String name;

  public OutFile(String path, String title, String artist, String album, String name) {
    this.path = path;
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.name = name;
  }
}
