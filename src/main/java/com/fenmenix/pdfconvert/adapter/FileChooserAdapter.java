package com.fenmenix.pdfconvert.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmenix.pdfconvert.domain.FileInfo;

import java.util.ArrayList;

/**
 * Shows a list of FileInfo, one name per row; a folder's name ends with "/".
 */
public class FileChooserAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<FileInfo> mFileLists;

    public FileChooserAdapter(Context context, ArrayList<FileInfo> fileLists) {
        mInflater = LayoutInflater.from(context);
        mFileLists = fileLists;
    }

    @Override
    public int getCount() {
        return mFileLists.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return mFileLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        FileInfo fileInfo = getItem(position);
        ((TextView) convertView).setText(fileInfo.isDirectory() ? fileInfo.fileName + "/" : fileInfo.fileName);
        return convertView;
    }
}
