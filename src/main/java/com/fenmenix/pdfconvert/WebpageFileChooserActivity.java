package com.fenmenix.pdfconvert;

/**
 * The web page's fallback file chooser: FileChooserActivity, whose result carries the file's Uri.
 */
public class WebpageFileChooserActivity extends FileChooserActivity {
}
